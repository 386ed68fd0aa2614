/*
 * Forwards configuration, frame processing and teardown from Java to native code through static
 * wrappers. Each wrapper keeps no Java-side state and passes its argument to the matching native
 * method.
 */
package com.oplus.aiunit.jni;

import androidx.annotation.Keep;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.ParamPackage;

@Keep
public class JNIDispatcher {
    private static final String TAG = "JNIDispatcher";

    private static native void nativeConfig(ParamPackage params);

    private static native void nativeDestroy();

    private static native void nativeProcess(FramePackage framePackage);

    public static void config(ParamPackage params) {
        nativeConfig(params);
    }

    public static void process(FramePackage framePackage) {
        nativeProcess(framePackage);
    }

    public static void destroy() {
        nativeDestroy();
    }
}
