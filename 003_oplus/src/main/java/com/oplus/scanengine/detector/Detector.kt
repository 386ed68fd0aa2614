package com.oplus.scanengine.detector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.oplus.scanengine.common.data.DetectData
import com.oplus.scanengine.common.settings.DetectSettings
import com.oplus.scanengine.common.utils.LogUtils
import com.oplus.scanengine.common.utils.runNotUi
import kotlin.LazyThreadSafetyMode

class Detector private constructor() {
    companion object {
        const val TAG = "Detector"

        val instance: Detector by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LogUtils.d(TAG, "Detector instance")
            Detector()
        }
    }

    fun initModel(context: Context, path: String): Boolean {
        return DetectManager.get(context.applicationContext, path) != null
    }

    /**
     * 设置是否开启预测检测
     */
    fun initPreDetectMode(enable: Boolean) {
        DetectSettings.preDetectMode = enable
    }

    /**
     * 设置是否开启裁剪检测
     */
    fun initCropDetectMode(enable: Boolean) {
        DetectSettings.cropDetectMode = enable
    }

    /**
     * 设置是否开启追踪
     */
    fun initTrack(enable: Boolean) {
        DetectSettings.trackMode = enable
    }

    fun initDetectModelType(type: Int) {
        DetectSettings.detectModelType = type
    }

    fun detect(context: Context, bytes: ByteArray, width: Int, height: Int, point: Point, forceDetect: Boolean, callBack: DetectCallBack) {
        runNotUi {
            val result = DetectManager.get(context.applicationContext)?.detectImageByByteArrayWithTrack(context, bytes, width, height, point, forceDetect)
            if (result.isNullOrEmpty()) {
                callBack.onFailed()
            } else {
                callBack.onSuccess(result)
            }
        }
    }

    fun detect(context: Context, bytes: ByteArray, width: Int, height: Int, callBack: DetectCallBack) {
        runNotUi {
            val result = DetectManager.get(context.applicationContext)?.detectImageByByteArray(context, bytes, width, height)
            if (result.isNullOrEmpty()) {
                callBack.onFailed()
            } else {
                callBack.onSuccess(result)
            }
        }
    }

    fun detect(context: Context, bitmap: Bitmap, callBack: DetectCallBack) {
        runNotUi {
            val result = DetectManager.get(context.applicationContext)?.detectImageByBitmap(bitmap)
            if (result.isNullOrEmpty()) {
                callBack.onFailed()
            } else {
                callBack.onSuccess(result)
            }
        }
    }

    /**
     * 根据给定矩形的位置计算最大的放大倍数
     * @param rect 给定的矩形
     * @param screenWidth 给定图片的宽度
     * @param screenHeight 给定图片的高度
     * @return int
     */
    fun maxZoomScale(rect: Rect, screenWidth: Int, screenHeight: Int): Int {
        LogUtils.d(TAG, "predict maxZoomScale by rect")
        return ScalerManager.predictScaledByRect(rect, screenWidth, screenHeight)
    }

    /**
     * 根据给定矩形的位置计算最大的放大倍数
     * @param data 检测结果
     * @param screenWidth 给定图片的宽度
     * @param screenHeight 给定图片的高度
     * @return int
     */
    fun maxZoomScale(data: DetectData, screenWidth: Int, screenHeight: Int): Int {
        LogUtils.d(TAG, "predict maxZoomScale by one")
        return ScalerManager.predictScaledByRect(data.rect, screenWidth, screenHeight)
    }

    /**
     * 根据给定矩形列表的位置计算最大的放大倍数
     * @param list 检测结果的列表
     * @param screenWidth 给定图片的宽度
     * @param screenHeight 给定图片的高度
     * @return int
     */
    fun maxZoomScale(list: ArrayList<DetectData>, screenWidth: Int, screenHeight: Int): Int {
        LogUtils.d(TAG, "predict maxZoomScale by list")
        var maxScaler = 0
        list.forEach {
            val scaler = ScalerManager.predictScaledByRect(it.rect, screenWidth, screenHeight)
            if (maxScaler == 0 || scaler < maxScaler) {
                maxScaler = scaler
            }
        }

        LogUtils.d(TAG, "maxZoomScale :" + maxScaler)
        return maxScaler
    }

    fun clear() {
        DetectManager.clear()
    }
}
