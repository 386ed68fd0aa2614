/*
 * Stand-in for the vendor settings reminder SDK's provider access remind.RemindProvider, which no
 * registry serves: reminders are rows of the vendor Settings app's reminder provider, reached
 * through the ContentResolver. The authority below is a placeholder for the vendor's; a device
 * without that provider has none, so each call fails there and callers see the failure.
 */
package remind;

import android.content.Context;
import android.net.Uri;

public final class RemindProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://settings.remind/remind");

    private RemindProvider() {
    }

    public static Uri insertRemind(Context context, RemindEntry entry) {
        return context.getContentResolver().insert(CONTENT_URI, entry.toContentValues());
    }
}
