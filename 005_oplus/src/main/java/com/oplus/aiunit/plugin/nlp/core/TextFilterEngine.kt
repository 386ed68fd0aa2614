/*
 * Wraps a native text filter whose data file is copied from the plugin's assets into its files
 * directory on first use. init stores the contexts and tries to load the model, and process
 * retries the load for as long as it has not succeeded. process then reads the text from the frame
 * param PARAM_KEY_NLP_TEXT_FILTER, runs the native filter and writes {"filterResult": raw output}
 * back as the frame's JSON result. The inited flag, together with this object's monitor, keeps
 * process and release from making native calls at the same time.
 */
package com.oplus.aiunit.plugin.nlp.core

import android.content.Context
import android.util.Log
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.rensalia.plugin.nlp.jni.TextFilterJNI
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class TextFilterEngine {
    companion object {
        private const val TAG = "TextFilterEngine"
        const val PARAM_KEY_NLP_TEXT_FILTER = "custom::text_filter_parsed_text"

        private const val DATA_NAME = "trie_241218.data"
    }

    private var hostContext: Context? = null
    private var pluginContext: Context? = null

    /**
     * True only after the native init has reported success; release resets it so that the next
     * process call reloads the model.
     */
    private val inited = AtomicBoolean(false)

    fun init(
        context: Context?,
        plugContext: Context?,
    ) {
        hostContext = context
        pluginContext = plugContext
        PluginLog.d(TAG, "init")
        pluginContext?.let { initModel(it) }
    }

    private fun checkFilesExists(filePath: String): Boolean {
        val file = File(filePath)
        return file.exists() && file.isFile
    }

    /**
     * Streams the asset in 1 KB chunks until read returns -1. On IOException the partly written
     * file is deleted, so the next initModel copies it again instead of loading an incomplete
     * file.
     */
    private fun copyAssert2Data(
        context: Context,
        assetName: String,
    ) {
        val assets = context.assets
        try {
            assets.open(assetName).use { stream ->
                val targetFile = File(context.filesDir, assetName)
                FileOutputStream(targetFile).use { out ->
                    val buffer = ByteArray(1024)
                    var length = 0
                    while (stream.read(buffer).also { length = it } > 0) {
                        out.write(buffer, 0, length)
                    }
                }
            }
        } catch (e: IOException) {
            PluginLog.w(TAG, "copyAssert2Data failed. ${e.message}")
            File(context.filesDir, assetName).delete()
        }
    }

    @Synchronized
    private fun initModel(context: Context): Boolean {
        if (!inited.get()) {
            // Only the file's existence is checked, so a file copied earlier is reused as is.
            val dataPath = context.filesDir.toString() + "/$DATA_NAME"
            if (!checkFilesExists(dataPath)) {
                copyAssert2Data(context, DATA_NAME)
            }
            val initSucc = TextFilterJNI.init(dataPath)
            Log.d(TAG, "init model = $initSucc")
            // A failed native init leaves the flag false, so every later process call retries the
            // whole load.
            inited.set(initSucc)
        }
        return inited.get()
    }

    fun process(fp: FramePackage?): Int {
        if (!inited.get()) {
            pluginContext?.let { initModel(it) }
        }
        if (inited.get()) {
            val parsedText = createParamText(fp, PARAM_KEY_NLP_TEXT_FILTER)
            PluginLog.d(TAG, "process start, parsedText: ${parsedText.length}")
            var filterRes = ""
            try {
                // The flag is checked again under the same monitor that release holds. A release
                // between the first check and this block therefore yields kErrorNotInit rather
                // than a call into a released model.
                filterRes = synchronized(this) {
                    if (!inited.get()) return ErrorCode.kErrorNotInit.value()
                    TextFilterJNI.process(parsedText)
                }
                PluginLog.d(TAG, "process result: ${filterRes.length}")
                createResult(filterRes, fp)
                return ErrorCode.kErrorNone.value()
            } catch (e: Exception) {
                PluginLog.e(TAG, "process error: ${e.message}")
                // Any exception from the native call or from writing the result is reported as
                // kErrorProcessFail.
                return ErrorCode.kErrorProcessFail.value()
            }
        } else {
            PluginLog.e(TAG, "process not init!")
        }
        return ErrorCode.kErrorNotInit.value()
    }

    private fun createParamText(
        fp: FramePackage?,
        key: String,
    ): String {
        val paramMap = fp?.paramPackage?.paramMap
        // A missing entry yields "", which is still passed to the native filter.
        if (paramMap != null) {
            if (paramMap[key] != null) {
                return paramMap[key].toString()
            }
        }
        return ""
    }

    private fun createResult(
        result: String,
        fp: FramePackage?,
    ): Int {
        val resultObj = JSONObject()
        // The native output is stored as a plain string, not parsed, so callers search it for
        // markers.
        resultObj.put("filterResult", result)
        fp?.setJsonResultParam(resultObj.toString())
        return ErrorCode.kErrorNone.value()
    }

    @Synchronized
    fun release() {
        try {
            PluginLog.w(TAG, "release start")
            TextFilterJNI.releaseModel()
        } catch (e: Exception) {
            PluginLog.w(TAG, "release failed. ${e.message}")
        }
        // Set even when releaseModel throws, so the next process call reloads the model as long as
        // pluginContext is still set.
        inited.set(false)
    }
}
