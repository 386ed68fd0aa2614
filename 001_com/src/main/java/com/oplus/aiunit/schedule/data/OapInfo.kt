/*
 * Describes one OAP entry identified by its name and API string, carrying mutable scheduling
 * settings (priority, weight, enablement, mutex data, running config) and a set of task ids.
 * Equality and hash use only oapName and oapApi, so changing any of the mutable fields never moves
 * an instance within a hash set or map.
 */
package com.oplus.aiunit.schedule.data

import com.oplus.rensalia.configuration.data.LlmOapMutexRules
import com.oplus.rensalia.configuration.data.UnitRunningConfig

class OapInfo(val oapName: String, val oapApi: String) {

    var priority: Int = 0
    var weight: Float = 0.0f
    var enabled: Boolean = false
    var mutexGroup: OapService? = null
    var runtimeListener: OapTaskInfo? = null
    var runningConfig: UnitRunningConfig? = null

    var mutexRules: LlmOapMutexRules? = null

    /** 更新时间 */
    var lastUpdate: Long = 0

    /**
     * Being a set, adding the same task id twice keeps a single entry.
     */
    val taskIds: MutableSet<String> = mutableSetOf()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is OapInfo) {
            return false
        }

        if (oapName != other.oapName) {
            return false
        }

        if (oapApi != other.oapApi) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = oapName.hashCode()
        result = 31 * result + oapApi.hashCode()
        return result
    }

    override fun toString(): String {
        return "OapInfo(oapName=$oapName, oapApi=$oapApi)"
    }
}
