/*
 * Runs a two-stage code scan: a detector finds regions in a bitmap or a raw byte frame, then a
 * decoder reads those regions, and both results go into the caller's ScanResult. Every run first
 * calls init, which copies two model files from assets into the app's files directory and loads
 * them into the shared Detector and Decoder singletons. An atomic flag records a successful init
 * so later calls skip setup. Each run then blocks its calling thread on a one-count latch, which
 * whichever callback ends the chain releases, for at most AWAIT_TIME_MAX seconds.
 */
package com.oplus.aiunit.plugin.scan.engine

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
import com.oplus.scanengine.common.data.QBarScanResult
import com.oplus.scanengine.decoder.DecodeCallBack
import com.oplus.scanengine.decoder.Decoder
import com.oplus.scanengine.detector.DetectCallBack
import com.oplus.scanengine.detector.Detector
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * desc : 使用二合一引擎
 */
class MergeEngine(private val context: Context) : IEngine {
    override fun getContext(): Context = context

    /**
     * Set only from the result of detector.initModel. Once it is true, init returns at once and no
     * longer reads framePackage, so the tracking flag from the first successful init stays in
     * force.
     */
    private val isInit = AtomicBoolean(false)
    /**
     * Fetched lazily, so the singletons are obtained on first use rather than when the engine is
     * constructed.
     */
    private val detector by lazy { Detector.instance }
    private val decoder by lazy { Decoder.instance }


    /**
     * Any throw during copying or model loading is caught and leaves the flag false, so the next
     * run tries the whole setup again.
     */
    override fun init(framePackage: FramePackage): Boolean {
        if (isInit.get()) {
            return true
        }
        // 检测模型
        val detectModelDir = context.filesDir.toString() + File.separator + "model"
        val detectModelPath = "$detectModelDir${File.separator}Codet_Fastest_20230101.tflite"
        // 解码模型
        val decodeModelPath = "$detectModelDir${File.separator}CodeEdgeDetect_0324_BCHW.tflite"
        try {
            // The copy results are only logged; init goes on to load the models even if a copy
            // reports false.
            val isCopyDetectModel =
                FileUtil.copyAssets(context, "Codet_Fastest_20230101.tflite", detectModelPath, false)
            val isCopyDecodeModel =
                FileUtil.copyAssets(context, "CodeEdgeDetect_0324_BCHW.tflite", decodeModelPath, false)
            decoder.initModel(decodeModelPath)
            decoder.initForOcrScanner(true, true)
            val strTrack = framePackage.getParamStr("custom::enable_track")
            // Any value other than "true", ignoring case, turns tracking off.
            val enTrack = strTrack.toBoolean()
            detector.initTrack(enTrack)
            // Only the detector's result decides the flag; the decoder calls return nothing
            // checked here, but a throw from them skips this line.
            isInit.set(detector.initModel(context, detectModelPath))
            PluginLog.dMask(
                TAG,
                "init copy: ${isCopyDetectModel && isCopyDecodeModel}, isInit: $isInit, path: [$detectModelPath, $decodeModelPath]"
            )
        } catch (e: Throwable) {
            PluginLog.e(TAG, "init failed. ${e.message}")
            isInit.set(false)
        }
        return isInit.get()
    }

    /**
     * Returns kErrorNotInit if setup fails, kErrorProcessFail if detection or waiting throws, and
     * kErrorNone otherwise.
     */
    override fun runByBitmap(bitmap: Bitmap, framePackage: FramePackage, result: ScanResult): Int {
        return if (init(framePackage)) {
            try {
                // Each run path counts down once: on detect failure, on decode failure, or on a
                // decode result.
                val countDownLatch = CountDownLatch(1)
                detector.detect(context, bitmap, object : DetectCallBack {
                    override fun onFailed() {
                        PluginLog.w(TAG, "runByBitmap detect onFailed.")
                        countDownLatch.countDown()
                    }

                    override fun onSuccess(detResults: ArrayList<DetectData>) {
                        PluginLog.d(TAG, "runByBitmap detect onSuccess $detResults.")
                        // Detections are stored before decoding starts, so a failed decode still
                        // leaves them in result.
                        result.setDetectResult(detResults)
                        decoder.decode(context, detResults, object : DecodeCallBack {
                            override fun onFailed() {
                                PluginLog.w(TAG, "runByBitmap decode onFailed.")
                                countDownLatch.countDown()
                            }

                            override fun onResult(decResults: ArrayList<QBarScanResult>) {
                                PluginLog.d(TAG, "runByBitmap decode onSuccess $decResults.")
                                result.setDecodeResult(decResults)
                                countDownLatch.countDown()
                            }

                        })
                    }
                })
                // The wait ends on countdown or after the time limit. Its boolean return is not
                // read, so both outcomes reach the kErrorNone line below.
                countDownLatch.await(AWAIT_TIME_MAX, TimeUnit.SECONDS)
                ErrorCode.kErrorNone.value()
            } catch (e: Throwable) {
                PluginLog.e(TAG, "runByBitmap err. ${e.message}")
                ErrorCode.kErrorProcessFail.value()
            }
        } else {
            PluginLog.w(TAG, "runByBitmap not init!")
            ErrorCode.kErrorNotInit.value()
        }
    }

    override fun runByByte(bytes: ByteArray, offset: Int, length: Int, framePackage: FramePackage, result: ScanResult): Int {
        return if (init(framePackage)) {
            try {
                val countDownLatch = CountDownLatch(1)
                // These frame parameters are read on every call, unlike the tracking flag, which
                // only the init that first succeeds reads.
                val screenWidth = framePackage.getParamInt("custom::screen_width")
                val screenHeight = framePackage.getParamInt("custom::screen_height")
                val forceDetectStr = framePackage.getParamStr("custom::force_detect")
                val forceDetect = forceDetectStr.toBoolean()
                val pointX = framePackage.getParamInt("custom::point_x")
                val pointY = framePackage.getParamInt("custom::point_y")
                // Same detect-then-decode chain as runByBitmap; here the detector also gets the
                // screen size, a point built from point_x and point_y, and the force flag.
                detector.detect(context, bytes, screenWidth, screenHeight, Point(pointX, pointY), forceDetect, object : DetectCallBack {
                    override fun onFailed() {
                        PluginLog.w(TAG, "runByByte detect onFailed.")
                        countDownLatch.countDown()
                    }

                    override fun onSuccess(detResults: ArrayList<DetectData>) {
                        PluginLog.d(TAG, "runByByte detect onSuccess $detResults.")
                        result.setDetectResult(detResults)
                        decoder.decode(context, detResults, object : DecodeCallBack {
                            override fun onFailed() {
                                PluginLog.w(TAG, "runByByte decode onFailed.")
                                countDownLatch.countDown()
                            }

                            override fun onResult(decResults: ArrayList<QBarScanResult>) {
                                PluginLog.d(TAG, "runByByte decode onSuccess $decResults.")
                                result.setDecodeResult(decResults)
                                countDownLatch.countDown()
                            }

                        })
                    }
                })
                countDownLatch.await(AWAIT_TIME_MAX, TimeUnit.SECONDS)
                ErrorCode.kErrorNone.value()
            } catch (e: Throwable) {
                PluginLog.e(TAG, "runByByte err. ${e.message}")
                ErrorCode.kErrorProcessFail.value()
            }
        } else {
            PluginLog.w(TAG, "runByByte not init!")
            ErrorCode.kErrorNotInit.value()
        }
    }

    /**
     * Forwards to the detector singleton, which is fetched here if no earlier call has done so,
     * whether or not init has succeeded.
     */
    fun clearTrack() {
        PluginLog.d(TAG, "clearTrack")
        detector.clear()
    }

    companion object {
        private const val TAG = "MergeEngine"
        /**
         * Upper bound in seconds on how long a run waits for its callbacks.
         */
        private const val AWAIT_TIME_MAX = 10L
    }
}
