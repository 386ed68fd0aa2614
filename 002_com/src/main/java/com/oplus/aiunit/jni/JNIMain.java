/*
 * Loads the native framework library on first use of the class and offers helpers that native code
 * calls back into. One helper resolves classes through this class's loader, and the other lists
 * the packages of the classes it needs. init stores the Context in the JNIEngineDex singleton,
 * then sends the plugin version to native code.
 */
package com.oplus.aiunit.jni;

import android.content.Context;

import androidx.annotation.Keep;

import com.oplus.aiunit.core.ParamPackage;
import com.oplus.rensalia.plugin.base.util.PluginLog;

import java.util.HashMap;
import java.util.Map;

public class JNIMain {
    private static final String TAG = "JNIMain";

    static {
        try {
            System.loadLibrary("rensalia_framework_jni");
        } catch (UnsatisfiedLinkError e) {
            PluginLog.e(TAG, "rensalia_framework_jni library load failed: " + e.getMessage());
            // Rethrowing makes initialization of JNIMain fail, so later uses of the class throw
            // rather than running without the library.
            throw e;
        }
    }

    /**
     * JNI Helper: loads a class by its slash-separated name, e.g. "com/oplus/aiunit/core/FramePackage".
     *
     * @param className slash-separated class name.
     */
    @Keep
    public static Class<?> FindClassForJni(String className) {
        Class<?> jClass;
        if (className == null) {
            return null;
        } else {
            ClassLoader loader = JNIMain.class.getClassLoader();
            if (loader == null) {
                return null;
            }
            try {
                // Slashes become dots because loadClass expects binary names. The method returns
                // null for a null name, a null loader or an unknown class, and logs only the last
                // of these.
                jClass = loader.loadClass(className.replace("/", "."));
            } catch (ClassNotFoundException e) {
                PluginLog.e(TAG, "invalid class name in FindClass " + className);
                return null;
            }
        }
        return jClass;
    }

    public static void init(Context context) {
        // Init JNIEngineDex.
        JNIEngineDex.getInstance().init(context);
        ParamPackage params = new ParamPackage();
        params.setParam("service::plugin_version", "3.0.6");
        JNIDispatcher.config(params);
    }

    /**
     * JNI Helper: maps the simple names of the classes used by native code to their package paths.
     */
    @Keep
    public static Map<String, String> setJniPackages() {
        // A new map is built on each call. Joining a value, a slash and its key, as in
        // com/oplus/aiunit/core and FramePackage, gives the slash form that FindClassForJni
        // accepts.
        Map<String, String> packages = new HashMap<>();
        packages.put("FramePackage", "com/oplus/aiunit/core");
        packages.put("ParamPackage", "com/oplus/aiunit/core");
        packages.put("ErrorCode", "com/oplus/aiunit/core/protocol/common");
        packages.put("JNIEngineDex", "com/oplus/aiunit/jni");
        packages.put("JNIDispatcher", "com/oplus/aiunit/jni");
        packages.put("JNIQualityTrack", "com/oplus/aiunit/jni");
        packages.put("JNIUnit", "com/oplus/aiunit/jni");
        return packages;
    }
}
