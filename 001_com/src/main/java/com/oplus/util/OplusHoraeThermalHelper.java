/*
 * Singleton created lazily through the holder class; its queries return fixed values: -1 for the
 * current thermal reading and 0 for the status.
 */
package com.oplus.util;

public class OplusHoraeThermalHelper {
    private static final String TAG = "HoraeHelper";

    private static final class InstanceHolder {
        private static final OplusHoraeThermalHelper INSTANCE = new OplusHoraeThermalHelper();
    }

    private OplusHoraeThermalHelper() {}

    public static OplusHoraeThermalHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public float getCurrentThermal() {
        return -1;
    }

    public int getThermalStatus() {
        return 0;
    }
}
