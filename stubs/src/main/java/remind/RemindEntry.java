/*
 * Stand-in for the vendor settings reminder SDK's record remind.RemindEntry, which no registry
 * serves: the fields of one reminder on the Settings home page.
 */
package remind;

import android.content.ContentValues;

public class RemindEntry {
    public String messageId;
    public String title;
    public String subTitle;
    public int intentType;
    public String packageName;
    public String intentAction;
    public String intentCategory;
    public String iconUri;
    public int remindMode;
    public boolean enabled;
    public int remindPriority;
    public int validTime;
    public int appVersionCode;

    /** The row written to the reminder provider, one column per field. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("title", title);
        values.put("sub_title", subTitle);
        values.put("intent_type", intentType);
        values.put("package_name", packageName);
        values.put("intent_action", intentAction);
        values.put("intent_category", intentCategory);
        values.put("icon_uri", iconUri);
        values.put("remind_mode", remindMode);
        values.put("enabled", enabled);
        values.put("remind_priority", remindPriority);
        values.put("valid_time", validTime);
        values.put("app_version_code", appVersionCode);
        return values;
    }
}
