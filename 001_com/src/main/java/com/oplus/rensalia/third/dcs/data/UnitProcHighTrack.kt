/*
 * Reports a unit process event under "unit_performance" through AbsTrackDataFilter. The unit id
 * and version are fixed at construction, and the caller, code, message, memory usage and SDK
 * version are set afterwards. Equality and hashing use only unit id, version and caller package,
 * so instances that differ in code or memory usage still compare equal.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.AppStatusOwner

class UnitProcHighTrack(
    @JvmField val unitId: Long = 0,
    val unitVersion: String = "unknown"
) : AbsTrackDataFilter(true) {

    var code = 0

    var callPackageName: String = "unknown"

    var msg = "unknown"

    /**
     * memoryUsage stays -1 unless assigned, in which case it is sent as "-1".
     */
    var memoryUsage = -1L

    var sdkVersion: String = "unknown"

    companion object {
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getEventName(): String {
        return "unit_proc_high"
    }

    /**
     * Adds nothing to the parent filter; reportability is exactly AbsTrackDataFilter's answer.
     */
    override fun isReportable(): Boolean {
        return super.isReportable()
    }

    override fun getCallerPkg(): String {
        return callPackageName
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("sdk_ver", sdkVersion)
            put("core_ver", AppStatusOwner.getVersionCode().toString())
            put("dt", startTime.toString())
            put("ver", 1.toString())
            put("call_pkg", callPackageName)
            put("unit_id", unitId.toString())
            put("unit_ver", unitVersion)
            // The duration goes out under "dur_proc", not the "dur" key that the load track uses.
            put("dur_proc", duration.toString())
            put("code", code.toString())
            put("msg", msg.toString())
            put("memory_usage", memoryUsage.toString())
        }
    }

    override fun getUnitId(): Long {
        return unitId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnitProcHighTrack) return false

        if (unitId != other.unitId) return false
        if (unitVersion != other.unitVersion) return false
        if (callPackageName != other.callPackageName) return false
        return true
    }

    /**
     * callPackageName is a var, so setting it changes both equality and the hash.
     */
    override fun hashCode(): Int {
        var result = unitId.hashCode()
        result = 31 * result + unitVersion.hashCode()
        result = 31 * result + callPackageName.hashCode()
        return result
    }

    override fun toString(): String {
        return "UnitProcHighTrack(unitId=$unitId, unitVersion=$unitVersion, callPackageName=$callPackageName)"
    }

}
