/*
 * Mirrors UnitProcHigh field for field but passes "unit_proc_low" to BaseData instead; objectToMap
 * writes the same keys, so both maps share one key set.
 */
package com.oplus.rensalia.dcs.data

data class UnitProcLow(
    var sdkVersion: String = "unknown",
    var callPackageName: String = "unknown",
    var unitId: Long = 0L,
    var unitVersion: String = "unknown",
    var code: Int = 0
) : BaseData(
    "unit_performance", "unit_proc_low"
) {
    companion object {
        private const val TAG = "UnitProcLow"
    }

    /**
     * appVersion, startTime, dcsVersion and duration come from BaseData and are turned into text
     * with toString, while the rest come from this class's constructor properties.
     */
    override fun objectToMap(): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["sdk_ver"] = sdkVersion
        map["core_ver"] = appVersion.toString()
        map["dt"] = startTime.toString()
        map["ver"] = dcsVersion.toString()
        map["call_pkg"] = callPackageName
        map["unit_id"] = unitId.toString()
        map["unit_ver"] = unitVersion
        map["dur_proc"] = duration.toString()
        map["code"] = code.toString()
        return map
    }

}
