/*
 * Reports one unit load under "unit_performance". Unlike the TimeMonitor-based tracks, it extends
 * AbsTrackDataFilter and exposes the caller package and unit id through getCallerPkg and
 * getUnitId. isReportable asks the parent filter first and then samples successes, while equals
 * and hashCode make loads with the same field values compare equal.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.AppStatusOwner
import kotlin.random.Random

class UnitLoadTrack(
    @JvmField val unitId: Long = 0,
    val unitVersion: String = "unknown",
    val callPackageName: String = "unknown",
    var code: Int = 0,
    var sdkVersion: String = "unknown",
    var method: Int = 1,
) : AbsTrackDataFilter(true) {

    /**
     * unitType and runInMainProc are fixed at 0, so they are always sent as "0" and never make two
     * instances unequal.
     */
    val unitType = 0

    val runInMainProc = 0

    companion object {
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getEventName(): String {
        return "unit_load"
    }

    // Successful loads are sampled at roughly one in a hundred; failures are always reported
    override fun isReportable(): Boolean {
        // The filter result is checked first, so a track it rejects is dropped even with a nonzero
        // code, and Random is not called at all. With code 5 and a passing filter the event is
        // reported; with code 0 it is reported only when nextInt returns 0.
        return super.isReportable() && (code != 0 || Random.nextInt(0, 100) == 0)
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
            put("dur", duration.toString())
            put("unit_type", unitType.toString())
            put("code", code.toString())
            put("rp", runInMainProc.toString())
            put("m", method.toString())
        }
    }

    override fun getUnitId(): Long {
        return unitId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnitLoadTrack) return false

        if (unitId != other.unitId) return false
        if (unitVersion != other.unitVersion) return false
        if (unitType != other.unitType) return false
        if (callPackageName != other.callPackageName) return false
        if (code != other.code) return false
        if (sdkVersion != other.sdkVersion) return false
        if (runInMainProc != other.runInMainProc) return false
        return method == other.method
    }

    /**
     * The hash covers the mutable code, sdkVersion and method, so reassigning any of them after
     * the track sits in a hash-based collection changes its hash.
     */
    override fun hashCode(): Int {
        var result = unitId.hashCode()
        result = 31 * result + unitVersion.hashCode()
        result = 31 * result + unitType
        result = 31 * result + callPackageName.hashCode()
        result = 31 * result + code
        result = 31 * result + sdkVersion.hashCode()
        result = 31 * result + runInMainProc
        result = 31 * result + method.hashCode()
        return result
    }

    override fun toString(): String {
        return "UnitLoadTrack(unitId=$unitId, unitVersion=$unitVersion, unitType=$unitType, callPackageName=$callPackageName, code=$code, sdkVersion=$sdkVersion, runInMainProc=$runInMainProc, method=$method)"
    }

}
