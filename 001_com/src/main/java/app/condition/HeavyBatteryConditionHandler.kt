/*
 * Checks that the battery level is high enough for a heavy download, using the latest battery
 * event from the factor event map. It passes outright when the config turns the battery limit off,
 * when there is no config, or when no battery event has arrived. A failure reschedules after
 * retryDelayMinute minutes, with a default of 15.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent

/**
 * 电池是否满足条件
 */
class HeavyBatteryConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        val heavyUnitsConfig = downloadContext.heavyUpdateConfig
        if (heavyUnitsConfig != null && !heavyUnitsConfig.needBatteryLimit) {
            LogUtil.i(TAG, "checkCondition: battery limit closed")
            return true
        }
        var ret = true
        if (heavyUnitsConfig != null) {
            val noChargeBatteryLevelLimit = heavyUnitsConfig.noChargeBatteryLevelLimit
            val chargeBatteryLevelLimit = heavyUnitsConfig.chargeBatteryLevelLimit
            // A missing event, or an event of another type under this key, returns true, so the
            // check never blocks before battery data exists.
            val batteryEvent = downloadContext.factorEventMap[EventId.BATTERY] as? BatteryEvent
                ?: return ret
            val batteryPct = batteryEvent.batteryPct
            // Either limit can pass: with noCharge 50 and charge 20, 30% passes only while
            // charging, 60% passes either way and 15% never passes.
            ret = batteryPct >= noChargeBatteryLevelLimit ||
                    (batteryEvent.isCharging && batteryPct >= chargeBatteryLevelLimit)
        }
        return ret
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.warn(TAG, "handCheckFailure:battery not satisfied")
        downloadContext.scheduleDownload(
            (downloadContext.heavyUpdateConfig?.retryDelayMinute
                ?: DEFAULT_RETRY_DELAY_MINUTE) * MINUTE_MILLIS
        )
    }

    companion object {
        private const val TAG = "HeavyBatteryConditionHandler"
        private const val DEFAULT_RETRY_DELAY_MINUTE = 15
        private const val MINUTE_MILLIS = 60_000L
    }
}
