/*
 * Declares a native call that maps an integer to a string.
 */
package com.oplus.aiunit.jni;

public class JNIUnit {
    public static native String nativeGetVersion(int version);
}
