/*
 * Declares a native call that takes a string and returns a string.
 */
package com.oplus.aiunit.jni;

public class JNIQualityTrack {
    public static native String nativeCollectOnceQuality(String input);
}
