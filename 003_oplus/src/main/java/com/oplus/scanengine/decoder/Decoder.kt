package com.oplus.scanengine.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.oplus.scanengine.common.data.ByteArrayEntity
import com.oplus.scanengine.common.data.BarcodeFormat
import com.oplus.scanengine.common.data.DetectData
import com.oplus.scanengine.common.data.QBarScanResult
import com.oplus.scanengine.common.settings.DecodeSettings
import com.oplus.scanengine.common.utils.BitmapUtil
import com.oplus.scanengine.common.utils.LogUtils
import com.oplus.scanengine.common.utils.runNotUi
import com.oplus.scanengine.decode.AlgorithmDecoder

class Decoder private constructor() {
    companion object {
        const val TAG = "Decoder"

        /**
         * The instance is created once, on first access; the private constructor leaves this as
         * the only way to obtain one.
         */
        val instance: Decoder by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LogUtils.d(TAG, "Decoder instance")
            Decoder()
        }
    }

    /**
     * Decode by input Bitmap, Rect and format
     * @param context
     * @param bitmap, original bitmap data
     * @param rect, ROI (Region Of Interest) area of decoder
     * @param codeFormat, the format of AI Code which need decode
     * @param callBack, the callback of result
     * */
    fun decode(
        context: Context,
        bitmap: Bitmap,
        rect: Rect,
        codeFormat: Int,
        callBack: DecodeCallBack
    ) {
        LogUtils.d(TAG, "decode")
        val list: ArrayList<DetectData> = ArrayList()
        // This is the bitmap path, so the byte entity is null. checkDetectData accepts exactly one
        // of the two sources.
        val detectData = DetectData(null, bitmap, rect, codeFormat)
        list.add(detectData)
        decode(context, list, callBack)
    }

    /**
     * Decode a single detect data
     * @param data, the detect data to decode
     * @param callBack, decode result callback
     */
    fun decode(
        context: Context,
        data: DetectData,
        callBack: DecodeCallBack
    ) {
        LogUtils.d(TAG, "decode single")
        val list: ArrayList<DetectData> = ArrayList()
        list.add(data)
        decode(context, list, callBack)
    }

    /**
     * Single detect for ai code result to decode
     * @param detectData, all detect data for single result
     */
    internal fun checkDetectData(detectData: DetectData): Boolean {
        //1: be sure at least one data, bitmap or byteEntity
        val messageOption = if (detectData.originBitmap == null && detectData.byteEntity == null) {
            "checkData, bitmap and byte are null"
        } else if (detectData.originBitmap != null && detectData.byteEntity != null) {
            "checkData, bitmap and byte are not null"
        } else {
            // size of the source, taken from the bitmap or the byte entity
            val originBitmap = detectData.originBitmap
            // Only one source can pass the check above, so the size comes from whichever one is
            // present. The byte entity's size takes precedence.
            var width = originBitmap?.width ?: 0
            var height = originBitmap?.height ?: 0
            val byteEntity = detectData.byteEntity
            if (byteEntity != null) {
                width = byteEntity.width
                height = byteEntity.height
            }

            //2: be sure rect is right
            val rectCheck = detectData.rect.left <= width
                    && detectData.rect.right >= 0
                    && detectData.rect.width() <= width
                    && detectData.rect.width() > 0
                    && detectData.rect.top <= height
                    && detectData.rect.bottom >= 0
                    && detectData.rect.height() > 0
                    && detectData.rect.height() <= height
                    && detectData.codeFormat <= 5
            // The rect may stick out past the source edges, but its width and height must be
            // positive and no larger than the source. For example, with a width of 100, a left of
            // -10 and a right of 50 passes.
            if (rectCheck) {
                //3: resize value
                detectData.rect = BitmapUtil.resizeRect(detectData.rect, width, height)
                return true
            }
            "checkData, rect is error"
        }
        LogUtils.e(TAG, messageOption)
        return false
    }

    /**
     * Detect list, all detect data need for decode
     * @param list, all detect data list
     * @param callBack, decode result callback
     */
    fun decode(
        context: Context,
        list: ArrayList<DetectData>,
        callBack: DecodeCallBack
    ) {
        // The decode and the callback both run inside runNotUi, so the callback may not arrive on
        // the calling thread.
        runNotUi {
            LogUtils.d(TAG, "decode list")
            val result: ArrayList<QBarScanResult> = ArrayList()

            // An empty list still produces one ERROR_FORMAT entry, so onResult never receives an
            // empty list.
            if (list.size == 0) {
                LogUtils.e(TAG, "decode list size == 0")
                result.add(QBarScanResult(BarcodeFormat.ERROR_FORMAT))
            } else {

                //1: init zxing decoder
                AlgorithmDecoder.initZxingDecoder(context.applicationContext.assets)

                // The rectifier is initialised only when try harder is on. It is initialised again
                // on every list decode. A null or empty model path falls back to the bundled
                // assets.
                if (DecodeSettings.tryHarderDecode) {
                    val modelPath = DecodeSettings.getModelPath()
                    if (modelPath.isNullOrEmpty()) {
                        AlgorithmDecoder.initCodeRectifier(context.applicationContext.assets)
                    } else {
                        AlgorithmDecoder.initCodeRectifierByPath(modelPath)
                    }
                }
                //2: execute each decode result
                val listIterator = list.iterator()
                while (listIterator.hasNext()) {
                    val detectData = listIterator.next()
                    LogUtils.d(TAG, "data: " + detectData)
                    // Every input adds exactly one result, in input order, so result indexes match
                    // the list indexes even when data fails.
                    if (!checkDetectData(detectData)) {
                        LogUtils.d(TAG, "checkData false")
                        result.add(QBarScanResult(BarcodeFormat.ERROR_FORMAT))
                        //add error format
                    } else {
                        try {
                            val singleResult = DecodeManager.decode(detectData)
                            result.add(singleResult)
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "decode error :" + e.message)
                            result.add(QBarScanResult(BarcodeFormat.ERROR_FORMAT))
                        }
                    }
                }
            }
            //3: all data should be notified
            callBack.onResult(result)
        }
    }

    /**
     * decode yuv byte array data in the given rect area
     * @param context
     * @param byteArray, all byte array data of yuv
     * @param width, source yuv picture width
     * @param height, source yuv picture height
     * @param rect, the rect area to be decode
     * @param callBack, decode result callback
     */
    fun decode(
        context: Context,
        byteArray: ByteArray,
        width: Int,
        height: Int,
        rect: Rect,
        codeFormat: Int,
        callBack: DecodeCallBack
    ) {
        runNotUi {

            LogUtils.d(TAG, "decode byteArray, width:$width, height:$height, rect:$rect")
            // This catch covers only building the entity and handing the list over. Decode
            // failures inside become ERROR_FORMAT results, not onFailed.
            try {
                val yuvByteArray: ArrayList<DetectData> = ArrayList()
                val byteEntity = ByteArrayEntity(byteArray, width, height)
                val detectData = DetectData(byteEntity, null, rect, codeFormat)
                yuvByteArray.add(detectData)
                decode(context, yuvByteArray, callBack)
            } catch (e: Exception) {
                LogUtils.e(TAG, "yuv2Bitmap error :" + e.message)
                callBack.onFailed()
            }
        }
    }

    /**
     * init for ocr scanner, need set decode settings
     * @param isTryHarderDecode，the switch of try harder decode
     * @param isTryFarthestDecode，the switch of try farthest decode
     */
    fun initForOcrScanner(
        isTryHarderDecode: Boolean = true,
        isTryFarthestDecode: Boolean = true
    ) {
        // These are shared settings. They affect every later decode, not just this instance's.
        DecodeSettings.tryHarderDecode = isTryHarderDecode
        DecodeSettings.tryFarthestDecode = isTryFarthestDecode
    }

    /**
     * set model path for code rectifier model
     */
    fun initModel(path: String) {
        // The path is read on the next list decode, and only when try harder is on.
        DecodeSettings.setModelPath(path)
    }
}
