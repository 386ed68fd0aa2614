/*
 * Turns screen on/off events into a per-unit policy. onEvents takes the first ScreenEvent of a
 * batch, stamps lastQueryTime and passes the event to applyEventToOaps. evaluatePolicy then picks
 * the unit's on-screen or off-screen allowance to choose between no limit and the configured
 * policy.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import android.os.SystemClock
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.ScreenEvent

class ScreenLimiter : ConfigLimiter() {
    private val name = "ScreenLimiter"
    override fun getLimiterName() = name

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.SCREEN)
    }

    override fun onEvents(events: List<AIEvent>) {
        val event = events.firstOrNull() ?: return
        if (event is ScreenEvent) {
            LogUtil.info(name, "onEvents: screen")
            lastQueryTime = SystemClock.elapsedRealtime()
            applyEventToOaps(event)
        }
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val screenConfig = runningInfo.screen
        // A policy below 1 is treated as disabled.
        return screenConfig != null && screenConfig.enable && screenConfig.policy >= 1
    }

    /**
     * 若当前亮灭屏状态满足配置则不限制, 否则返回配置的策略
     */
    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val config = unitConfig.runningInfo?.screen
        // A missing or disabled screen config returns -1, the same no-limit value the other
        // limiters use.
        if (config == null || !config.enable) {
            LogUtil.warn(name, "limit: oapName=$oapName screenConfig=$config, ignore")
            return -1
        }
        if (event !is ScreenEvent) {
            LogUtil.warn(name, "limit: oapName=$oapName not screen event, ignore")
            return -1
        }

        val curScreenState = event.state
        val screenAvail =
            if (curScreenState > 0) config.screenOnAvail else config.screenOffAvail
        val policy =
            if (screenAvail) -1 else config.policy
        LogUtil.info(
            name,
            "limit: oapName=$oapName curScreenState=$curScreenState avail=$screenAvail policy=$policy"
        )
        return policy
    }

    companion object
}
