/*
 * Exposes the native "nlpCws" library's model setup, text processing with a timeout, and release
 * as static methods on a class that cannot be instantiated.
 */
package com.oplus.rensalia.plugin.nlpCws.jni;

import com.oplus.rensalia.plugin.base.util.PluginLog;

public final class NlpCwsJNI {
    private static final String TAG = "NlpCwsJNI";

    static {
        try {
            System.loadLibrary("nlpCws");
        } catch (Exception | UnsatisfiedLinkError e) {
            PluginLog.e(TAG, "loadLibrary failed, " + e.getMessage());
        }
    }

    private NlpCwsJNI() {}

    /**
     * Class-level synchronization keeps the native calls from overlapping.
     */
    public static synchronized native int initModel(String modelPath);

    public static synchronized native String process(String text, int timeout);

    public static synchronized native int release();

    public static int getVersion() {
        return 20240528;
    }

}
