/*
 * Moves data between frames and the native layer. createParamText reads the input text from the
 * frame's parameter map and returns an empty string when the frame, map or key is missing.
 * createNlpResult splits the native output at a fixed separator into a numeric code and a data
 * string, and stores both as JSON in the frame under package::json_result.
 */
package com.oplus.aiunit.plugin.nlpCws.core

import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import org.json.JSONObject

class NlpCwsParser {
    private var framePackage: FramePackage? = null

    fun createNlpResult(result: String, frame: FramePackage?): Int {
        framePackage = frame

        val results = result.split("|/*-{}|")
        val code = results[0].toInt()
        val data = result.substring(result.indexOf("|/*-{}|") + 7)
        val jsonObject = JSONObject()
        jsonObject.put("code", code)
        jsonObject.put("data", data)
        if (frame != null) frame.setParam("package::json_result", jsonObject.toString())
        // The status returned here is kErrorNone however the parse goes; the native code reaches
        // the caller only inside the JSON.
        val retCode = ErrorCode.kErrorNone.value()

        return retCode
    }

    fun createParamText(framePackage: FramePackage?, key: String): String {
        var ret: String = ""
        val paramMap = framePackage?.getParamPackage()?.getParamMap()
        if (paramMap != null && paramMap[key] != null) {
            ret = paramMap[key].toString()
        }
        return ret
    }

    companion object {
        private const val TAG = "NlpParser"
    }
}
