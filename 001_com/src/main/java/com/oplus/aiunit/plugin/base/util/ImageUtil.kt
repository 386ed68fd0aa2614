/*
 * Shrinks bitmaps either by decoding with a sample size or by matrix scaling. compress round-trips
 * a bitmap through JPEG bytes: it reads the bounds first, then decodes with the factor from
 * calculateSampleSize. compressBitmapByUri makes the same two passes over a content Uri, opening
 * it twice. compressBitmapWithZoom scales both sides by one factor, keeping the aspect ratio. Each
 * method returns null on the failures it catches.
 */
package com.oplus.aiunit.plugin.base.util

import com.oplus.rensalia.plugin.base.util.PluginLog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.sqrt

/**
 * 图像处理工具类
 */
public object ImageUtil {
    private const val TAG = "ImageUtil"

    /**
     * 得到最合适的压缩采样因子
     *
     * @param options 已解码出原图尺寸的 options
     * @param targetWidth 目标宽度
     * @param targetHeight 目标高度
     * @return 采样因子
     */
    @JvmStatic
    private fun calculateSampleSize(
        options: BitmapFactory.Options,
        targetWidth: Int,
        targetHeight: Int
    ): Int {
        // The factor is the square root of the source-to-target pixel ratio, rounded up. For
        // example, 4000x3000 against 1024x1024 gives 12,000,000 / 1,048,576 = 11 in integer
        // division, then sqrt 3.32, so 4. A source smaller than the target gives 0, which the
        // decoder treats as no subsampling.
        return Math.ceil(
            Math.sqrt(
                (
                        options.outWidth * options.outHeight /
                                (targetWidth * targetHeight)
                        ).toDouble()
            )
        ).toInt()
    }

    /**
     * 将 [bitmap] 按照指定的 [width]、[height] 和质量 [quality] 进行压缩
     *
     * @param bitmap 原始图像
     * @param width 输出图像宽度
     * @param height 输出图像高度
     * @param quality 输出图像质量，默认为 100
     * @return 压缩后的图像，失败时返回 null
     */
    @JvmStatic
    public fun compress(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        quality: Int = 100
    ): Bitmap? {
        val options = BitmapFactory.Options()
        // With this flag set, the first decode only fills outWidth and outHeight; no pixels are
        // allocated.
        options.inJustDecodeBounds = true
        var outputBitmap: Bitmap? = null
        val outputStream = ByteArrayOutputStream()
        try {
            // quality affects only the intermediate JPEG bytes, and the JPEG encoding drops any
            // alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            val byteArray = outputStream.toByteArray()
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)
            options.inSampleSize = calculateSampleSize(options, width, height)
            // The flag is cleared so the second decode produces real pixels at the chosen
            // inSampleSize.
            options.inJustDecodeBounds = false
            outputBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)
        } catch (e: IOException) {
            PluginLog.e(TAG, "compress error: ${e.message}")
        } finally {
            try {
                outputStream.flush()
                outputStream.close()
            } catch (e: IOException) {
                PluginLog.e(TAG, "compress close err: ${e.message}")
            }
        }
        return outputBitmap
    }

    /**
     * 返回按 [width]、[height] 采样压缩后的图像
     *
     * @param context 上下文
     * @param uri 需要进行压缩的 Uri
     * @param width 期望的宽度
     * @param height 期望的高度
     * @return 压缩后的图像，失败时返回 null
     */
    @JvmStatic
    public fun compressBitmapByUri(
        context: Context,
        uri: Uri,
        width: Int,
        height: Int
    ): Bitmap? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = calculateSampleSize(options, width, height)
            // The Uri is reopened because the bounds pass consumed the first stream.
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: Exception) {
            // Any Exception, such as a missing Uri or a permission failure, yields null.
            PluginLog.eMask(TAG, "compressBitmapByUri failed. $uri")
            null
        }
    }

    /**
     * 按目标分辨率等比缩放图像，bitmap 的回收由调用方处理
     *
     * @param bitmap 需要进行压缩的 Bitmap 数据
     * @param targetResolution 得到的期望图片的分辨率，即 width * height
     * @return 压缩后的图像，失败时返回 null
     */
    @JvmStatic
    public fun compressBitmapWithZoom(bitmap: Bitmap, targetResolution: Int): Bitmap? {
        val height = bitmap.height
        val width = bitmap.width
        val bitmapResolution = width * height
        // need not compress bitmap to avoid quality loss
        if (bitmapResolution < targetResolution) {
            PluginLog.d(
                TAG,
                "bitmapResolution < targetResolution, don't need to compress resolution"
            )
            // Smaller images are returned as the same instance, not a copy.
            return bitmap
        }
        // need compress resolution
        var zoomScale = sqrt(targetResolution.toDouble() / bitmapResolution)
        PluginLog.d(
            TAG,
            "bitmapResolution > targetResolution, need compress bitmap resolution, zoom scale:$zoomScale"
        )
        return try {
            val matrix = Matrix()
            matrix.setScale(zoomScale.toFloat(), zoomScale.toFloat())
            // The final true enables filtering while scaling.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: IllegalArgumentException) {
            PluginLog.e(TAG, "compressBitmapWithSample error:${e.message}")
            return null
        }
    }
}
