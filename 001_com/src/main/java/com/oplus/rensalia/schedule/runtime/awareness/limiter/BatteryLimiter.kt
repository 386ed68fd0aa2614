/*
 * Decides, for each unit this limiter tracks, whether a battery event should suspend it. onEvents
 * takes the first event of a batch and, if it is a BatteryEvent, passes it to applyEventToOaps in
 * ConfigLimiter, which calls evaluatePolicy for every related unit and suspends those that get a
 * positive policy. The battery threshold depends on the event's charging flag: minChargeValue
 * while charging, minValue otherwise.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent

/**
 * Limiter for battery
 */
internal class BatteryLimiter : ConfigLimiter() {
    override fun getLimiterName(): String = NAME

    /**
     * Returns -1, meaning no suspend, when the unit lacks an enabled battery config or the event
     * is not a BatteryEvent.
     */
    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val batteryConfig = unitConfig.runningInfo?.battery
        if (batteryConfig == null || !batteryConfig.enable) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName batteryConfig=$batteryConfig, ignore"
            )
            return -1
        }
        if (event !is BatteryEvent) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName not battery event, ignore"
            )
            return -1
        }
        val curBatteryPct = event.batteryPct
        val isCharging: Boolean = event.isCharging
        val minValue =
            if (isCharging) batteryConfig.minChargeValue else batteryConfig.minValue
        // Only a level strictly above the minimum escapes the limit: with minValue 20 and not
        // charging, 21 gives -1 while 20 gives the policy.
        val policy = if (curBatteryPct > minValue) -1 else batteryConfig.policy
        LogUtil.info(
            NAME,
            "limit: oapName=$oapName curBatteryPct=$curBatteryPct " +
                    "isCharging=$isCharging minValue=$minValue policy=$policy"
        )
        return policy
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val config = runningInfo.battery
        // A policy below 1 counts as disabled, which fits applyEventToOaps suspending only on a
        // policy above 0.
        return config != null && config.enable && config.policy >= 1
    }

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.BATTERY)
    }

    override fun onEvents(events: List<AIEvent>) {
        // An empty batch returns at once, and events after the first are ignored.
        val event = events.firstOrNull() ?: return
        if (event is BatteryEvent) {
            LogUtil.info(NAME, "onEvents: battery=$event")
            applyEventToOaps(event)
        }
    }

    companion object {
        private const val NAME = "BatteryLimiter"
    }
}
