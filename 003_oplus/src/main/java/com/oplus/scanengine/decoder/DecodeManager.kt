/*
 * Turns a detected code region into a QBarScanResult by trying decoders in turn until one
 * succeeds. decode() drops detections scoring 0.6 or lower and returns private codes (codes 2 to
 * 5) cropped but undecoded. For other codes it crops the frame and tries the bitmap path
 * (decodeAdapter) before the YUV byte path (decodeByteArray). Each path gets a MultiFormatReader
 * from buildDecodeReader, then falls back to zbar for 1D codes and to inversion and the
 * AlgorithmDecoder JNI decoder for 2D codes. When DecodeSettings.tryHarderDecode is set, it also
 * tries a rectified image. Rotated and rectified copies are recycled before returning.
 */
package com.oplus.scanengine.decoder

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Environment
import android.util.Log

import com.oplus.scanengine.common.data.BarcodeFormat
import com.oplus.scanengine.common.data.ByteArrayEntity
import com.oplus.scanengine.common.data.DetectData
import com.oplus.scanengine.common.data.QBarScanResult
import com.oplus.scanengine.common.settings.DecodeSettings
import com.oplus.scanengine.common.utils.ByteArrayUtil
import com.oplus.scanengine.common.utils.ImageUtil
import com.oplus.scanengine.common.utils.LogUtils
import com.oplus.scanengine.common.utils.recycleBitmap
import com.oplus.scanengine.decode.AlgorithmDecoder
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

import java.io.File
import java.io.FileOutputStream
import java.util.EnumMap
import java.util.EnumSet
import java.util.HashMap

/**
 * @description: 解码调度管理类
 **/
object DecodeManager {
    private const val TAG = "DecodeManager"

    // 条码类型
    private const val ONE_FORMAT = 0       // 一维码
    /**
     * These integer codes are compared against DetectData.codeFormat. ONE_FORMAT and TWO_FORMAT
     * pick the reader's format group in buildDecodeReader.
     */
    private const val TWO_FORMAT = 1       // 二维码
    /**
     * Codes 2 to 5 are always handled together as private formats: decode() crops but never
     * decodes them, and defaultQBarScanResult maps them to MAYBE_PRIVATE_FORMAT.
     */
    private const val WX_FORMAT = 2        // wechat码
    private const val DY_FORMAT = 3        // 抖音码
    private const val ZFB_FORMAT = 4       // 支付宝码
    private const val TB_FORMAT = 5        // 淘宝码

    // 固定的条件
    private val QR_CODE_FORMATS: Set<BarcodeFormat> = EnumSet.of(BarcodeFormat.QR_CODE)
    private val DATA_MATRIX_FORMATS: Set<BarcodeFormat> = EnumSet.of(BarcodeFormat.DATA_MATRIX)
    private val AZTEC_FORMATS: Set<BarcodeFormat> = EnumSet.of(BarcodeFormat.AZTEC)
    private val PDF417_FORMATS: Set<BarcodeFormat> = EnumSet.of(BarcodeFormat.PDF_417)
    /**
     * These are the app's own BarcodeFormat values. buildDecodeReader converts them to ZXing's
     * enum by name, so each name here must also exist in com.google.zxing.BarcodeFormat, or
     * valueOf throws IllegalArgumentException while building the reader.
     */
    private var PRODUCT_FORMATS: Set<BarcodeFormat> = EnumSet.of(
        BarcodeFormat.UPC_A,
        BarcodeFormat.UPC_E,
        BarcodeFormat.EAN_13,
        BarcodeFormat.EAN_8,
        BarcodeFormat.RSS_14,
        BarcodeFormat.RSS_EXPANDED
    )
    private var INDUSTRIAL_FORMATS: Set<BarcodeFormat> = EnumSet.of(
        BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
        BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR
    )
    /**
     * The set is built as a copy, so adding the industrial formats leaves PRODUCT_FORMATS
     * unchanged: 6 product plus 5 industrial gives 11 formats.
     */
    private var ONE_D_FORMATS: MutableSet<BarcodeFormat> =
        EnumSet.copyOf(PRODUCT_FORMATS).apply {

            addAll(INDUSTRIAL_FORMATS)
        }

    private var FORMATS_FOR_MODE: MutableMap<String, Set<BarcodeFormat>> = HashMap()

    /**
     * The mode map is filled once, when the object is first touched. Each key points at the shared
     * set objects declared above.
     */
    init {
        FORMATS_FOR_MODE["ONE_D_MODE"] = ONE_D_FORMATS
        FORMATS_FOR_MODE["PRODUCT_MODE"] = PRODUCT_FORMATS
        FORMATS_FOR_MODE["QR_CODE_MODE"] = QR_CODE_FORMATS
        FORMATS_FOR_MODE["DATA_MATRIX_MODE"] = DATA_MATRIX_FORMATS
        FORMATS_FOR_MODE["AZTEC_MODE"] = AZTEC_FORMATS
        FORMATS_FOR_MODE["PDF417_MODE"] = PDF417_FORMATS
    }

    /**
     *  decodeBinaryBitmap  bitmap
     */
    private fun decodeBinaryBitmap(
        reader: MultiFormatReader,
        bitmap: BinaryBitmap,
        score: Float,
        rect: Rect?
    ): QBarScanResult? {

        // Any exception, including ZXing's NotFoundException when no code is found, is logged and
        // turned into null. Every caller reads null as the signal to try its next strategy.
        try {
            // decodeWithState sets up the readers first when no hints were set yet.
            val result: Result = reader.decodeWithState(bitmap)
            LogUtils.w(TAG, "decodeBinaryBitmap result = $result")
            // The format is converted by name from ZXing's enum into the app's enum. A name
            // missing there throws inside the try block and also yields null.
            val qBarScanResult = QBarScanResult(result.text, BarcodeFormat.valueOf(result.barcodeFormat.name))
            qBarScanResult.setScore(score)
            rect?.let { qBarScanResult.setRect(it) }
            return qBarScanResult
        } catch (e: Exception) {
            LogUtils.w(TAG, "decodeBinaryBitmap error, "+e.message)
            return null
        }

    }

    /**
     *  decodeBitmap adapter
     */
    private fun decodeAdapter(
        bitmap: Bitmap?,
        codeFormat: Int,
        score: Float,
        rect: Rect
    ): QBarScanResult? {
        // A null or recycled bitmap gives a non-null ERROR_FORMAT result rather than null.
        // decode() therefore returns it directly and never falls through to the byte-array path.
        if (bitmap == null || bitmap.isRecycled) {
            LogUtils.e(TAG, "bitmap error")
            return QBarScanResult(BarcodeFormat.ERROR_FORMAT)
        }
        LogUtils.d(TAG, "decodeByteArray, width:${bitmap.width}, height:${bitmap.height}")
        // A single reader serves every attempt on this image. Its format hints are set once in
        // buildDecodeReader.
        val reader = buildDecodeReader(codeFormat)
        // The attempts run in a fixed order. First the rotated bitmap (confident, portrait 1D
        // only), then the plain bitmap with its zbar and inversion retries, then JNI on the
        // unrectified bitmap for 2D. If tryHarderDecode is set, the rectified bitmap is tried
        // rotated and plain, and finally JNI on the rectified bitmap.
        var result = decodeRotationBitmap(bitmap, reader, bitmap.width, codeFormat, score, rect)
        if (result == null) {
            result = decodeBitmap(bitmap, reader, codeFormat, score, rect)
            if (result == null) {// 二维码启动jni解码，并优先于校正后图片
                if (codeFormat == TWO_FORMAT) {
                    LogUtils.d(TAG, "decodeFromJNIZxing bitmap")
                    val value = AlgorithmDecoder.decodeFromJNIZxing(bitmap, false)
                    if (value != null) {
                        return QBarScanResult(bitmap, null, value, BarcodeFormat.QR_CODE, score, rect)
                    }
                }
                var rectifiedBitmap: Bitmap? = null
                // Without tryHarderDecode, rectifiedBitmap stays null. The rectified attempts are
                // then skipped, and the method ends by returning null.
                if (DecodeSettings.tryHarderDecode) {
                    rectifiedBitmap = AlgorithmDecoder.codeRectifyByBitmap(bitmap, codeFormat)
                }
                if (rectifiedBitmap != null) {
                    LogUtils.d(
                        TAG,
                        "rectifiedBitmap, width:${rectifiedBitmap.width}, height:${rectifiedBitmap.height}"
                    )
                    result = decodeRotationBitmap(
                        rectifiedBitmap,
                        reader,
                        rectifiedBitmap.width,
                        codeFormat,
                        score,
                        rect
                    )
                    if (result != null) {
                        // Only the rectified copy is recycled. The input bitmap must stay usable,
                        // because decode() stores it in the returned result as decodeImg.
                        recycleBitmapWhenSuccess(bitmap, rectifiedBitmap)
                        return result
                    }
                    result = decodeBitmap(rectifiedBitmap, reader, codeFormat, score, rect)
                    if (result != null) {
                        recycleBitmapWhenSuccess(bitmap, rectifiedBitmap)
                        return result
                    }
                }
                // 二维码启动jni解码
                if (codeFormat == TWO_FORMAT) {
                    LogUtils.d(TAG, "decodeFromJNIZxing rectifiedBitmap")
                    if (rectifiedBitmap != null) {
                        val value = AlgorithmDecoder.decodeFromJNIZxing(rectifiedBitmap, true)
                        if (value != null) {
                            // The result carries the original bitmap, not the rectified one, which
                            // is recycled on the next line.
                            val qrCodeScanResult = QBarScanResult(bitmap, null, value, BarcodeFormat.QR_CODE, score, rect)
                            recycleBitmapWhenSuccess(bitmap, rectifiedBitmap)
                            return qrCodeScanResult
                        }
                    }
                }
                // The rectified copy is recycled on the failure path too. Returning null makes
                // decode() go on to the byte-array path.
                recycleBitmapWhenSuccess(bitmap, rectifiedBitmap)
                return null
            }
        }
        // Reached only when the rotated or plain attempt on the unrectified bitmap succeeded, so
        // no rectified copy exists.
        return result
    }

    /**
     * 解码 ByteArray
     */
    @Throws(CloneNotSupportedException::class)
    fun decodeByteArray(data: DetectData, byteEntity: ByteArrayEntity): QBarScanResult? {
        val codeFormat = data.codeFormat
        val score = data.score
        val byteArray = byteEntity.byteArray
        val width = byteEntity.width
        val height = byteEntity.height
        // The rect spans the whole buffer. createBinaryBitmap remaps it to the layout in which it
        // reads the bytes.
        val rect = Rect(0, 0, width, height)

        var result: QBarScanResult? = null
        var bitmap: Bitmap? = null

        val reader = buildDecodeReader(codeFormat)
        LogUtils.d(TAG, "decodeByteArray, width:$width, height:$height")
        // The rotated pass needs all three conditions. For ONE_FORMAT with score 0.8, a 640×480
        // buffer qualifies; a 480×640 buffer, or score 0.75, skips straight to the unrotated pass.
        if (codeFormat == ONE_FORMAT && score > 0.75 && width >= height) { // 如果为一维码且宽不小于高，则旋转后尝试解码
            LogUtils.d(TAG, "try rotationBinaryBitmap")
            val rotationBinaryBitmap =
                createBinaryBitmap(byteArray, width, height, rect, true)
            result = decodeBinaryBitmap(reader, rotationBinaryBitmap, score, rect)
            if (result == null) {
                result = zBarDecode(rotationBinaryBitmap, codeFormat, score, rect)
            }
        }

        if (result == null) {
            LogUtils.d(TAG, "try BinaryBitmap")
            val binaryBitmap = createBinaryBitmap(byteArray, width, height, rect, false)
            result = decodeBinaryBitmap(reader, binaryBitmap, score, rect)
            if (result == null) {
                // For anything but ONE_FORMAT this zbar call returns null at once, so 2D codes
                // continue to the inversion step.
                result = zBarDecode(binaryBitmap, codeFormat, score, rect)
            }
            if (result == null && codeFormat == TWO_FORMAT) {
                LogUtils.d(TAG, "try colorInversion")
                // byteArray itself is not handed to colorInversion, only its clone. The JNI and
                // rectify steps below still read byteArray. Note that height comes before width in
                // this call.
                val colorInvertedByteArray = ByteArrayUtil.colorInversion(byteArray.clone(), height, width)
                val colorInvertedBinaryBitmap =
                    createBinaryBitmap(
                        colorInvertedByteArray,
                        width,
                        height,
                        rect,
                        false
                    )
                result = decodeBinaryBitmap(reader, colorInvertedBinaryBitmap, score, rect)
            }
        }

        // The JNI decoder reads the raw buffer directly and is reached only if every ZXing and
        // inversion attempt above failed.
        if (result == null && codeFormat == TWO_FORMAT) { // 二维码启动jni直接解码
            LogUtils.d(TAG, "try decodeFromJNIZxingByte")
            val value = AlgorithmDecoder.decodeFromJNIZxingByte(byteArray, width, height, false)
            if (value != null) {
                LogUtils.w(TAG, "decodeFromJNIZxingByte result = $value")
                result = QBarScanResult(null, null, value, BarcodeFormat.QR_CODE, score, rect)
            }
        }

        // The raw buffer is rectified into a bitmap only when tryHarderDecode is set. A null
        // return leaves bitmap null, so the two bitmap blocks below are skipped.
        if (result == null && DecodeSettings.tryHarderDecode) {
            val rectifiedBitmap = AlgorithmDecoder.codeRectifyByBytes(TWO_FORMAT, byteArray, height, width)
            if (rectifiedBitmap != null) {
                bitmap = rectifiedBitmap
                LogUtils.d(TAG, "rectifiedBitmap, width:$width, height:$height")
            }
        }
        if (result == null && bitmap != null) {
            LogUtils.d(TAG, "try rectifiedBitmap")
            result = decodeRotationBitmap(bitmap, reader, width, codeFormat, score, rect)
            if (result == null) {
                result = decodeBitmap(bitmap, reader, codeFormat, score, rect)
            }
        }

        //二维码启动jni解码
        if (result == null && codeFormat == TWO_FORMAT && bitmap != null) {
            LogUtils.d(TAG, "try decodeFromJNIZxing ")
            val decodeFromJNIZxing = AlgorithmDecoder.decodeFromJNIZxing(bitmap, true)
            if (decodeFromJNIZxing != null) {
                LogUtils.w(TAG, "decodeFromJNIZxing result = $decodeFromJNIZxing")
                result = QBarScanResult(null, null, decodeFromJNIZxing, BarcodeFormat.QR_CODE, score, rect)
            }
        }

        if (result != null) {
            // Whichever step succeeded, the result keeps a reference to the input entity. A null
            // result is returned without one.
            result.byteArrayEntity = byteEntity
        }
        // None of the results built in this method holds the rectified bitmap, so recycling it
        // leaves the returned result intact.
        bitmap?.let { it.recycleBitmap() }
        return result
    }

    /**
     * Expands the binary image into a row-major ARGB array of width times height. Pixels where
     * matrix[x, y] holds become opaque black 0xff000000, and all others opaque white (-1 is
     * 0xffffffff). With width 3, cell (1, 1) lands at index 4. Never returns null.
     */
    fun getPixels(image: BinaryBitmap): IntArray? {
        val matrix = image.blackMatrix
        val width = matrix.width
        val height = matrix.height
        LogUtils.d(TAG, "getPixels->   $width  $height")
        val pixels = IntArray(width * height)
        // Guarding each do-while with the size check means an empty matrix yields an empty array
        // instead of an out-of-bounds write. With width 0, the array has length 0 and the inner
        // loop never runs.
        if (height > 0) {
            var y = 0
            do {
                val offset = y * width
                if (width > 0) {
                    var x = 0
                    do {
                        pixels[offset + x] = if (matrix[x, y]) 0xff000000.toInt() else -0x1
                    } while (width > ++x)
                }
            } while (height > ++y)
        }
        return pixels
    }

    /**
     * Encodes the pixels as a JPEG at quality 100, named by the current time in milliseconds,
     * under test/scan in the public Pictures directory. Any exception is logged and swallowed, so
     * callers never see a failure.
     */
    fun savePixels(pixels: IntArray, width: Int, height: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        val bitName = System.currentTimeMillis().toString()
        // The same debug folder that DetectManager saves its pictures to.
        val path = "test/scan"
        try {
            Log.e("QRCodeUtils", "1")
            @Suppress("DEPRECATION") val baseDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path
            val dir = File(baseDir)
            Log.e("QRCodeUtils", "2")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            Log.e("QRCodeUtils", "3")
            val subDir = File(dir, path)
            if (!subDir.exists()) {
                subDir.mkdirs()
            }
            Log.e("QRCodeUtils", "4")
            // A file with the same millisecond name is deleted first, so a second save within the
            // same millisecond replaces the earlier picture.
            val file = File("$baseDir/$path/$bitName.jpg")
            if (file.exists()) {
                file.delete()
            }
            FileOutputStream(file).use { stream ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                    stream.flush()
                    stream.close()
                    Log.e("QRCodeUtils", "saveToLocal: 保存成功")
                }
            }
        } catch (e: Exception) {
            Log.e("QRCodeUtils", "error " + e.message)
        }
    }



    /**
     * 构造解码reader
     */
    private fun buildDecodeReader(codeFormat: Int): MultiFormatReader {
        val decodeFormats: MutableSet<BarcodeFormat> = EnumSet.noneOf(
            BarcodeFormat::class.java
        )
        // ONE_FORMAT gets the 11 one-dimensional formats, and TWO_FORMAT gets QR, Data Matrix and
        // Aztec. Every other code, private codes included, gets all 14.
        when (codeFormat) {
            ONE_FORMAT -> {
                // 一维码
                decodeFormats.addAll(PRODUCT_FORMATS)
                decodeFormats.addAll(INDUSTRIAL_FORMATS)
            }
            TWO_FORMAT -> {
                // 二维码
                decodeFormats.addAll(QR_CODE_FORMATS)
                decodeFormats.addAll(DATA_MATRIX_FORMATS)
                decodeFormats.addAll(AZTEC_FORMATS)
            }
            else -> {
                // 其他类型，一维码与二维码格式均尝试
                decodeFormats.addAll(PRODUCT_FORMATS)
                decodeFormats.addAll(INDUSTRIAL_FORMATS)
                decodeFormats.addAll(QR_CODE_FORMATS)
                decodeFormats.addAll(DATA_MATRIX_FORMATS)
                decodeFormats.addAll(AZTEC_FORMATS)
            }
        }
        val hints: MutableMap<DecodeHintType, Any> =
            EnumMap(
                DecodeHintType::class.java
            )
        // POSSIBLE_FORMATS takes ZXing's own enum, so each app format is mapped across by its
        // name.
        hints[DecodeHintType.POSSIBLE_FORMATS] =
            decodeFormats.map { com.google.zxing.BarcodeFormat.valueOf(it.name) }
        val reader =
            MultiFormatReader()
        // setHints restricts the reader to these formats. decodeWithState then keeps using the
        // readers it was given here on every later call.
        reader.setHints(hints)
        return reader
    }

    private fun createBinaryBitmap(
        byteArray: ByteArray,
        width: Int,
        height: Int,
        rect: Rect,
        isNeedRotate: Boolean
    ): BinaryBitmap {
        // On the rotation branch, the buffer is first passed through rotationByteArray90 and then
        // read as width-byte rows, height rows deep, cropped by rect as given.
        val source = if (isNeedRotate) {
            val rotateByteArray = ByteArrayUtil.rotationByteArray90(byteArray, width, height)
            PlanarYUVLuminanceSource(
                rotateByteArray, width, height,
                rect.left,
                rect.top,
                rect.width(), rect.height(), false
            )
        } else {
            // The unrotated branch reads the buffer as rows of height bytes, width rows deep, so
            // the rect's axes swap: its top becomes the left offset and width minus its right edge
            // the top offset. For a full 640×480 rect, both offsets are 0 and the crop is 480 by
            // 640.
            PlanarYUVLuminanceSource(
                byteArray, height, width,
                rect.top,
                width - rect.right,
                rect.height(), rect.width(), false
            )
        }
        // HybridBinarizer thresholds the luminance into the black matrix that ZXing and getPixels
        // read.
        return BinaryBitmap(HybridBinarizer(source))
    }

    /**
     * Luminance of the bitmap's pixels, or its inverse (light codes on a dark ground read as dark
     * on light).
     */
    private fun bitmapLuminanceSource(bitmap: Bitmap, isInverted: Boolean): LuminanceSource {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The whole bitmap is copied with a stride equal to its width, so the array maps
        // one-to-one onto RGBLuminanceSource's width and height.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return if (isInverted) source.invert() else source
    }

    /**
     * 解码图片bitmap
     */
    private fun decodeBitmap(
        bitmap: Bitmap,
        reader: MultiFormatReader,
        codeFormat: Int,
        score: Float,
        rect: Rect
    ): QBarScanResult? {
        // 原图解码
        var result: QBarScanResult? = decodeBinaryBitmap(
            reader,
            BinaryBitmap(HybridBinarizer(bitmapLuminanceSource(bitmap, false))),
            score,
            rect
        )
        // zbar 二次解码
        if (result == null) {
            // zBarDecode does nothing for codes other than ONE_FORMAT, so 2D codes go on to the
            // inverted pass.
            result = zBarDecode(bitmap, codeFormat, score, rect)
        }
        // 图像反转解码
        if (result == null && codeFormat == TWO_FORMAT) {
            // The inverted luminance lets light codes on a dark ground binarize as dark-on-light.
            // It is tried only for TWO_FORMAT.
            LogUtils.d(TAG, "decodeBitmap with BitmapLuminanceSourceColorInversion")
            result = decodeBinaryBitmap(
                reader, BinaryBitmap(
                    HybridBinarizer(bitmapLuminanceSource(bitmap, true))
                ),
                score, rect
            )
        }
        return result
    }

    /**
     * 解码 旋转图片bitmap
     */
    private fun decodeRotationBitmap(
        bitmap: Bitmap,
        reader: MultiFormatReader,
        width: Int,
        codeFormat: Int,
        score: Float,
        rect: Rect
    ): QBarScanResult? {
        //如果为一维码，竖向，旋转90度尝试
        if (codeFormat != ONE_FORMAT || score <= 0.75 || bitmap.height < bitmap.width) {
            // Rotation is tried only for ONE_FORMAT with a score above 0.75 and a bitmap at least
            // as tall as it is wide. For example, 300×800 at score 0.8 is rotated, while 800×300,
            // or score 0.75, returns null at once.
            return null
        }
        LogUtils.d(TAG, "try decodeRotationBitmap")
        // The rotated copy is recycled right after decoding. Results built by decodeBitmap hold
        // only text, format, score and rect, so they remain valid.
        val rotationBitmap = ImageUtil.rotate(bitmap, 90f)
        val result = decodeBitmap(rotationBitmap, reader, codeFormat, score, rect)
        rotationBitmap.recycleBitmap()
        if (result != null) {
            return result
        }
        return null
    }

    /**
     * 得到默认的QBarScanResult对象
     */
    private fun defaultQBarScanResult(codeFormat: Int, score: Float, rect: Rect): QBarScanResult {
        // Every default result has empty text. Its format records only the detector's class:
        // MAYBE_ONE_FORMAT, MAYBE_TWO_FORMAT or MAYBE_PRIVATE_FORMAT, with ERROR_FORMAT for
        // unknown codes.
        return when (codeFormat) {
            ONE_FORMAT -> {
                QBarScanResult("", BarcodeFormat.MAYBE_ONE_FORMAT, score, rect)
            }
            TWO_FORMAT -> {
                QBarScanResult("", BarcodeFormat.MAYBE_TWO_FORMAT, score, rect)
            }
            WX_FORMAT, DY_FORMAT, ZFB_FORMAT, TB_FORMAT -> {
                QBarScanResult("", BarcodeFormat.MAYBE_PRIVATE_FORMAT, score, rect)
            }
            else -> {
                QBarScanResult("", BarcodeFormat.ERROR_FORMAT, score, rect)
            }
        }
    }

    /**
     * Only the rectified copy is recycled, and a null argument is allowed. The bitmap parameter is
     * not touched.
     */
    private fun recycleBitmapWhenSuccess(bitmap: Bitmap, rectifiedBitmap: Bitmap?) {
        rectifiedBitmap?.recycleBitmap()
    }

    /**
     * zbar 解码
     */
    private fun zBarDecode(bitmap: Bitmap, codeFormat: Int, score: Float, rect: Rect): QBarScanResult? {
        // zbar runs only for ONE_FORMAT; any other code returns null. A zbar hit is always
        // reported as CODE_128.
        if (codeFormat == ONE_FORMAT) { // zbar仅处理一维码优化
            val content =
                AlgorithmDecoder.zBarDecodeBitmap(
                    bitmap,
                    2
                )
            if (content != null) {
                LogUtils.d(TAG, "zBarDecode Bitmap result = $content")
                return QBarScanResult(content, BarcodeFormat.CODE_128, score, rect)
            }
        }
        return null
    }

    /**
     * zbar 解码
     */
    private fun zBarDecode(
        binaryBitmap: BinaryBitmap,
        codeFormat: Int,
        score: Float,
        rect: Rect
    ): QBarScanResult? {
        if (codeFormat == ONE_FORMAT) { // zbar仅处理一维码优化
            // getPixels expands the binarized matrix into black and white ARGB pixels. zbar
            // therefore sees the thresholded image, sized by the BinaryBitmap's own width and
            // height.
            val pixels: IntArray? = getPixels(binaryBitmap)
            val content: String? = AlgorithmDecoder.zBarDecodePixels(
                pixels,
                binaryBitmap.width,
                binaryBitmap.height,
                2
            )
            if (content != null) {
                LogUtils.d(TAG, "zBarDecode BinaryBitmap result = $content")
                return QBarScanResult(content, BarcodeFormat.CODE_128, score, rect)
            }
        }
        return null
    }

    /**
     * 解码
     * 解码图像结果
     */
    @Throws(CloneNotSupportedException::class)
    fun decode(data: DetectData): QBarScanResult {
        val codeFormat = data.codeFormat
        val score = data.score
        var rect = data.rect
        val bitmap = data.originBitmap
        val byteEntity = data.byteEntity
        // The image size comes from the bitmap, or from the byte entity when one is present, and
        // falls back to 0. It is used only to clamp the expanded private-code rect.
        var width = bitmap?.width ?: 0
        var height = bitmap?.height ?: 0
        byteEntity?.let {
            width = it.width
            height = it.height
        }
        LogUtils.d(TAG, "codeFormat = $codeFormat")
        //判断可信度是否大于 0.6
        if (score <= 0.6) {
            LogUtils.d(TAG, "score is too low, return defaultQBarScanResult")
            return defaultQBarScanResult(codeFormat, score, rect)
        }

        // 判断私有码的尺寸是否过小
        if (score > 0.6 && (rect.width() < 100 || rect.height() < 100)) {
            if (codeFormat == WX_FORMAT
                || codeFormat == DY_FORMAT
                || codeFormat == ZFB_FORMAT
                || codeFormat == TB_FORMAT) {
                return QBarScanResult(
                    "",
                    BarcodeFormat.MAYBE_PRIVATE_FORMAT,
                    score,
                    rect
                )
            }
        }

        //私有码,解码范围向外扩大，每边扩大码图像宽、高的0.25倍
        if (codeFormat == WX_FORMAT || codeFormat == DY_FORMAT || codeFormat == ZFB_FORMAT || codeFormat == TB_FORMAT) {
            // For example, a rect (100, 100, 300, 200) in a 1000×800 frame has width 200 and
            // height 100. It grows by 50 and 25 per side to (50, 75, 350, 225), and the edges are
            // clamped to 0 and to the frame size.
            val defaultExtend = 0.25f
            val left = Math.max(rect.left - (defaultExtend * rect.width()).toInt(), 0)
            val right = Math.min((rect.right + (defaultExtend * rect.width()).toInt()), width)
            val top = Math.max(rect.top - (defaultExtend * rect.height()).toInt(), 0)
            val bottom = Math.min((rect.bottom + (defaultExtend * rect.height()).toInt()), height)
            rect = Rect(left, top, right, bottom)
        }

        // 按照检测区域对bitmap、数组启动裁剪
        val cropBitmap = bitmap?.let {
            // Bitmap.createBitmap throws IllegalArgumentException if the rect reaches outside the
            // bitmap. Only the private-code rect is clamped above.
            Bitmap.createBitmap(it, rect.left, rect.top, rect.width(), rect.height())
        }
        val cropByteArray = byteEntity?.let {
            ByteArrayUtil.cropByteArray(it, rect)
        }

        // Private codes are returned with the crop, the text SCAN_DEFAULT and their private
        // format, without any decoding in this object.
        return when (codeFormat) {
            WX_FORMAT -> {
                QBarScanResult(
                    cropBitmap,
                    cropByteArray,
                    "SCAN_DEFAULT",
                    BarcodeFormat.PRIVATE_CODE_WX,
                    score,
                    rect
                )
            }
            DY_FORMAT -> {
                QBarScanResult(
                    cropBitmap,
                    cropByteArray,
                    "SCAN_DEFAULT",
                    BarcodeFormat.PRIVATE_CODE_DY,
                    score,
                    rect
                )
            }
            ZFB_FORMAT -> {
                QBarScanResult(
                    cropBitmap,
                    cropByteArray,
                    "SCAN_DEFAULT",
                    BarcodeFormat.PRIVATE_CODE_ALIPAY,
                    score,
                    rect
                )
            }
            TB_FORMAT -> {
                QBarScanResult(
                    cropBitmap,
                    cropByteArray,
                    "SCAN_DEFAULT",
                    BarcodeFormat.PRIVATE_CODE_TB,
                    score,
                    rect
                )
            }
            else -> {
                var result: QBarScanResult? = null
                cropBitmap?.let {
                    // Any non-null bitmap result is returned with the crop attached as decodeImg,
                    // including the ERROR_FORMAT result for a recycled bitmap. Only a null result
                    // falls through to the bytes.
                    result = decodeAdapter(cropBitmap, codeFormat, score, rect)
                    result?.let {
                        it.decodeImg = cropBitmap
                        return it
                    }
                }

                // dispatch
                cropByteArray?.also {
                    // decodeByteArray sizes its rect to the cropped buffer, starting at (0, 0).
                    // The result's rect is therefore reset to the detection rect in full-frame
                    // coordinates.
                    result = decodeByteArray(data, cropByteArray)
                    result?.let {
                        it.setRect(rect)
                        return it
                    }
                }
                // return default result
                defaultQBarScanResult(codeFormat, score, rect)
            }
        }
    }
}
