/*
 * Post-processes a delimited NLP result string and stores it on a FramePackage. createNlpResult
 * splits off a leading integer code, optionally runs the JSON payload through one of four filter
 * modes, and writes {"code", "data"} back to the frame. The schedule filters drop entries through
 * the time checks in filter and through a sensitive-text check. That check lazily builds a
 * TextFilterEngine from the contexts given to setContext and exchanges data with it through the
 * same frame held in framePackage. setContext must run before the first sensitive check, because
 * the engine is built with whatever contexts are stored at that moment.
 */
package com.oplus.aiunit.plugin.nlp.core

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.plugin.base.util.PluginLog
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

class NlpParser {
    /**
     * Stored by setContext, handed to the TextFilterEngine when it is first created, and cleared
     * by release.
     */
    private var hostContext: Context? = null
    private var pluginContext: Context? = null

    /**
     * Created on first use in sensitiveWordFilter, so no native model is loaded for modes that
     * never check titles.
     */
    private var textFilterEngine: TextFilterEngine? = null

    /**
     * The frame of the current createNlpResult call; sensitiveWordFilter reuses it to pass text to
     * the engine and read its result back.
     */
    private var framePackage: FramePackage? = null

    companion object {
        private const val TAG = "NlpParser"
        private val filterList =
            arrayListOf(
                "今日", "明日", "每日", "明儿", "半夜", "凌晨", "早晨", "上午", "中午", "下午",
                "傍晚", "晚上", "深夜", "黄昏", "正午", "本月", "下月", "今年", "明年", "上年",
                "每天", "每周", "每月", "昨天", "今天", "明天", "后天", "下周", "明年", "后年",
                "大半夜", "早上", "当地时间", "当时",
            )
        private val sensitiveWordsList = arrayListOf("杀", "炮", "枪", "死", "亡", "色情", "做爱", "打飞机")
        /**
         * Any timex containing one of these substrings is rejected in filter's last step, so a
         * timex containing "P1D" is dropped even when it has a date and a clock time.
         */
        private val timexFilterList = arrayListOf("XX-XX", "every", "P1D", "Set")
        /**
         * Finds a match when the value, from its start and with no whitespace in between, reaches
         * the literal "天后"; a match rejects the time in filter.
         */
        private val daysAfterPattern: Pattern = Pattern.compile("^[0-9|\\S]*天后")
    }

    @Suppress("NestedBlockDepth")
    /**
     * Keeps only entities whose time passes [filter]; entities without exact_time are dropped.
     */
    private fun entitiesFilter(resultObject: JSONObject) {
        // A missing entities array is treated as empty, so the key is still written back at the
        // end, possibly as an empty array.
        val entities = resultObject.optJSONArray("entities") ?: JSONArray()
        val filterResult = JSONArray()
        for (index in 0 until entities.length()) {
            // A non-object element throws ClassCastException, and a date or exact_time without
            // string value and timex throws JSONException; filterResult does not catch either, so
            // both reach the caller of createNlpResult.
            val entityObject: JSONObject = entities.get(index) as JSONObject
            var isFilterOut = false
            // With both parts present, values and timex strings are concatenated date first, and
            // the combined timex is what must pass the "|T" and clock checks in filter.
            if (entityObject.has("date") && entityObject.has("exact_time")) {
                val value = entityObject.getJSONObject("date").getString("value") +
                    entityObject.getJSONObject("exact_time").getString("value")
                val timex = entityObject.getJSONObject("date").getString("timex") +
                    entityObject.getJSONObject("exact_time").getString("timex")
                isFilterOut = filter(timex, value)
            } else if (entityObject.has("exact_time")) {
                val value = entityObject.getJSONObject("exact_time").getString("value")
                val timex = entityObject.getJSONObject("exact_time").getString("timex")
                isFilterOut = filter(timex, value)
            } else {
                // A date-only entity, or one with neither part, is always dropped.
                isFilterOut = true
            }
            if (!isFilterOut) {
                filterResult.put(entityObject)
            }
        }
        resultObject.put("entities", filterResult)
    }

    /**
     * @return true filter out, otherwise false
     */
    private fun filter(timex: String, value: String): Boolean {
        // timex check
        var isFilterOut =
            if (timex.count { it == '-' } >= 2 && timex.contains("|T")) {
                // The time is kept past this check only if the timex has at least two hyphens and
                // contains "|T", plus either a colon or at least three 'T's. For example, two
                // hyphens, "|T" and a colon give false here, while a timex lacking "|T" is
                // rejected at once.
                !(
                    timex.contains(":") ||
                        timex.count { it == 'T' } >= 3
                    )
            } else {
                true
            }
        if (!isFilterOut) {
            // value check, its result is not applied
            // 定时: 4点, 定时: 明天8点
            filterList.any { value.contains(it) || it.contains(value) }
        }
        // Each later check runs only while the time is still kept, so the first rule that rejects
        // decides the result.
        if (!isFilterOut) {
            isFilterOut = daysAfterPattern.matcher(value).find()
        }
        if (!isFilterOut) {
            // time format check
            isFilterOut = timexFilterList.firstOrNull { timex.contains(it) } != null
        }
        return isFilterOut
    }

    /**
     * Applies the filter chosen by mode: 1 schedules, 2 entities, 3 both in that order, 4 the
     * title-only schedule filter. Any other mode returns the payload re-serialized without
     * filtering. Unparseable input yields "{}".
     */
    private fun filterResult(resultStr: String, mode: Int): String {
        val resultObject: JSONObject
        try {
            resultObject = JSONObject(resultStr)
        } catch (e: Exception) {
            return "{}"
        }
        when (mode) {
            1 -> {
                scheduleFilter(resultObject)
            }
            2 -> {
                entitiesFilter(resultObject)
            }
            3 -> {
                scheduleFilter(resultObject)
                entitiesFilter(resultObject)
            }
            4 -> {
                scheduleFilterForOcrNer(resultObject)
            }
        }
        return resultObject.toString()
    }

    /**
     * Keeps schedules that have a non-empty title and a start_time, and pass the time
     * and sensitive word checks.
     */
    @Suppress("ComplexMethod", "CyclomaticComplexMethod")
    private fun scheduleFilter(resultObject: JSONObject) {
        var isFilterOut: Boolean
        val filterResultSchedule = JSONArray()
        // Each schedule entry is itself an array of objects read by name, value and timex; entries
        // that are not arrays are skipped, and the rebuilt array replaces schedule even when the
        // key was absent.
        val schedule = resultObject.optJSONArray("schedule")
        schedule?.let {
            for (index in 0 until schedule.length()) {
                isFilterOut = false
                val subSchedule = schedule.optJSONArray(index)
                subSchedule?.let {
                    var hasMessage = false
                    var hasStartTime = false
                    for (idx in 0 until subSchedule.length()) {
                        var subObj = subSchedule.getJSONObject(idx)
                        if (subObj.optString("name") == "start_time") {
                            val value = subObj.getString("value")
                            val timex = subObj.getString("timex")
                            // A start_time that fails filter ends the scan of this entry at once,
                            // so later title objects in the entry are never read or sent to the
                            // engine.
                            if (filter(timex, value)) {
                                isFilterOut = true
                                hasStartTime = true
                                break
                            }
                            if (timex.count { it == '-' } < 2) {
                                isFilterOut = true
                                hasStartTime = true
                                break
                            }
                            hasStartTime = true
                        }
                        if (subObj.optString("name") == "title") {
                            val value = subObj.optString("value")
                            if (value.isNotEmpty()) {
                                // Skipped once the entry is already rejected; a title that comes
                                // before start_time in the entry is checked regardless.
                                if (!isFilterOut) {
                                    isFilterOut = sensitiveWordFilter(value)
                                }
                                hasMessage = true
                            }
                        }
                    }
                    // An entry is kept only with a non-empty title, a start_time that passed both
                    // checks, and no sensitive hit; a valid start_time with an empty title is
                    // still dropped.
                    if (hasMessage && !isFilterOut && hasStartTime) {
                        filterResultSchedule.put(subSchedule)
                    }
                }
            }
        }
        resultObject.put("schedule", filterResultSchedule)
    }

    /**
     * Gives the same output shape as scheduleFilter but does no time checks: the first non-empty
     * title decides, and entries without one are dropped.
     */
    private fun scheduleFilterForOcrNer(resultObject: JSONObject) {
        var isFilterOut: Boolean
        val filterResultSchedule = JSONArray()
        val schedule = resultObject.optJSONArray("schedule")
        schedule?.let {
            for (index in 0 until schedule.length()) {
                isFilterOut = false
                val subSchedule = schedule.optJSONArray(index)
                subSchedule?.let {
                    var hasMessage = false
                    for (idx in 0 until subSchedule.length()) {
                        var subObj = subSchedule.getJSONObject(idx)
                        if (subObj.optString("name") == "title") {
                            val value = subObj.optString("value")
                            if (value.isNotEmpty()) {
                                isFilterOut = sensitiveWordFilter(value)
                                hasMessage = true
                                break
                            }
                        }
                    }
                    if (hasMessage && !isFilterOut) {
                        filterResultSchedule.put(subSchedule)
                    }
                }
            }
        }
        resultObject.put("schedule", filterResultSchedule)
    }

    /**
     * Hands value to the engine through framePackage and reads back package::json_result, which is
     * expected to hold a JSON object whose filterResult string contains "<|BANNED|>" on a hit. A
     * null frame, an engine failure or an unparseable result counts as not banned, because the
     * exception is only logged.
     */
    private fun sensitiveWordFilter(value: String): Boolean {
        if (textFilterEngine == null) {
            textFilterEngine = TextFilterEngine().also { it.init(hostContext, pluginContext) }
        }
        // This overwrites the frame's text param and, through the engine, its json_result param.
        val fp = framePackage
        fp?.setParam(TextFilterEngine.PARAM_KEY_NLP_TEXT_FILTER, value)
        textFilterEngine?.process(fp)
        val filterRes = fp?.getParamStr("package::json_result") ?: ""
        var isFilterOut = false
        try {
            isFilterOut = JSONObject(filterRes).getString("filterResult").contains("<|BANNED|>")
        } catch (e: Exception) {
            PluginLog.e(TAG, "process parse filter result error: ${e.message}")
        }
        PluginLog.d(TAG, "sensitiveWordFilter banned: $isFilterOut")
        return isFilterOut
    }

    fun createNlpResult(
        result: String,
        frame: FramePackage?,
        mode: Int,
    ): Int {
        framePackage = frame
        val ret = result.split("|/*-{}|")
        val data = result.substring(result.indexOf("|/*-{}|") + 7)
        val resultDataStr = if (mode != -1) filterResult(data, mode) else data

        val resultObj = JSONObject()
        resultObj.put("code", ret[0].toInt())
        resultObj.put("data", resultDataStr)
        val resultJsonStr = resultObj.toString()
        // Written last so it replaces any json_result the sensitive checks left on the same frame.
        frame?.setParam("package::json_result", resultJsonStr)
        return ErrorCode.kErrorNone.value()
    }

    /**
     * Returns the toString of the param stored under key, or "" when the frame, its param map or
     * the entry is null.
     */
    fun createParamText(
        fp: FramePackage?,
        key: String,
    ): String {
        val paramMap = fp?.paramPackage?.paramMap
        if (paramMap != null && paramMap[key] != null) {
            return paramMap[key].toString()
        }
        return ""
    }

    /**
     * Releases the native model and drops the contexts. A later sensitive check then creates a new
     * engine with null contexts unless setContext runs first, and such an engine never loads its
     * model.
     */
    fun release() {
        textFilterEngine?.release()
        pluginContext = null
        hostContext = null
        textFilterEngine = null
    }

    fun setContext(
        context: Context?,
        plugContext: Context?,
    ) {
        hostContext = context
        pluginContext = plugContext
    }
}
