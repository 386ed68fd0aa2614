package com.oplus.rensalia.plugin.nlp.jni;

import com.oplus.rensalia.plugin.base.util.PluginLog;

/**
 * nlp jni class
 */
public class NlpJNI {

    /**
     * Natives are static synchronized, so they lock NlpJNI.class and run one at a time.
     */
    private static final String TAG = "NlpJNI";
    static {
        try {
            // TextFilterJNI loads this same library; a repeat load in the same class loader does
            // nothing.
            System.loadLibrary("nlp");
        } catch (Exception | UnsatisfiedLinkError e) {
            PluginLog.e(TAG, "loadLibrary failed, " + e.getMessage());
        }
    }

    /**
     * nlp init
     *
     * @param config config
     * @return native status code
     */
    public synchronized static native int init(String config);

    /**
     * process
     *
     * @param sentence  input sentence
     * @param dedupFlag dedup flag
     * @return result
     */
    public synchronized static native String process(String sentence, boolean dedupFlag);

    /**
     * getVersion
     *
     * @return version
     */
    public synchronized static native String getVersion();

    /**
     * release
     *
     * @return native status code
     */
    public synchronized static native int release();

}
