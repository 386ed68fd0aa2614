package com.oplus.rensalia.plugin.nlp.jni;

import android.util.Log;

/**
 * TextFilter jni class
 */
public class TextFilterJNI {

    private static final String TAG = "TextFilterJNI";
    static {
        try {
            // Same library as NlpJNI. These natives lock TextFilterJNI.class, not NlpJNI.class, so
            // calls across the two classes are not serialized against each other.
            System.loadLibrary("nlp");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary failed, " + e.getMessage());
        }
    }

    /**
     * call init
     *
     * @param modelPath model path
     * @return result
     */
    public synchronized static native boolean init(String modelPath);

    /**
     * call process
     *
     * @param inputText input text
     * @return result
     */
    public synchronized static native String process(String inputText);

    /**
     * release model
     *
     * @return result
     */
    public synchronized static native boolean releaseModel();
}
