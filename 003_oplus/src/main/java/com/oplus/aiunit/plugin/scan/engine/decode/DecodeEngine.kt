/*
 * Decodes codes from a bitmap or a raw byte frame by wrapping a shared decoder and making its
 * asynchronous callback look synchronous. init copies a bundled model asset into the app's files
 * directory and loads it from there. Each run method builds a region and a code format from the
 * frame's params, starts the decode, and blocks on a latch for at most five seconds. A per-call
 * expiry flag, guarded by a lock, decides whether the callback's results still land in the
 * ScanResult, and the returned error code reports whether they did.
 */
package com.oplus.aiunit.plugin.scan.engine.decode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.plugin.base.util.FileUtil
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.rensalia.plugin.scan.ScanResult
import com.oplus.rensalia.plugin.scan.engine.IEngine
import com.oplus.scanengine.common.data.QBarScanResult
import com.oplus.scanengine.decoder.DecodeCallBack
import com.oplus.scanengine.decoder.Decoder
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DecodeEngine(private val context: Context) : IEngine {
    override fun getContext(): Context = context

    companion object {
        private const val TAG = "DecodeEngine"
        /**
         * Upper bound, in seconds, that each run method blocks for the decoder callback; a result
         * arriving later is dropped.
         */
        private const val AWAIT_TIME_MAX = 5L
        /**
         * Keys read from the FramePackage params to build the region handed to the decoder; the
         * code format below is forwarded unchanged.
         */
        private const val PARAM_KEY_RECT_LEFT = "custom::rect_left"
        private const val PARAM_KEY_RECT_TOP = "custom::rect_top"
        private const val PARAM_KEY_RECT_RIGHT = "custom::rect_right"
        private const val PARAM_KEY_RECT_BOTTOM = "custom::rect_bottom"
        private const val PARAM_KEY_CODE_FORMAT = "custom::code_format"
    }

    /**
     * lazy, so Decoder.instance runs on first use rather than at construction.
     */
    private val decoder by lazy {
        Decoder.instance
    }
    /**
     * Written only by init: true after the copy and model load finish without throwing, false
     * after any Throwable. The run methods in this class do not read it.
     */
    private val isInit = AtomicBoolean(false)

    override fun init(framePackage: FramePackage): Boolean {
        // Model directory under the app-private files dir, for example <filesDir>/model; initModel
        // is given a file path, not an asset name.
        val path = context.filesDir.toString() + File.separator + "model"
        try {
            val canRead = path + File.separator + "CodeEdgeDetect_0324_BCHW.tflite"
            // The copy result is only logged, so initModel is still attempted after a copy that
            // returns a failure value; a throw from either step goes to the catch.
            val copy = FileUtil.copyAssets(
                context,
                "CodeEdgeDetect_0324_BCHW.tflite",
                canRead,
                false
            )
            decoder.initModel(canRead)
            isInit.set(true)
            PluginLog.dMask(TAG, "init copy: $copy, isInit: $isInit, path: $canRead")
        } catch (e: Throwable) {
            // Catching Throwable rather than Exception turns Errors raised during the copy or the
            // load into a false return as well.
            PluginLog.e(TAG, "init failed. ${e.message}")
            isInit.set(false)
        }
        return isInit.get()
    }

    /**
     * Returns kErrorNone only when onResult ran before the wait ended. onFailed, a timeout or any
     * throw all give kErrorProcessFail.
     */
    override fun runByBitmap(bitmap: Bitmap, framePackage: FramePackage, result: ScanResult): Int {
        try {
            // A count of one means whichever callback comes first releases the waiting thread.
            val count = CountDownLatch(1)
            val success = AtomicBoolean(false)
            // Marks that the caller has stopped waiting; onResult checks it under the same lock,
            // so results are never written after this method returns.
            val expired = AtomicBoolean(false)
            // Example: left=100, top=200, right=500, bottom=600 give a region 400 wide and 400
            // high.
            val rect = Rect().also {
                it.left = framePackage.getParamInt(PARAM_KEY_RECT_LEFT)
                it.top = framePackage.getParamInt(PARAM_KEY_RECT_TOP)
                it.right = framePackage.getParamInt(PARAM_KEY_RECT_RIGHT)
                it.bottom = framePackage.getParamInt(PARAM_KEY_RECT_BOTTOM)
            }
            val format = framePackage.getParamInt(PARAM_KEY_CODE_FORMAT)
            decoder.decode(context, bitmap, rect, format, object : DecodeCallBack{
                override fun onFailed() {
                    PluginLog.w(TAG, "runByBitmap onFailed.")
                    count.countDown()
                }

                override fun onResult(results: ArrayList<QBarScanResult>) {
                    PluginLog.d(TAG, "runByBitmap onSuccess $results.")
                    synchronized(expired) {
                        // Writing the result and setting success happen together under the lock,
                        // so the caller sees either both or neither.
                        if (!expired.get()) {
                            result.setDecodeResult(results)
                            success.set(true)
                        }
                    }
                    // Counted down even when expired; by then await has already returned, so the
                    // extra count has no effect.
                    count.countDown()
                }
            })
            // Wait for the decode callback, bounded by AWAIT_TIME_MAX seconds
            count.await(AWAIT_TIME_MAX, TimeUnit.SECONDS)
            // Taking the lock to set expired settles the race with onResult. A callback that holds
            // the lock first finishes writing and sets success. One that arrives later sees
            // expired and writes nothing.
            synchronized(expired) { expired.set(true) }
            return if (success.get()) ErrorCode.kErrorNone.value() else ErrorCode.kErrorProcessFail.value()
        } catch (e: Throwable) {
            PluginLog.e(TAG, "runByBitmap err. ${e.message}")
            return ErrorCode.kErrorProcessFail.value()

        }
    }

    /**
     * Same flow as runByBitmap, but for a raw frame buffer whose dimensions are read from params.
     */
    override fun runByByte(
        bytes: ByteArray,
        offset: Int,
        length: Int,
        framePackage: FramePackage,
        result: ScanResult
    ): Int {
        try {
            val count = CountDownLatch(1)
            val success = AtomicBoolean(false)
            val expired = AtomicBoolean(false)
            // Width and height for reading the buffer come from the screen size params, not from
            // the array's length.
            val width = framePackage.getParamInt("custom::screen_width")
            val height = framePackage.getParamInt("custom::screen_height")
            val rect = Rect().also {
                it.left = framePackage.getParamInt(PARAM_KEY_RECT_LEFT)
                it.top = framePackage.getParamInt(PARAM_KEY_RECT_TOP)
                it.right = framePackage.getParamInt(PARAM_KEY_RECT_RIGHT)
                it.bottom = framePackage.getParamInt(PARAM_KEY_RECT_BOTTOM)
            }
            val format = framePackage.getParamInt(PARAM_KEY_CODE_FORMAT)
            decoder.decode(context, bytes, width, height, rect, format, object : DecodeCallBack{
                override fun onFailed() {
                    PluginLog.w(TAG, "runByByte onFailed.")
                    count.countDown()
                }

                override fun onResult(results: ArrayList<QBarScanResult>) {
                    PluginLog.d(TAG, "runByByte onSuccess $results.")
                    synchronized(expired) {
                        if (!expired.get()) {
                            result.setDecodeResult(results)
                            success.set(true)
                        }
                    }
                    count.countDown()
                }
            })
            // Wait for the decode callback, bounded by AWAIT_TIME_MAX seconds
            count.await(AWAIT_TIME_MAX, TimeUnit.SECONDS)
            synchronized(expired) { expired.set(true) }
            return if (success.get()) ErrorCode.kErrorNone.value() else ErrorCode.kErrorProcessFail.value()
        } catch (e: Throwable) {
            PluginLog.e(TAG, "runByByte err. ${e.message}")
            return ErrorCode.kErrorProcessFail.value()
        }
    }
}
