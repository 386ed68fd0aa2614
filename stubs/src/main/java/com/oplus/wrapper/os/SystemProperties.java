/*
 * Stand-in for the vendor system wrapper com.oplus.wrapper.os.SystemProperties, which no registry
 * serves: only the members the program calls, each handing on to android.os.SystemProperties (which
 * Robolectric serves from the emulated device's build properties).
 */
package com.oplus.wrapper.os;

public final class SystemProperties {

    private SystemProperties() {
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return android.os.SystemProperties.getLong(key, def);
    }
}
