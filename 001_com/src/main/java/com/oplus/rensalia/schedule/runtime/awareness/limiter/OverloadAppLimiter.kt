/*
 * Turns app switch events into a per-unit policy. onEvents passes the first AppSwitchEvent of a
 * batch to applyEventToOaps, and evaluatePolicy returns a unit's configured policy only while a
 * blacklisted package is in front.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.AppSwitchEvent

class OverloadAppLimiter : ConfigLimiter() {
    private val name = "OverloadAppLimiter"
    override fun getLimiterName(): String {
        return name
    }

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.APP_SWITCH)
    }

    override fun onEvents(events: List<AIEvent>) {
        // Only the first event of a batch counts; an empty list returns at once.
        val event = events.firstOrNull() ?: return
        if (event is AppSwitchEvent) {
            LogUtil.info(name, "onEvents: app")
            applyEventToOaps(event)
        }
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val overloadApp = runningInfo.overloadApp
        // Policy values below 1 make the limiter count as disabled for this config.
        return overloadApp != null && overloadApp.enable && overloadApp.policy >= 1
    }

    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val config = unitConfig.runningInfo?.overloadApp
        if (config == null || !config.enable) {
            LogUtil.warn(name, "limit: oapName=$oapName overloadConfig=$config, ignore")
            return -1
        }
        if (event !is AppSwitchEvent) {
            LogUtil.warn(name, "limit: oapName=$oapName not app event, ignore")
            return -1
        }

        val isAppFront = event.appFront
        val curFrontApp = event.appPackage
        // A null blackApps list becomes empty, so no package can match and the result is always
        // -1.
        val configBlackList = config.blackApps ?: emptyList()
        val policy =
            if (isAppFront && configBlackList.contains(curFrontApp)) config.policy else -1
        LogUtil.info(
            name,
            "limit: oapName=$oapName isAppFront=$isAppFront curFrontApp=$curFrontApp" +
                    " configBlackList=$configBlackList policy=$policy"
        )
        return policy
    }

    companion object
}
