/*
 * Stand-in for the vendor app-feature provider helper com.oplus.coreapp.appfeature, which no
 * registry serves: only the member the program calls. A value comes from the system settings
 * under the same key; a device without it gives the caller's default.
 */
package com.oplus.coreapp.appfeature;

import android.content.ContentResolver;
import android.provider.Settings;

public final class AppFeatureProviderUtils {

    private AppFeatureProviderUtils() {
    }

    public static String getString(ContentResolver resolver, String key, String def) {
        String value = Settings.Global.getString(resolver, key);
        return value != null ? value : def;
    }
}
