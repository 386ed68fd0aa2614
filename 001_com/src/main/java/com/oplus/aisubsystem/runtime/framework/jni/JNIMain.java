/*
 * Loads the rensalia_framework_jni native library when the class initialises. It also offers setup
 * helpers: a class lookup by slash-separated name, a map from simple class names to their
 * packages, and a one-time configuration that sends the plugin version through
 * JNIDispatcher.config.
 */
package com.oplus.aisubsystem.runtime.framework.jni;

import androidx.annotation.Keep;

import com.oplus.rensalia.base.utils.LogUtil;
import com.oplus.aiunit.core.ParamPackage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class JNIMain {
    private static final AtomicBoolean IS_INITIALIZED;
    private static final String TAG = "JNIMain";

    private static final String PARAM_PACKAGE_KEY_PLUGIN_VERSION = "service::plugin_version";
    private static final String PLUGIN_VERSION_3_0_6 = "3.0.6";

    static {
        // A missing or unloadable library is only logged, so class initialisation still succeeds
        // and the failure shows up later when a native method is called.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        IS_INITIALIZED = atomicBoolean;
        try {
            System.loadLibrary("rensalia_framework_jni");
            LogUtil.i(TAG, "loading rensalia_framework_jni succeed");
        } catch (UnsatisfiedLinkError throwable) {
            LogUtil.d(TAG, "loading rensalia_framework_jni failed: " + throwable.getMessage());
        }
    }

    /**
     * Converts slashes to dots and loads through JNIMain's own class loader, so
     * "com/oplus/aiunit/core/FramePackage" becomes "com.oplus.aiunit.core.FramePackage". A null
     * name, a null loader or an unknown class each returns null after logging rather than
     * throwing.
     */
    @Keep
    public static Class<?> FindClassForJni(String clsName) {
        if (clsName == null) {
            LogUtil.p(TAG, "FindClassForJni, null className");
            return null;
        }
        ClassLoader clsLoader = JNIMain.class.getClassLoader();
        if (clsLoader == null) {
            LogUtil.p(TAG, "FindClassForJni, null classLoader");
            return null;
        }
        try {
            String dottedName = clsName.replace("/", ".");
            return clsLoader.loadClass(dottedName);
        } catch (ClassNotFoundException exp) {
            LogUtil.e(TAG, "FindClassForJni, invalid class name: " + clsName, exp);
            return null;
        }
    }

    /**
     * Builds a new map on every call, keyed by simple class name, with package paths written with
     * slashes, the separator FindClassForJni converts.
     */
    @Keep
    public static Map<String, String> SetJniPackages() {
        HashMap<String, String> classPathMap = new HashMap<>();
        classPathMap.put("FramePackage", "com/oplus/aiunit/core");
        classPathMap.put("ParamPackage", "com/oplus/aiunit/core");
        classPathMap.put("OaaCreateParamK", "com/oplus/rensalia/oapoaa/bean");
        classPathMap.put("UnitItemK", "com/oplus/rensalia/oapoaa/bean");
        classPathMap.put("IAiAbilityK", "com/oplus/aiunit/oapoaa/ability");
        classPathMap.put("ErrorCode", "com/oplus/aiunit/core/protocol/common");
        classPathMap.put("JNIDispatcher", "com/oplus/aisubsystem/runtime/framework/jni");
        classPathMap.put("JNIQualityTrack", "com/oplus/aisubsystem/runtime/framework/jni");
        classPathMap.put("JNIUnit", "com/oplus/aisubsystem/runtime/framework/jni");
        classPathMap.put("LlmSampleParamK", "com/oplus/rensalia/oapoaa/bean");
        classPathMap.put("OaaManifestK", "com/oplus/rensalia/oapoaa/bean");
        classPathMap.put("JNIInfer", "com/oplus/rensalia/oapoaa/infer");
        classPathMap.put("LlmCallbackK", "com/oplus/rensalia/oapoaa/infer");
        classPathMap.put("AiAbilityKProxy", "com/oplus/aiunit/urt/apk");
        classPathMap.put("UnitInstaller", "com/oplus/aiunit/urt/base");
        classPathMap.put("FrameUnit", "com/oplus/aiunit/core");
        return classPathMap;
    }

    /**
     * The lock-free check skips the monitor once setup is done, and the second check stops a
     * thread that waited on the lock from configuring again. The flag is set only after config
     * returns, so if config throws, a later call tries again.
     */
    public static void setupJni() {
        if (!IS_INITIALIZED.get()) {
            synchronized (JNIMain.class) {
                if (!IS_INITIALIZED.get()) {
                    LogUtil.i(TAG, "setting-up jni");
                    ParamPackage params = new ParamPackage();
                    params.setParam(PARAM_PACKAGE_KEY_PLUGIN_VERSION, PLUGIN_VERSION_3_0_6);
                    JNIDispatcher.config(params);
                    IS_INITIALIZED.set(true);
                }
            }
        }
    }
}
