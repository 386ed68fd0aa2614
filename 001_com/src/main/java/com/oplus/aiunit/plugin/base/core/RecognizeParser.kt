/*
 * Gets the input image out of a FramePackage and shrinks bitmaps before recognition. A bitmap
 * passed in the parameter package under PARAM_KEY_CUSTOM_BITMAP comes first, and the first frame
 * unit is the fallback. acquireData can also fall back to the frame's raw bytes with its width,
 * height and format. compress re-encodes through ImageUtil at a quality chosen from the bitmap's
 * memory size.
 */
package com.oplus.aiunit.plugin.base.core

import android.graphics.Bitmap
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.data.IBitmap
import com.oplus.aiunit.plugin.base.util.ImageUtil
import com.oplus.rensalia.plugin.base.util.PluginLog
import java.io.IOException

/**
 * parser, use to get bitmap from [FramePackage].
 */
open class RecognizeParser {
    /**
     * 压缩尺寸固定为 1024x1024，压缩质量根据图像数据大小进行判断
     *
     * @param bitmap 原图
     * @return 压缩后的图像
     */
    @Throws(IOException::class)
    fun compress(bitmap: Bitmap): Bitmap {
        // ImageUtil returns null when it cannot produce a bitmap, and that null is turned into an
        // IOException, so callers get a bitmap or an exception.
        return ImageUtil.compress(
            bitmap = bitmap,
            width = BITMAP_WIDTH,
            height = BITMAP_HEIGHT,
            quality = calculateFactor(bitmap)
        )
            ?: throw IOException("compress failed!")
    }

    /**
     * 通过 [FramePackage] 获取 Bitmap 数据
     *
     * @param framePackage 帧信息
     * @return 图像
     */
    open fun acquireBitmap(framePackage: FramePackage?): Bitmap? {
        var bitmapLocal: Bitmap? = null
        try {
            bitmapLocal =
                (framePackage?.paramPackage?.getParamCallback(PARAM_KEY_CUSTOM_BITMAP) as IBitmap?)
                    ?.bitmap
            // The parameter bitmap wins, and the frame's binderBitmap is read only when none was
            // passed.
            if (bitmapLocal != null) return bitmapLocal
            if (framePackage == null) return bitmapLocal
            return framePackage.getFrameUnit(0)?.binderBitmap
        } catch (e: Throwable) {
            // Any Throwable, including a failed cast to IBitmap, is logged and swallowed. At this
            // point bitmapLocal is always still null, so the method returns null.
            PluginLog.e(TAG, "acquireBitmap failed! ${e.message}")
        }
        return bitmapLocal
    }

    /**
     * 通过 [FramePackage] 得到原始图像数据
     *
     * @param framePackage 帧信息
     * @return bitmap data
     * @see BitmapData
     */
    open fun acquireData(framePackage: FramePackage?): BitmapData {
        val bitmapData = BitmapData()
        try {
            // 优先从 param 中获取 bitmap
            bitmapData.bitmap =
                (framePackage?.paramPackage?.getParamCallback(PARAM_KEY_CUSTOM_BITMAP) as IBitmap?)
                    ?.bitmap
            bitmapData.bitmap?.let { bitmap ->
                bitmapData.width = bitmap.width
                bitmapData.height = bitmap.height
            }
            if (bitmapData.bitmap == null) {
                // The second source is the first frame unit's bitmap, which is a binder object
                // converted through IBitmap.Stub.asInterface.
                val frameUnit = framePackage?.getFrameUnit(0)
                val bitmap = frameUnit?.bitmap?.let { IBitmap.Stub.asInterface(it).bitmap }
                bitmapData.bitmap = bitmap

                bitmapData.bitmap?.let { bitmap1 ->
                    bitmapData.width = bitmap1.width
                    bitmapData.height = bitmap1.height
                }
                // The last resort leaves bitmap null and fills byteData plus the frame's width,
                // height and imageFormat instead.
                if (bitmapData.bitmap == null) {
                    // 没有 Bitmap 时使用帧中的原始 byte[] 数据
                    frameUnit?.let {
                        bitmapData.byteData = frameUnit.data
                        bitmapData.width = it.width
                        bitmapData.height = it.height
                        bitmapData.format = it.imageFormat
                    }
                }
            }
        } catch (e: Exception) {
            // Only Exception is caught here, and any fields filled before the failure are still
            // returned.
            PluginLog.e(TAG, "acquireData failed! ${e.message}")
        }
        return bitmapData
    }

    /**
     * 根据图像占用的内存大小确定压缩质量
     *
     * @param bitmap 原图
     * @return 压缩质量
     */
    private fun calculateFactor(bitmap: Bitmap): Int {
        // A 2000x2000 ARGB_8888 bitmap needs 16,000,000 bytes, which is above 8,388,608, so it
        // gets quality 50. A 1024x1024 one needs 4,194,304 bytes and gets 100.
        return if (bitmap.allocationByteCount > MAX_ALLOCATION_COUNT) {
            FACTOR_50
        } else {
            FACTOR_100
        }
    }

    companion object {
        private const val TAG = "RecognizeParser"

        /**
         * 从param中获取bitmap所用的key
         */
        private const val PARAM_KEY_CUSTOM_BITMAP = "custom::bitmap_binder"
        private const val BITMAP_WIDTH = 1024
        private const val BITMAP_HEIGHT = 1024
        private const val MAX_ALLOCATION_COUNT = 8 * 1024 * 1024
        private const val FACTOR_50 = 50
        private const val FACTOR_100 = 100
    }
}
