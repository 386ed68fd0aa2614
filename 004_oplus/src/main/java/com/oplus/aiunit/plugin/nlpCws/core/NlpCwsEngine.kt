/*
 * Prepares a native model from a folder under the plugin's files directory and runs frame text
 * through it. init stores the contexts and calls initModel with the plugin context. initModel asks
 * NlpCwsModelHelper whether the local copy can be reused, or recopies it from assets first.
 * executeInitModel then sets isInit from the native result. process retries initialisation while
 * isInit is false, reads the text and model type from the frame, calls the native code and passes
 * the output string to NlpCwsParser, which writes the result back into the frame. initModel,
 * process and release are synchronized on the engine.
 */
package com.oplus.aiunit.plugin.nlpCws.core

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.rensalia.plugin.nlpCws.jni.NlpCwsJNI
import java.io.File

class NlpCwsEngine {
    private var hostContext: Context? = null
    private var pluginContext: Context? = null
    @Volatile
    private var isInit: Boolean = false
    private var verifyHashSuccess: Boolean = false
    private val parser = NlpCwsParser()
    private val modelHelper = NlpCwsModelHelper()

    private fun executeInitModel(modelFolder: String) {
        try {
            val modelCfgPath = File(modelFolder, MODEL_CONFIG_NAME)
            val result = NlpCwsJNI.initModel(modelCfgPath.absolutePath)
            // Only a native return of 0 counts as success; any other value marks the folder as
            // failed, so the next initModel copies the model again. An exception leaves isInit as
            // it was.
            isInit = (result == 0)
            PluginLog.d(TAG, "executeInitModel: $result. version = ${NlpCwsJNI.getVersion()}")
            if (!isInit) {
                modelHelper.setCheckModelFailed(modelFolder)
            }
        } catch (e: Exception) {
            PluginLog.e(TAG, "executeInitModel failed. ${e.message}")
        }
    }

    @Synchronized
    private fun initModel(context: Context) {
        val modelFolder = "${context.filesDir}${File.separator}$MODEL_CACHE_FOLDER"
        // A folder that passes the version and marker check is used as it is, which skips the copy
        // and hash work.
        if (modelHelper.checkModelIsComplete(context, modelFolder)) {
            executeInitModel(modelFolder)
        } else {
            verifyHashSuccess = modelHelper.copyModel(context, modelFolder)
            if (verifyHashSuccess) {
                executeInitModel(modelFolder)
            }
        }
    }

    fun init(host: Context?, plugin: Context?) {
        hostContext = host
        pluginContext = plugin
        PluginLog.d(TAG, "init")
        pluginContext?.let {
            initModel(it)
        }
    }

    @Synchronized
    fun process(frameData: FramePackage?): Int {
        // Initialisation is retried on every call until it succeeds; without a plugin context,
        // isInit stays false and kErrorNotInit is returned.
        if (!isInit) {
            pluginContext?.also {
                initModel(it)
            }
        }
        if (!isInit) {
            PluginLog.e(TAG, "process not init!")
            return ErrorCode.kErrorNotInit.value()
        }
        var result: String? = null
        val inputText: String? = parser.createParamText(frameData, PARAM_KEY_NLP_PARSED_TEXT)
        // A missing model parameter means type 0, a numeric one such as "2" gives 2, and a
        // non-numeric one such as "abc" returns kErrorInvalidParam before the native call.
        val modelType = frameData?.getParamStr(PARAM_KEY_NLP_MODEL)?.let { it.toIntOrNull() ?: return ErrorCode.kErrorInvalidParam.value() } ?: 0
        try {
            result = NlpCwsJNI.process(inputText, modelType)
            PluginLog.d(TAG, "process success")
        } catch (e: Exception) {
            PluginLog.e(TAG, "process error: ${e.message}")
        }
        // Covers both a native exception, which leaves result null, and an empty output string.
        if (result.isNullOrEmpty()) {
            return ErrorCode.UNKNOWN.value()
        }
        return parser.createNlpResult(result, frameData)
    }

    @Synchronized
    fun release() {
        try {
            NlpCwsJNI.release()
        } catch (e: Exception) {
            PluginLog.w(TAG, "release failed. ${e.message}")
        }
        // Cleared even when the native release throws, so the next process call starts
        // initialisation again.
        isInit = false
    }

    companion object {
        private const val TAG = "NlpCwsEngine"
        const val PARAM_KEY_NLP_PARSED_TEXT = "custom::nlp_cws_parsed_text"
        const val PARAM_KEY_NLP_MODEL = "custom::nlp_cws_model"
        private const val MODEL_CACHE_FOLDER = "model"
        private const val MODEL_CONFIG_NAME = "config.json"
    }
}
