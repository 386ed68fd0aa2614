/*
 * Event record for a unit load under unit_performance and unit_load, flattened into a string map.
 */
package com.oplus.rensalia.dcs.data

data class UnitLoad(
    var sdkVersion: String = "unknown",
    var callPackageName: String = "unknown",
    var unitId: Long = 0L,
    var unitVersion: String = "unknown",
    var unitType: Int = 0,    // cold load or hot load
    var code: Int = 0
) :
    BaseData("unit_performance", "unit_load") {

    companion object {
        private const val TAG = "UnitLoad"

        /**
         * Values for unitType; the default of 0 equals LOAD_COLD.
         */
        const val LOAD_COLD = 0
        const val LOAD_HOT = 1
    }

    /**
     * isLegal is not overridden here, so the base check, which always returns true, applies.
     */
    override fun objectToMap(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            this["sdk_ver"] = sdkVersion
            this["core_ver"] = appVersion.toString()
            // dt and dur come from the inherited startTime and duration rather than from
            // constructor fields, so they take those values when the map is built.
            this["dt"] = startTime.toString()
            this["ver"] = dcsVersion.toString()
            this["call_pkg"] = callPackageName
            this["unit_id"] = unitId.toString()
            this["unit_ver"] = unitVersion
            this["dur"] = duration.toString()
            this["unit_type"] = unitType.toString()
            this["code"] = code.toString()
        }
    }
}
