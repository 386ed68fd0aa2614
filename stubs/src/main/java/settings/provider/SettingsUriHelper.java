/*
 * Stand-in for the vendor settings helper settings.provider.SettingsUriHelper, which no registry
 * serves: it reads and writes the vendor's own settings table. Android has none, so each value is
 * kept in Settings.Global under the same key.
 */
package settings.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public final class SettingsUriHelper {

    private SettingsUriHelper() {
    }

    public static int getInt(ContentResolver resolver, String key, int def) {
        return Settings.Global.getInt(resolver, key, def);
    }

    public static boolean putString(ContentResolver resolver, String key, String value) {
        return Settings.Global.putString(resolver, key, value);
    }
}
