/* Stand-in for the quality sampling of the rensalia_framework_jni native library, which no registry
 * serves: a Robolectric shadow of JNIQualityTrack's native method. No model runs here, so no node
 * has run times, memory or temperatures to report: nativeCollectOnceQuality answers an empty
 * record. */
package com.oplus.aisubsystem.runtime.framework.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.oplus.aisubsystem.runtime.framework.jni.JNIQualityTrack", isInAndroidSdk = false)
public class ShadowJNIQualityTrack {

    @Implementation
    protected static String nativeCollectOnceQuality(String oapUnitId) {
        return "{}";
    }
}
