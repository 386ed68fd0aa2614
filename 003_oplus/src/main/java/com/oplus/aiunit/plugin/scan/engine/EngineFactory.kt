/*
 * Routes each frame package to one of three scan engines picked by the "custom::scan_run_type"
 * parameter: detect, decode or merge. Each engine is created and initialised with the first frame
 * package that asks for its type, then reused. Every run finishes by handing the engine's
 * ScanResult to ScanParser, which writes the JSON result back onto the same frame package. release
 * drops all engines, so later calls create new ones.
 */
package com.oplus.aiunit.plugin.scan.engine

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.plugin.base.core.BitmapData
import com.oplus.aiunit.plugin.base.core.RecognizeParser
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.aiunit.plugin.scan.ScanParser
import com.oplus.rensalia.plugin.scan.ScanResult
import com.oplus.rensalia.plugin.scan.engine.IEngine
import com.oplus.aiunit.plugin.scan.engine.decode.DecodeEngine
import com.oplus.aiunit.plugin.scan.engine.detect.DetectEngine

class EngineFactory(private val context: Context) {
    companion object {
        private const val TAG = "EngineFactory"
        private const val TYPE_DETECT = 1
        private const val TYPE_DECODE = 2
        private const val TYPE_MERGE = 0
        private const val RUN_TYPE_CLEAR_TRACK = 3
        private const val PARAM_KEY_SCAN_RUN_TYPE = "custom::scan_run_type"
    }

    /**
     * Null until the first call of its run type, and set back to null by release.
     */
    @Volatile
    private var detector: DetectEngine? = null

    @Volatile
    private var decoder: DecodeEngine? = null

    @Volatile
    private var merger: MergeEngine? = null

    private val parser = ScanParser()

    private fun process(data: BitmapData, fp: FramePackage): Int {
        var ret: Int
        // Type 3 only resets tracking on the detector and merger, and returns 0 before any engine
        // runs or any result is written.
        val engineType = fp.getParamInt(PARAM_KEY_SCAN_RUN_TYPE)
        if (engineType == RUN_TYPE_CLEAR_TRACK) {
            PluginLog.d(TAG, "process clearTrack type = $engineType")
            detector?.clearTrack()
            merger?.clearTrack()
            return 0
        }
        val result = ScanResult()
        // Engines are created lazily on first use of each run type.
        val engine: IEngine = when (engineType) {
            TYPE_DETECT -> {
                detector ?: DetectEngine(context).also { engine ->
                    engine.init(fp)
                    detector = engine
                }
            }

            TYPE_DECODE -> {
                decoder ?: DecodeEngine(context).also { engine ->
                    engine.init(fp)
                    decoder = engine
                }
            }

            else -> {
                merger ?: MergeEngine(context).also { engine ->
                    engine.init(fp)
                    merger = engine
                }
            }
        }
        // A bitmap is used in preference to raw bytes, and the byte path also needs the width and
        // height.
        ret = if (data.bitmap != null) {
            engine.runByBitmap(data.bitmap!!, fp, result)
        } else if (data.byteData != null) {
            engine.runByByte(data.byteData!!, data.width, data.height, fp, result)
        } else {
            ErrorCode.kErrorInvalidParam.value()
        }

        // Runs even when ret is an error code, so the caller still gets JSON built from whatever
        // the result holds.
        parser.createResult(result, fp)
        PluginLog.d(
            TAG,
            "process engine: " + engineType + ", resultCode: " + ret + ", results: " + result
        )
        return ret
    }

    fun process(fp: FramePackage?): Int {
        val data = (parser as RecognizeParser).acquireData(fp)
        // Rejects a frame with neither a bitmap nor byte data before any engine is created.
        if (data == null || (data.bitmap == null && data.byteData == null)) {
            PluginLog.w(TAG, "process return for bitmap data is null")
            return ErrorCode.kErrorInvalidParam.value()
        }
        return process(data, fp!!)
    }

    /**
     * After this, the next process call creates and initialises fresh engines.
     */
    fun release() {
        detector?.release()
        detector = null
        decoder?.release()
        decoder = null
        merger?.release()
        merger = null
    }


}
