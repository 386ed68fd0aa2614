/*
 * Suspends related units when the device temperature reaches a configured limit, reacting to
 * TEMPERATURE events. The charging state comes from the injected SystemStateProvider at evaluation
 * time, not from the event, and selects maxChargeValue or maxValue. createInitialEvent builds a
 * TemperatureEvent from an immediate reading, or returns null when there is none. onEvents stamps
 * lastQueryTime, so isTimeToQuery, with its 5-second interval, measures from the last temperature
 * event; isEnabled returns true, unlike the base default.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import android.app.Application
import android.os.SystemClock
import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.dratelin.data.EventId
import org.koin.core.component.inject
import dratelin.event.TemperatureEvent
import kotlin.Lazy

/**
 * Limiter for temperature
 */
internal class TemperatureLimiter : ConfigLimiter() {

    /**
     * Resolved through Koin on first access of value.
     */
    private val dratelinSensor: Lazy<SystemStateProvider> = inject()

    override fun getLimiterName(): String = NAME

    override fun isEnabled(): Boolean {
        return ENABLE
    }

    override fun getQueryInterval(): Long {
        // 5000 ms: isTimeToQuery turns true once more than 5000 ms have passed since
        // lastQueryTime.
        return 5 * 1000
    }

    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val temperatureConfig = unitConfig.runningInfo?.temperature
        // A missing or disabled temperature config, or a non-temperature event, yields -1 and no
        // suspend.
        if (temperatureConfig == null || !temperatureConfig.enable) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName temperatureConfig=$temperatureConfig, ignore"
            )
            return -1
        }
        if (event !is TemperatureEvent) {
            LogUtil.warn(
                NAME, "limit: oapName=$oapName not temperature event, ignore"
            )
            return -1
        }
        val curTemperature = event.currentTemperature
        // The first element of the battery-state pair is taken as the charging flag.
        val isCharging: Boolean = dratelinSensor.value.getBatteryState().first
        val maxValue =
            if (isCharging) temperatureConfig.maxChargeValue else temperatureConfig.maxValue
        // A reading at or above the limit returns the policy: with maxValue 45 and not charging,
        // 45 gives the policy and 44 gives -1.
        val policy =
            if (curTemperature < maxValue) -1 else temperatureConfig.policy
        LogUtil.info(
            NAME,
            "limit: oapName=$oapName curTemperature=$curTemperature " +
                    "isCharging=$isCharging maxValue=$maxValue policy=$policy"
        )
        return policy
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val config = runningInfo.temperature
        // A policy below 1 counts as disabled, since only positive policies suspend a unit.
        return config != null && config.enable && config.policy >= 1
    }

    override fun createInitialEvent(context: Application): AIEvent? {
        var res: AIEvent? = null
        val temperature = dratelinSensor.value.getTemperatureImmediately()
        // When no immediate reading is available the result stays null.
        if (temperature != null) {
            res = TemperatureEvent()
            res.currentTemperature = temperature
        }
        return res
    }

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.TEMPERATURE)
    }

    override fun onEvents(events: List<AIEvent>) {
        val event = events.firstOrNull() ?: return
        if (event is TemperatureEvent) {
            LogUtil.info(NAME, "onEvents: temperature")
            // Stamped before evaluation so the 5-second query interval counts from this event.
            lastQueryTime = SystemClock.elapsedRealtime()
            applyEventToOaps(event)
        }
    }

    companion object {
        private const val NAME = "TemperatureLimiter"
        private const val ENABLE = true
    }
}
