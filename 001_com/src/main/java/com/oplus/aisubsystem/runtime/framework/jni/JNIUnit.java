/*
 * Declares static native methods for platform info, the memory needed by a node index, an
 * engine-type version and an accelerator version; without the native library loaded, calls throw
 * UnsatisfiedLinkError.
 */
package com.oplus.aisubsystem.runtime.framework.jni;

public class JNIUnit {

    /**
     * jni获取平台信息
     */
    public static native String nativeGetPlatformInfo(String oapUnitId);

    /**
     * 获取运行内存
     */
    public static native long nativeMemoryNeed(int nodeIndex);

    /**
     * 获取版本
     */
    public static native String nativeGetVersion(int engineType);

    /**
     * 获取加速平台版本
     */
    public static native String nativeGetAIBoostVersion(String aiBoost);

}
