/*
 * Provides a Java front end to the native scan_engine_decode library, which is loaded when the
 * class is initialized. Most members are native entry points for decoder and rectifier setup,
 * deblurring, decoding from bitmaps or bytes, and blur scoring. The Java helpers turn bitmaps into
 * pixel arrays, cap the channel at 3, call the native decoder and log what it returns.
 */
package com.oplus.scanengine.decode;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.oplus.scanengine.common.data.TextBuilder;
import com.oplus.scanengine.common.utils.LogUtils;

public class AlgorithmDecoder {

    private static final String TAG = "AlgorithmDecoder";

    public static final int QRCODE = 1;
    public static final int BARCODE = 2;

    public native static void initZxingDecoder(AssetManager assetManager);

    public native static boolean initCodeRectifier(AssetManager assetManager);

    public native static boolean initCodeRectifierByPath(String path);

    public native static Bitmap codeRectifyByBitmap(Bitmap bitmap, int channel);

    public native static Bitmap deblurring(byte[] data, int sourceWidth, int sourceHeight);

    public native static String decodeFromJNIZxing(Bitmap bitmap, boolean better);

    public native static String decodeFromJNIZxingLong(Bitmap data1, Bitmap data2, boolean better);

    public native static String decodeFromJNIZxingByte(byte[] data, int sourceWidth, int sourceHeight, boolean better);

    public native static String decodeFromJNIZxingLongByte(byte[] data, int sourceWidth, int sourceHeight, boolean better);

    public native static Bitmap codeRectifyByBytes(int channel, byte[] data, int sourceWidth, int sourceHeight);

    public native static String decodeFromJNI(int channel, byte[] data, int sourceWidth, int sourceHeight,
                                              int left, int top, int cropWidth, int cropHeight);

    public native static String decodeFileFromJNI(int channel, int[] data, int sourceWidth, int sourceHeight);

    public native static double calBlurCLSFromBitmap(Bitmap bitmap);

    public native static double calBlurCLSFromBytes(byte[] data, int sourceWidth, int sourceHeight);

    public native static double calPartVarFromBitmap(Bitmap bitmap);

    public native static double calPartVarFromBytes(byte[] data, int sourceWidth, int sourceHeight);

    static {
        // This runs in the static initializer, so the first use of any member loads the library.
        // If loading fails, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("scan_engine_decode");
    }

    /**
     * Returns packed ARGB ints in row-major order with a stride equal to the width, so a 100x50
     * bitmap gives 5000 entries. A null bitmap gives null.
     */
    public static int[] getPixelsByBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] result = new int[width * height];
        bitmap.getPixels(result, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Unlike zBarDecodePixels, this method catches nothing, so exceptions from the native call
     * reach the caller.
     */
    public static String zBarDecodeBitmap(Bitmap bitmap, int channel) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = getPixelsByBitmap(bitmap);
        String result;
        // Channels from 3 upwards all use channel 3
        if (channel < 3) {
            result = AlgorithmDecoder.decodeFileFromJNI(channel, pixels, width, height);
        } else {
            result = AlgorithmDecoder.decodeFileFromJNI(3, pixels, width, height);
        }
        LogUtils.Companion.d(TAG, "zBarDecodeBitmap = " + result);
        return result;
    }


    /**
     * Any Exception is logged and turned into a null return, so a caller cannot tell a failure
     * from a null native result.
     */
    public static String zBarDecodePixels(int[] pixels, int width, int height, int channel) {
        try{
            String result;
            if (channel < 3) {
                result =  AlgorithmDecoder.decodeFileFromJNI(channel, pixels, width, height);
            } else {
                result =  AlgorithmDecoder.decodeFileFromJNI(3, pixels, width, height);
            }
            LogUtils.Companion.d(TAG, "zBarDecodePixels = " + result);
            return result;
        }catch (Exception e){
            LogUtils.Companion.d(TAG, TextBuilder.newBuilderWith("Exception :  ")
                    .append(e.getMessage()).toString());

        }
        return null;

    }

    /**
     * Decodes the crop rectangle (left, top, cropWidth, cropHeight) of a dataWidth by dataHeight
     * image and catches nothing. A channel of 5 is sent as 3, while a channel of 2, or a negative
     * value, passes through unchanged.
     */
    public static String getDecodeResult(int channel, byte[] imageByte, int dataWidth,
                                         int dataHeight, int left, int top, int cropWidth, int cropHeight) {
        String result;



        if (channel < 3) {
            result = decodeFromJNI(channel, imageByte, dataWidth, dataHeight, left, top, cropWidth, cropHeight);
        } else {
            result = decodeFromJNI(3, imageByte, dataWidth, dataHeight, left, top, cropWidth, cropHeight);
        }

        LogUtils.Companion.d(TAG, "getDecodeResult = " + result);
        return result;
    }
}
