/*
 * Stand-in for the vendor settings library's indexable screen record searchindex.XmlIndexEntry,
 * which no registry serves: a preference screen's XML resource with its icon and optional subtitle.
 */
package searchindex;

public class XmlIndexEntry {
    public int xmlResId;
    public int iconResId;
    public int subTitleResId;

    public XmlIndexEntry(int xmlResId, int iconResId) {
        this.xmlResId = xmlResId;
        this.iconResId = iconResId;
    }
}
