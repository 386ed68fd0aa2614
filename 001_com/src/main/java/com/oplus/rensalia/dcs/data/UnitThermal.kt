/*
 * Holds one record of maximum and average battery, front, frame and back temperatures plus
 * session, unit and mode details, and objectToMap flattens it into a string map for the
 * unit_performance/unit_thermal category given to BaseData. Mutable fields with placeholder
 * defaults let a caller fill them in before mapping.
 */
package com.oplus.rensalia.dcs.data

data class UnitThermal(
    var date: String = "unknown",
    var callPackageName: String = "unknown",
    var start: Long = 0L,
    var end: Long = 0L,
    var session: String = "unknown",
    var callCnt: Int = 0,
    var unitId: Long = 0,
    var unitVersion: String = "unknown",
    var unitType: Int = 1,
    var version: Int = 0,
    var screenMode: Int = 1,
    var powerMode: Int = 0,

    var maxTempBat: Float = 0.0f,
    var avgTempBat: Float = 0.0f,

    var maxTempFront: Float = 0.0f,
    var avgTempFront: Float = 0.0f,

    var maxTempFrame: Float = 0.0f,
    var avgTempFrame: Float = 0.0f,

    var maxTempBack: Float = 0.0f,
    var avgTempBack: Float = 0.0f
) : BaseData("unit_performance", "unit_thermal") {

    companion object {
        private const val TAG = "UnitThermal"
    }

    /**
     * Each call builds a new map of string values.
     */
    override fun objectToMap(): MutableMap<String, String> {
        val mutableMap = HashMap<String, String>()
        mutableMap["date"] = date
        mutableMap["start_ts"] = start.toString()
        mutableMap["end_ts"] = end.toString()
        // The ai_unit key carries appVersion, inherited from BaseData, not unitVersion.
        mutableMap["ai_unit"] = appVersion.toString()
        mutableMap["session_id"] = session
        mutableMap["unit_id"] = unitId.toString()
        mutableMap["unit_ver"] = unitVersion
        mutableMap["unit_type"] = unitType.toString()
        mutableMap["screen_mode"] = screenMode.toString()
        mutableMap["power_mode"] = powerMode.toString()

        mutableMap["max_temp_bat"] = maxTempBat.toString()
        mutableMap["max_temp_back"] = maxTempBack.toString()
        mutableMap["max_temp_frame"] = maxTempFrame.toString()
        mutableMap["max_temp_front"] = maxTempFront.toString()

        mutableMap["version"] = version.toString()

        // Averages are rounded to three decimals in the default locale, so 36.45678f becomes
        // "36.457", while the maxima above use Float.toString, so 41.5f stays "41.5".
        mutableMap["avg_temp_back"] = String.format("%.3f", avgTempBack)
        mutableMap["avg_temp_bat"] = String.format("%.3f", avgTempBat)
        mutableMap["avg_temp_frame"] = String.format("%.3f", avgTempFrame)
        mutableMap["avg_temp_front"] = String.format("%.3f", avgTempFront)

        return mutableMap
    }
}
