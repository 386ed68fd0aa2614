/*
 * Records one config_code operation: eventTime is taken at construction, calTotalTime stores the
 * milliseconds elapsed since then, and objectToMap emits string values for the upd/upd_file
 * category.
 */
package com.oplus.rensalia.dcs.data

data class UpdFile(
    val configCode: String,
    var errorMsg: String = "",
    var errorCode: Int = 0,
    var totalTime: Long = 0,
    val breakUp: Boolean = false,
) : BaseData("upd", "upd_file") {
    private val eventTime = System.currentTimeMillis()

    fun calTotalTime() {
        totalTime = System.currentTimeMillis() - eventTime
    }

    /**
     * False while the duration is zero, for example when calTotalTime is never called and no
     * totalTime was passed.
     */
    override fun isLegal(): Boolean {
        return totalTime > 0 && configCode.isNotEmpty()
    }

    override fun objectToMap(): MutableMap<String, String> {
        val map = HashMap<String, String>()

        map["core_ver"] = appVersion.toString()
        map["dt"] = eventTime.toString()
        map["ver"] = dcsVersion.toString()
        map["config_code"] = configCode
        // An empty message is sent as the text "null".
        map["err_msg"] = errorMsg.ifEmpty { "null" }
        map["code"] = errorCode.toString()
        map["break"] = if (breakUp) 1.toString() else 0.toString()
        map["dur"] = totalTime.toString()

        return map
    }
}
