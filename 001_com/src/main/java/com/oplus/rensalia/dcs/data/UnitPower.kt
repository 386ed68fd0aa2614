/*
 * Holds one power-usage record for a calling package and unit, with screen and power mode, rmEg,
 * total duration and a CPU energy string, and flattens it into a string map for the
 * "unit_performance" group under event "unit_power". Defaults let a record start empty and be
 * filled through mutable properties before objectToMap runs.
 */
package com.oplus.rensalia.dcs.data

data class UnitPower(
    var date: String = "unknown",
    var callPackageName: String = "unknown",
    var start: Long = 0L,
    var end: Long = 0L,
    var session: String = "unknown",
    var callCnt:Int = 0,
    var unitId: Long = 0L,
    var unitVersion: String = "unknown",
    var unitType: Int = 1,
    var screenMode: Int = 1,
    var powerMode: Int = 0,
    var rmEg: Int = 0,
    var totalDu: Long = 0L,
    var version: Int = 0,
    var cpuEnergy: String = ""
) : BaseData(group = "unit_performance", eventId = "unit_power") {

    companion object {
        private const val TAG = "UnitPower"
    }

    override fun objectToMap(): MutableMap<String, String> {
        return HashMap<String, String>().let {map ->
            map["date"] = this.date
            map["app_pkg"] = this.callPackageName
            map["start_ts"] = this.start.toString()
            map["end_ts"] = this.end.toString()
            // ai_unit comes from the inherited appVersion rather than from unitVersion.
            map["ai_unit"] = appVersion.toString()
            map["session_id"] = this.session
            map["unit_id"] = this.unitId.toString()
            map["unit_ver"] = this.unitVersion
            map["unit_type"] = this.unitType.toString()
            map["screen_mode"] = this.screenMode.toString()
            map["power_mode"] = this.powerMode.toString()
            map["call_cnt"] = this.callCnt.toString()
            map["rm_eg"] = this.rmEg.toString()
            // cpuEnergy is stored without conversion; each non-string field becomes its decimal
            // string, e.g. totalDu 0 gives "0".
            map["cpu_energy"] = this.cpuEnergy
            map["total_du"] = this.totalDu.toString()
            map["version"] = this.version.toString()
            map
        }
    }
}
