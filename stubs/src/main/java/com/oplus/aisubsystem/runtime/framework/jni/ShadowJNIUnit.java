/* Stand-in for the unit queries of the rensalia_framework_jni native library, which no registry
 * serves: a Robolectric shadow of JNIUnit's native methods. No model is loaded here, so the engine
 * has no memory estimate for a unit: nativeMemoryNeed answers 0, and LLMEngineUnit then applies its
 * base memory rule. The platform, version and accelerator queries have no native side to ask; like
 * every native method of a shadowed class that the shadow leaves out, they answer null, which their
 * callers report as unknown. */
package com.oplus.aisubsystem.runtime.framework.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.oplus.aisubsystem.runtime.framework.jni.JNIUnit", isInAndroidSdk = false)
public class ShadowJNIUnit {

    @Implementation
    protected static long nativeMemoryNeed(int nodeIndex) {
        return 0;
    }
}
