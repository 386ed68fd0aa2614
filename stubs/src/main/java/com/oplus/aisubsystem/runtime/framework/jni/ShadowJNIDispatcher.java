/* Stand-in for the rensalia_framework_jni native library, which no registry serves: a Robolectric
 * shadow of the JNIDispatcher native method that JNIMain.setupJni calls. The native side keeps the
 * framework settings it is configured with (the plugin version); so does this. The engine that runs
 * models can't be had: its entry points (nativeInfer, nativeProcess …) are a plain stand-in, which
 * Robolectric runs as no-ops for a shadowed class, leaving the frame as the framework hands it. */
package com.oplus.aisubsystem.runtime.framework.jni;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.oplus.aisubsystem.runtime.framework.jni.JNIDispatcher", isInAndroidSdk = false)
public class ShadowJNIDispatcher {
    static Object config;

    @Implementation
    protected static void nativeConfig(@ClassName("com.oplus.aiunit.core.ParamPackage") Object data) {
        config = data;
    }
}
