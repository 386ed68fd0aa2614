/*
 * Holds one memory-usage record for a calling package and unit, and flattens it into a string map
 * for the "unit_performance" group under event "unit_memory". Every field has a default, so a
 * record can start empty and be filled through its mutable properties before objectToMap runs.
 */
package com.oplus.rensalia.dcs.data

data class UnitMemory(
    var date:String = "unknown",
    var callPackageName:String = "unknown",
    var start:Long = 0L,
    var end:Long = 0L,
    var avgMem: Long = 0L,
    var maxMem: Long = 0L,
    var session:String = "unknown",
    var callCnt: Int = 0,
    var unitId: Long = 0L,
    var unitVersion: String = "unknown",
    var unitType: Int = 1
) : BaseData(group = "unit_performance", eventId = "unit_memory") {

    companion object {
        private const val TAG = "UnitMemory"
    }

    override fun objectToMap(): MutableMap<String, String> {
        return HashMap<String, String>().let {map ->
            map["date"] = this.date
            map["app_pkg"] = this.callPackageName
            map["start_ts"] = this.start.toString()
            map["end_ts"] = this.end.toString()
            // ai_unit is read from the inherited appVersion, not from a field declared here;
            // unit_ver carries unitVersion.
            map["ai_unit"] = appVersion.toString()
            map["avg_mem"] = this.avgMem.toString()
            map["max_mem"] = this.maxMem.toString()
            map["session_id"] = this.session
            map["unit_id"] = this.unitId.toString()
            map["unit_ver"] = this.unitVersion
            map["unit_type"] = this.unitType.toString()
            map["call_cnt"] = this.callCnt.toString()
            map
        }
    }
}
