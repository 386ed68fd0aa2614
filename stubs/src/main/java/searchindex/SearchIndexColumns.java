/*
 * Stand-in for the vendor settings library's search column sets searchindex.SearchIndexColumns,
 * which no registry serves: the column names of the three search index cursors, in the order the
 * rows are filled.
 */
package searchindex;

public final class SearchIndexColumns {

    private SearchIndexColumns() {
    }

    public static final String[] xmlResources = {
        "xmlResId", "iconResId", "entries", "subTitleResId", "intentAction",
        "intentTargetPackage", "intentTargetClass"
    };

    public static final String[] rawData = {
        "rank", "title", "summaryOn", "summaryOff", "entries", "keywords", "screenTitle",
        "className", "iconResId", "intentAction", "intentTargetPackage", "intentTargetClass",
        "key", "user_id", "payload_type", "payload"
    };

    public static final String[] nonIndexableKeys = {"key"};
}
