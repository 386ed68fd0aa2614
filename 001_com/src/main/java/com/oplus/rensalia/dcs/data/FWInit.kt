/*
 * Event record for a framework initialisation, filed under group unit_performance and event
 * fw_init, whose fields are flattened into string map entries.
 */
package com.oplus.rensalia.dcs.data

data class FWInit(
    var sdkVersion: String = "unknown",
    var callPkg: String = "unknown",
    var eventTime: Long = 0L,
    var costTime: Long = 0L,
    var code: Int = 0
) :
    BaseData("unit_performance", "fw_init") {

    companion object {
        private const val TAG = "FWInit"
    }

    /**
     * Only a negative costTime is rejected, so the default of 0 passes.
     */
    override fun isLegal(): Boolean {
        return costTime >= 0
    }

    override fun objectToMap(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            this["sdk_ver"] = sdkVersion
            // core_ver comes from the app version set in the base class, not from this record's
            // constructor.
            this["core_ver"] = appVersion.toString()
            this["dt"] = eventTime.toString()
            this["ver"] = dcsVersion.toString()
            this["call_pkg"] = callPkg
            this["dur"] = costTime.toString()
            this["code"] = code.toString()
        }
    }
}
