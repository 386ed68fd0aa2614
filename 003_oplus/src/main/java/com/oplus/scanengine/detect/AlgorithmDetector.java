package com.oplus.scanengine.detect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

/**
 * Wrappers around the native scan_engine_detect library, which finds code areas in an image and
 * returns them as boxes.
 */
public class AlgorithmDetector {

    public native boolean initCodeDetector(AssetManager assetManager, int modelType, boolean trackMode);

    public native boolean initCodeDetectorByPath(String path, boolean trackMode);

    public native void clearCodeDetector();

    public native BBox[] codeDetectByBitmap(Bitmap bitmap, boolean cropMode);

    public native BBox[] codeDetectByBytes(byte[] data, int width, int height, boolean cropMode,
                                           boolean preDetect);

    public native BBox[] codeDetectByBytesWithTrack(byte[] data, int width, int height, boolean cropMode,
                                                    boolean preDetect, int pointX, int pointY,
                                                    boolean forceDetect);

    static {
        // Every native method needs the library; if it cannot be loaded the class fails to
        // initialise.
        System.loadLibrary("scan_engine_detect");
    }
}
