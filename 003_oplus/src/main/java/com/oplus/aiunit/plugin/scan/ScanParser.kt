/*
 * Turns a ScanResult into a JSON string stored on the frame package under "package::json_result",
 * with one array entry per detect result and one per decode result. When the frame package asks
 * for images, each result's byte data is also added as shared memory and its bitmap is set as a
 * parameter. Both use a key built from a prefix plus the entry's index, so a reader can match an
 * image to its JSON entry through "mIndex".
 */
package com.oplus.aiunit.plugin.scan

import android.graphics.Bitmap
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.data.IBitmap
import com.oplus.aiunit.plugin.base.core.RecognizeParser
import com.oplus.rensalia.plugin.scan.ScanResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that other parsers can extend it; it adds only createResult to what RecognizeParser
 * provides.
 */
open class ScanParser : RecognizeParser() {
    companion object {
        private const val TAG = "ScanParser"
        /**
         * The detect and decode prefixes differ, so index 0 in each list still gets its own key.
         */
        private const val PARAM_KEY_DETECT_BITMAP_PREFIX = "custom::scan_detect_bitmap_"
        private const val PARAM_KEY_DECODE_BITMAP_PREFIX = "custom::scan_decode_bitmap_"
        private const val PARAM_KEY_RETURN_IMAGE = "custom::is_return_image"
    }

    /**
     * Writes its output only into framePackage and returns nothing; a null list leaves its array
     * key out, so with both lists null the stored JSON is "{}".
     */
    fun createResult(scanResult: ScanResult, framePackage: FramePackage) {
        val json = JSONObject()
        // Images are only attached to the frame package when the caller asks for them.
        val returnImage = framePackage.getParamStr(PARAM_KEY_RETURN_IMAGE).toBoolean()

        val detectResultList = scanResult.detectResult
        if (detectResultList != null) {
            val detectArray = JSONArray()
            // Counts entries in list order and is used both as "mIndex" and as the key suffix, so
            // the third detect entry gets mIndex 2 and key "custom::scan_detect_bitmap_2".
            var index = 0
            for (detectData in detectResultList) {
                val obj = JSONObject()
                obj.putOpt("mIndex", index)
                obj.putOpt("codeFormat", detectData.codeFormat)
                obj.putOpt("score", detectData.score)
                obj.putOpt("rect_left", detectData.rect.left)
                obj.putOpt("rect_top", detectData.rect.top)
                obj.putOpt("rect_right", detectData.rect.right)
                obj.putOpt("rect_bottom", detectData.rect.bottom)
                if (returnImage) {
                    val byteArray = detectData.byteEntity?.byteArray
                    if (byteArray != null) {
                        // The width and height below are written only when the byte array exists,
                        // so their presence in the JSON tells the reader that shared memory was
                        // added under this key.
                        framePackage.addShareMemory(
                            PARAM_KEY_DETECT_BITMAP_PREFIX + index,
                            byteArray
                        )
                        // putOpt skips a null value, so a missing entity adds no key here.
                        obj.putOpt("detect_byte_entity_width", detectData.byteEntity?.width)
                        obj.putOpt("detect_byte_entity_height", detectData.byteEntity?.height)
                    }
                    val bitmap = detectData.originBitmap
                    if (bitmap != null) {
                        // The bitmap is wrapped in an IBitmap.Stub that returns the same instance
                        // on each call, and it uses the same key string as the shared-memory entry
                        // above.
                        framePackage.setParam(PARAM_KEY_DETECT_BITMAP_PREFIX + index, object : IBitmap.Stub() {
                            override fun getBitmap(): Bitmap {
                                return bitmap
                            }
                        })
                    }
                }
                detectArray.put(obj)
                index++
            }
            json.put("detectResult", detectArray)
        }

        val decodeResultList = scanResult.decodeResult
        if (decodeResultList != null) {
            val decodeArray = JSONArray()
            // Restarts at 0, so decode indices do not continue from the detect count.
            var index = 0
            for (decodeResult in decodeResultList) {
                val obj = JSONObject()
                obj.putOpt("mIndex", index)
                obj.putOpt("mShowResult", decodeResult.mShowResult)
                // The enum's name is stored rather than its ordinal.
                obj.putOpt("mScanType", decodeResult.mScanType.name)
                obj.putOpt("mScore", decodeResult.mScore)
                obj.putOpt("mMaxZoomValue", decodeResult.mMaxZoomValue)
                obj.putOpt("rect_left", decodeResult.mRect.left)
                obj.putOpt("rect_top", decodeResult.mRect.top)
                obj.putOpt("rect_right", decodeResult.mRect.right)
                obj.putOpt("rect_bottom", decodeResult.mRect.bottom)
                if (returnImage) {
                    val byteArray = decodeResult.byteArrayEntity?.byteArray
                    if (byteArray != null) {
                        framePackage.addShareMemory(
                            PARAM_KEY_DECODE_BITMAP_PREFIX + index,
                            byteArray
                        )
                        obj.putOpt("decode_byte_entity_width", decodeResult.byteArrayEntity?.width)
                        obj.putOpt("decode_byte_entity_height", decodeResult.byteArrayEntity?.height)
                    }
                    val bitmap = decodeResult.decodeImg
                    if (bitmap != null) {
                        framePackage.setParam(PARAM_KEY_DECODE_BITMAP_PREFIX + index, object : IBitmap.Stub() {
                            override fun getBitmap(): Bitmap {
                                return bitmap
                            }
                        })
                    }
                }
                decodeArray.put(obj)
                index++
            }
            json.put("decodeResult", decodeArray)
        }

        // Stored as a string even when images are off, so every call leaves a result for the
        // caller.
        framePackage.setParam("package::json_result", json.toString())
    }

}
