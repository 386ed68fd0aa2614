/*
 * Holds one record of a unit's processing details, and objectToMap flattens it, together with
 * values inherited from BaseData, into a string map under short keys.
 */
package com.oplus.rensalia.dcs.data

data class UnitProcHigh(
    var sdkVersion: String = "unknown",
    var callPackageName: String = "unknown",
    var unitId: Long = 0L,
    var unitVersion: String = "unknown",
    var code: Int = 0
) : BaseData("unit_performance", "unit_proc_high") {

    companion object {
        private const val TAG = "UnitProcHigh"
    }

    /**
     * Builds a new HashMap on every call, so fields left unset appear as their defaults, for
     * example "unknown" or "0".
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
