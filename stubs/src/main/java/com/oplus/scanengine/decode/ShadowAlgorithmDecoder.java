/* Stand-in for the scan_engine_decode native library, which no registry serves: a Robolectric
 * shadow of the AlgorithmDecoder native methods the bitmap decode path calls. The native ZXing
 * port keeps no state worth loading here, so initZxingDecoder has nothing to do; the Java side
 * decodes with ZXing itself. */
package com.oplus.scanengine.decode;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.oplus.scanengine.decode.AlgorithmDecoder", isInAndroidSdk = false)
public class ShadowAlgorithmDecoder {

    @Implementation
    protected static void initZxingDecoder(AssetManager assetManager) {
    }
}
