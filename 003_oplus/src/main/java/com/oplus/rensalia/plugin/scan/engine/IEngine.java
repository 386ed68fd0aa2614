/*
 * Defines what a scan engine offers. init prepares the engine from a FramePackage. runByByte or
 * runByBitmap then scans one image, takes the caller's ScanResult as the output holder and returns
 * an int status. release defaults to doing nothing.
 */
package com.oplus.rensalia.plugin.scan.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.rensalia.plugin.scan.ScanResult;

public interface IEngine {
    /**
     * Companion repeats every interface constant as a static field and has a single INSTANCE, so
     * the same names can be reached through IEngine.COMPANION.
     */
    Companion COMPANION = Companion.INSTANCE;
    String DECODE_MODEL_NAME = "CodeEdgeDetect_0324_BCHW.tflite";
    String DETECT_MODEL_NAME = "Codet_Fastest_20230101.tflite";
    String MODEL_CACHE_FOLDER = "model";
    /**
     * Each key and model name is declared twice, here and in Companion, so a change must be made
     * in both places to keep them equal.
     */
    String PARAM_KEY_POINT_X = "custom::point_x";
    String PARAM_KEY_POINT_Y = "custom::point_y";
    String PARAM_KEY_ENABLE_TRACK = "custom::enable_track";
    String PARAM_KEY_SCREEN_WIDTH = "custom::screen_width";
    String PARAM_KEY_SCREEN_HEIGHT = "custom::screen_height";
    String PARAM_KEY_FORCE_DETECT = "custom::force_detect";

    boolean init(FramePackage fp);

    /**
     * data is a raw image of width by height. frameParm carries per-frame parameters, and result
     * receives the output while the return value is only a status.
     */
    int runByByte(byte[] data, int width, int height, FramePackage frameParm, ScanResult result);

    int runByBitmap(Bitmap bitmap, FramePackage frameParm, ScanResult result);

    default void release() {
    }

    Context getContext();

    public static final class Companion {
        public static final String DECODE_MODEL_NAME = "CodeEdgeDetect_0324_BCHW.tflite";
        public static final String DETECT_MODEL_NAME = "Codet_Fastest_20230101.tflite";
        public static final String MODEL_CACHE_FOLDER = "model";
        public static final String PARAM_KEY_ENABLE_TRACK = "custom::enable_track";
        public static final String PARAM_KEY_FORCE_DETECT = "custom::force_detect";
        public static final String PARAM_KEY_POINT_X = "custom::point_x";
        public static final String PARAM_KEY_POINT_Y = "custom::point_y";
        public static final String PARAM_KEY_SCREEN_HEIGHT = "custom::screen_height";
        public static final String PARAM_KEY_SCREEN_WIDTH = "custom::screen_width";
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    // Default (empty) implementation of release() for implementing classes
    final class DefaultImpls {
        /**
         * Takes the engine as an explicit argument and does nothing, matching the default release
         * method.
         */
        public static void release(IEngine engine) {
        }
    }
}
