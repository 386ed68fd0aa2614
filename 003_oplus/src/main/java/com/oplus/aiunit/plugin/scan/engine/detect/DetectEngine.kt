/*
 * Finds codes in a bitmap or a raw frame through a shared detector, with optional tracking. init
 * is synchronized and returns early once it has succeeded. It copies the bundled model to the
 * files directory, sets tracking from a string param and loads the model. Each run method calls
 * init first, so the first run does the setup, then starts an asynchronous detect and waits on a
 * latch for up to five seconds. clearTrack forwards to the detector's clear.
 */
package com.oplus.aiunit.plugin.scan.engine.detect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.plugin.base.util.FileUtil
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.rensalia.plugin.scan.ScanResult
import com.oplus.rensalia.plugin.scan.engine.IEngine
import com.oplus.scanengine.common.data.DetectData
import com.oplus.scanengine.detector.DetectCallBack
import com.oplus.scanengine.detector.Detector
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DetectEngine(private val context: Context) : IEngine {
    override fun getContext(): Context = context

    companion object {
        private const val TAG = "DetectEngine"
        private const val AWAIT_TIME_MAX = 5L
    }

    private val detector by lazy {
        Detector.instance
    }
    /**
     * Once true, init returns at once; after a failed attempt it stays false, so the next run
     * retries the copy and load.
     */
    private val isInit = AtomicBoolean(false)

    fun clearTrack() {
        PluginLog.d(TAG, "clearTrack")
        detector.clear()
    }

    @Synchronized
    override fun init(framePackage: FramePackage): Boolean {
        if (isInit.get()) {
            return true
        }
        val path = context.filesDir.toString() + File.separator + "model"
        try {
            val canRead = path + File.separator + "Codet_Fastest_20230101.tflite"
            val copy = FileUtil.copyAssets(
                context,
                "Codet_Fastest_20230101.tflite",
                canRead,
                false
            )
            // toBoolean gives true only for "true" in any letter case; any other text disables
            // tracking.
            val isEnableTrack = framePackage.getParamStr("custom::enable_track").toBoolean()
            detector.initTrack(isEnableTrack)
            // isInit takes the Boolean that initModel returns, so a load that reports false
            // without throwing also leaves the engine uninitialised.
            isInit.set(detector.initModel(context, canRead))
            PluginLog.dMask(TAG, "init copy: $copy, isInit: $isInit path: $canRead")
        } catch (e: Throwable) {
            PluginLog.e(TAG, "init failed. ${e.message}")
            isInit.set(false)
        }
        return isInit.get()
    }

    /**
     * Returns kErrorNotInit if setup fails and kErrorProcessFail only on a throw. Otherwise it
     * returns kErrorNone, whether the detector succeeded, failed or did not answer within the
     * wait.
     */
    override fun runByBitmap(bitmap: Bitmap, framePackage: FramePackage, result: ScanResult): Int {
        if (init(framePackage)) {
            try {
                val count = CountDownLatch(1)
                detector.detect(context, bitmap, object : DetectCallBack {
                    override fun onFailed() {
                        PluginLog.w(TAG, "runByBitmap onFailed.")
                        count.countDown()
                    }

                    override fun onSuccess(results: ArrayList<DetectData>) {
                        PluginLog.d(TAG, "runByBitmap onSuccess $results.")
                        // Writes into result directly with no expiry check, so a callback that
                        // arrives after the wait also fills it in.
                        result.setDetectResult(results)
                        count.countDown()
                    }
                })
                // Wait for the detect callback, bounded by AWAIT_TIME_MAX seconds
                count.await(AWAIT_TIME_MAX, TimeUnit.SECONDS)
                return ErrorCode.kErrorNone.value()
            } catch (e: Throwable) {
                PluginLog.e(TAG, "runByBitmap err. ${e.message}")
                return ErrorCode.kErrorProcessFail.value()
            }
        } else {
            PluginLog.w(TAG, "runByBitmap not init!")
            return ErrorCode.kErrorNotInit.value()
        }
    }

    /**
     * Detects in a raw frame. point_x and point_y are passed as a Point, for example (540, 960),
     * and force_detect is parsed the same way as enable_track.
     */
    override fun runByByte(
        bytes: ByteArray,
        offset: Int,
        length: Int,
        framePackage: FramePackage,
        result: ScanResult
    ): Int {
        if (init(framePackage)) {
            try {
                val count = CountDownLatch(1)
                val width = framePackage.getParamInt("custom::screen_width")
                val height = framePackage.getParamInt("custom::screen_height")
                val forceDetect =
                    framePackage.getParamStr("custom::force_detect").toBoolean()
                val pointX = framePackage.getParamInt("custom::point_x")
                val pointY = framePackage.getParamInt("custom::point_y")
                detector.detect(
                    context, bytes, width, height,
                    Point(pointX, pointY), forceDetect,
                    object : DetectCallBack {
                        override fun onFailed() {
                            PluginLog.w(TAG, "runByByte onFailed.")
                            count.countDown()
                        }

                        override fun onSuccess(results: ArrayList<DetectData>) {
                            result.setDetectResult(results)
                            PluginLog.d(TAG, "runByByte onSuccess $results.")
                            count.countDown()
                        }
                    }
                )
                // Wait for the detect callback, bounded by AWAIT_TIME_MAX seconds
                count.await(AWAIT_TIME_MAX, TimeUnit.SECONDS)
                // As in the bitmap path, this return value does not show whether detection
                // succeeded or timed out.
                return ErrorCode.kErrorNone.value()
            } catch (e: Throwable) {
                PluginLog.e(TAG, "runByByte err. ${e.message}")
                return ErrorCode.kErrorProcessFail.value()
            }
        } else {
            PluginLog.w(TAG, "runByByte not init!")
            return ErrorCode.kErrorNotInit.value()
        }
    }
}
