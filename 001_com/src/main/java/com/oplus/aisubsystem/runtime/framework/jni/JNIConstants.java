/*
 * Collects the parameter keys, detector-type masks and suspend-mode enums that JNIDispatcher
 * reads; the class holds only constants and nested enums, with no behaviour of its own.
 */
package com.oplus.aisubsystem.runtime.framework.jni;

public class JNIConstants {
    public static final String KEY_DETECTOR_TYPE = "package::detector_type";
    public static final String KEY_MLLM_SUSPEND_DECODING_CALLBACK = "mllm_suspend_decoding_callback";
    public static final String KEY_MLLM_SUSPEND_PIPELINE_CALLBACK = "mllm_suspend_pipeline_callback";
    public static final String KEY_OAP_ID = "package::oap_id";
    public static final String KEY_ONLY_SUSPEND = "package::only_suspend";
    /**
     * JNIDispatcher treats detector types from 1 up to one less than this value as OAP detectors.
     */
    public static final int OAA_MASK = 16777216;
    public static final int OAP_MASK = 0;

    public enum SuspendDecodingMode {
        DISABLE,
        COMPATIBLE,
        PERIOD
    }

    public enum SuspendPipelineMode {
        DISABLE,
        ENABLE
    }
}
