/*
 * Suspends related units based only on whether the device is charging, driven by battery events.
 * applyEventToOaps in ConfigLimiter runs evaluatePolicy on each tracked unit. The config's
 * chargingAvail and noChargingAvail flags say whether the unit may run in the current state, and
 * when it may not, the configured policy is returned so the unit is suspended. The battery
 * percentage plays no part here.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent

/**
 * Limiter for charging
 */
internal class ChargingLimiter : ConfigLimiter() {

    override fun getLimiterName(): String {
        return NAME
    }

    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val chargingConfig = unitConfig.runningInfo?.charging
        // A missing or disabled charging config, like a non-battery event below, yields -1, which
        // applyEventToOaps treats as no suspend.
        if (chargingConfig == null || !chargingConfig.enable) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName chargingConfig=$chargingConfig, ignore"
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
        val isCharging: Boolean = event.isCharging
        val policy = chargingConfig.policy
        // Picks the flag for the current state: charging with chargingAvail false gives the
        // configured policy, while not charging with noChargingAvail true gives -1.
        val isChargingAvail =
            if (isCharging) chargingConfig.chargingAvail else chargingConfig.noChargingAvail
        val limitPolicy =
            if (isChargingAvail) -1 else policy
        LogUtil.info(
            NAME,
            "limit: oapName=$oapName isCharging=$isCharging avail=$isChargingAvail " +
                    "policy=$limitPolicy"
        )
        return limitPolicy
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val config = runningInfo.charging
        // A policy below 1 counts as disabled, since only positive policies lead to a suspend.
        return config != null && config.enable && config.policy >= 1
    }

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.BATTERY)
    }

    override fun onEvents(events: List<AIEvent>) {
        // Only the first event of a batch is examined; an empty list returns at once.
        val event = events.firstOrNull() ?: return
        if (event is BatteryEvent) {
            LogUtil.info(NAME, "onEvents: battery=$event")
            applyEventToOaps(event)
        }
    }

    companion object {
        private const val NAME = "ChargingLimiter"
    }
}
