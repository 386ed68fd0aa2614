/*
 * Turns battery events into a per-unit policy. onEvents hands the first BatteryEvent of a batch to
 * applyEventToOaps, and evaluatePolicy returns a unit's configured policy only when the device is
 * in power-save mode and the unit's saveModel asks for it.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent

class PowerLimiter : ConfigLimiter() {
    private val name = "PowerLimiter"

    override fun getLimiterName() = name

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.BATTERY)
    }


    override fun onEvents(events: List<AIEvent>) {
        // Only the first event is considered; unlike the memory and screen limiters, lastQueryTime
        // is not updated here.
        val event = events.firstOrNull() ?: return
        if(event is BatteryEvent) {
            LogUtil.info(name,"onEvents: battery=$event")
            applyEventToOaps(event)
        }
    }

    override fun isLimitEnabled(runningInfo : RunningInfo): Boolean {
        val powerConfig = runningInfo.power
        LogUtil.info(name, "matchRunningInfo:  powerConfig=$powerConfig")
        // enable must be true and policy at least 1; otherwise the limiter counts as off, and the
        // config is logged on every call.
        return powerConfig != null && powerConfig.enable && powerConfig.policy >= 1
    }

    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val config = unitConfig.runningInfo?.power
        if (config == null || !config.enable) {
            LogUtil.warn(name, "limit: oapName=$oapName powerConfig=$config, ignore")
            return -1
        }
        if (event !is BatteryEvent) {
            LogUtil.warn(name, "limit: oapName=$oapName not battery event, ignore")
            return -1
        }

        val curPowerSaveState = event.isPowerSave
        val configSavePower = config.saveModel
        val policy =
            if (curPowerSaveState && configSavePower > 0)
                config.policy else -1

        LogUtil.info(
            name,
            "limit: oapName=$oapName curPowerSaveState=$curPowerSaveState configSaveMode=$configSavePower policy=$policy"
        )
        return policy
    }

    companion object
}
