/*
 * Suspends related units while the CPU is reported under high load, reacting to OSENSE_CPU events.
 * onEvents records the event time in lastQueryTime, so isTimeToQuery from ConfigLimiter measures
 * from the last CPU event, then applyEventToOaps asks evaluatePolicy about each unit. A unit is
 * limited only when the event's state is true and its config does not allow running at high load.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import android.os.SystemClock
import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.OSenseCpuEvent

/**
 * Limiter for cpu
 */
internal class CpuLimiter : ConfigLimiter() {
    override fun getLimiterName(): String = NAME

    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val cpuConfig = unitConfig.runningInfo?.cpu
        if (cpuConfig == null || !cpuConfig.enable) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName cpuConfig=$cpuConfig, ignore"
            )
            return -1
        }
        // A missing or disabled cpu config, or any event other than OSenseCpuEvent, gives -1 and
        // no suspend.
        if (event !is OSenseCpuEvent) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName not CPU event, ignore"
            )
            return -1
        }
        val configHighLoadAvail = cpuConfig.highLoadAvail
        val policy = cpuConfig.policy
        val curCpuLoad: Boolean = event.state

        // Only state true with highLoadAvail false returns the policy; the other three
        // combinations return -1.
        val curPolicy =
            if (curCpuLoad && !configHighLoadAvail) policy else -1
        LogUtil.info(
            NAME,
            "limit: oapName=$oapName isOSenseCpuHighLoad=$curCpuLoad " +
                    "configHighLoadAvail=$configHighLoadAvail policy=$policy"
        )
        return curPolicy
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val config = runningInfo.cpu
        // A policy below 1 counts as disabled, since only positive policies suspend a unit.
        return config != null && config.enable && config.policy >= 1
    }

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.OSENSE_CPU)
    }

    override fun onEvents(events: List<AIEvent>) {
        val event = events.firstOrNull() ?: return
        if (event is OSenseCpuEvent) {
            LogUtil.info(NAME, "onEvents: OSenseCpuEvent")
            // Stamped before the units are evaluated; getQueryInterval is not overridden here, so
            // the interval stays 0.
            lastQueryTime = SystemClock.elapsedRealtime()
            applyEventToOaps(event)
        }
    }

    companion object {
        private const val NAME = "CpuLimiter"
    }
}
