/* Stand-in for the scan_engine_detect native library, which no registry serves: a Robolectric
 * shadow of AlgorithmDetector's native methods. The native detector finds code areas with a model
 * that can't be had; here ZXing's own detectors, which need no model, find them: each code ZXing
 * reads in the image gives a box around the points it located, widened by half its size on each
 * side (the points of a QR code are its finder centres) and kept inside the image, labelled 1 for a
 * two-dimensional code and 0 for a one-dimensional one, as the decoder reads the label. The byte
 * form reads the first width * height bytes as the image's luminance (the Y plane of a camera
 * frame). */
package com.oplus.scanengine.detect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

@Implements(className = "com.oplus.scanengine.detect.AlgorithmDetector", isInAndroidSdk = false)
public class ShadowAlgorithmDetector {
    private static final EnumSet<BarcodeFormat> TWO_DIMENSIONAL = EnumSet.of(BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417, BarcodeFormat.MAXICODE);

    /** ZXing needs no model, so there is nothing to load from the assets. */
    @Implementation
    protected boolean initCodeDetector(AssetManager assetManager, int modelType, boolean trackMode) {
        return true;
    }

    /** A model file that is not there can't be loaded; ZXing needs none, so any file serves. */
    @Implementation
    protected boolean initCodeDetectorByPath(String path, boolean trackMode) {
        return new File(path).isFile();
    }

    @Implementation
    protected void clearCodeDetector() {
    }

    @Implementation
    protected BBox[] codeDetectByBitmap(Bitmap bitmap, boolean cropMode) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return detect(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    @Implementation
    protected BBox[] codeDetectByBytes(byte[] data, int width, int height, boolean cropMode, boolean preDetect) {
        return detect(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
    }

    @Implementation
    protected BBox[] codeDetectByBytesWithTrack(byte[] data, int width, int height, boolean cropMode,
            boolean preDetect, int pointX, int pointY, boolean forceDetect) {
        return codeDetectByBytes(data, width, height, cropMode, preDetect);
    }

    private static BBox[] detect(LuminanceSource source) {
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.TRY_HARDER, true));
        } catch (NotFoundException e) {
            return new BBox[0];
        }
        List<BBox> boxes = new ArrayList<>();
        for (Result result : results) {
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -1, bottom = -1;
            for (ResultPoint point : result.getResultPoints()) {
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            float margin = Math.max(right - left, bottom - top) / 2;
            boxes.add(new BBox(Math.max(0, (int) (left - margin)), Math.max(0, (int) (top - margin)),
                    Math.min(source.getWidth() - 1, (int) (right + margin)),
                    Math.min(source.getHeight() - 1, (int) (bottom + margin)),
                    TWO_DIMENSIONAL.contains(result.getBarcodeFormat()) ? 1 : 0, 1f));
        }
        return boxes.toArray(new BBox[0]);
    }
}
