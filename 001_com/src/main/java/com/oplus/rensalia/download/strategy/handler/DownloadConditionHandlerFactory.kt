/*
 * Builds chains of download condition handlers. The general chain reuses handler instances held by
 * this object and rewires them on every build call. Each build appends a fresh wifi check and, for
 * units that auto-downloaded successfully within the last three days, the shared silence chain.
 * The heavy-unit chain is built once on first access with its own instances, and its wifi failure
 * reschedules the heavy job rather than asking for a wifi retry. Callers get the chain's first
 * node and run checkConditions on it.
 */
package com.oplus.rensalia.download.strategy.handler

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadState
import com.oplus.rensalia.download.strategy.handler.common.BatteryConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.DownloadNumConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.FirstDownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.RegionChangeConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.ScreenStateConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.TemperatureConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.UserSetUpPrivacyConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.WifiAutoDownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.common.WifiValidConditionHandler
import com.oplus.rensalia.download.strategy.handler.silence.AppConditionHandler
import com.oplus.rensalia.download.strategy.handler.silence.GameConditionHandler
import com.oplus.rensalia.download.strategy.handler.silence.NighttimeConditionHandler
import com.oplus.rensalia.download.strategy.handler.silence.RandomTimeConditionHandler
import com.oplus.rensalia.download.strategy.handler.silence.ScheduleConditionHandler
import app.condition.HeavyAccessConditionHandler
import app.condition.HeavyAppConditionHandler
import app.condition.HeavyBatteryConditionHandler
import app.condition.HeavyGameConditionHandler
import app.condition.HeavyLLMConditionHandler
import app.condition.HeavyNighttimeConditionHandler
import app.condition.HeavyRandomTimeConditionHandler
import app.condition.HeavyScreenConditionHandler
import app.condition.HeavyTemperatureConditionHandler

object DownloadConditionHandlerFactory {
    private const val TAG = "DownloadConditionHandlerFactory"

    // 隐私授权检测链
    private val privacyConditionHandler = UserSetUpPrivacyConditionHandler()

    // 地区变化检测链
    private val regionChangeConditionHandler = RegionChangeConditionHandler()

    // wifi自动下载配置检测链
    private val wifiAutoDownloadConditionHandler = WifiAutoDownloadConditionHandler()

    // 首次后台下载检测链
    private val firstDownloadConditionHandler = FirstDownloadConditionHandler()

    // 有数量限制的下载检测链
    private val downloadNumConditionHandler = DownloadNumConditionHandler()

    // 屏幕状态检测链
    private val screenStateConditionHandler = ScreenStateConditionHandler()

    // 温度检测链
    private val temperatureConditionHandler = TemperatureConditionHandler()

    // 电池检测链
    private val batteryConditionHandler = BatteryConditionHandler()

    // 静默检测链
    private val silenceConditionHandler by lazy {
        // Built once on first use and shared by every general chain that appends it, in this
        // order: schedule, nighttime, random time, game, then app. The lazy value is the schedule
        // node at its head.
        val scheduleConditionHandler = ScheduleConditionHandler()
        val nighttimeHandler = NighttimeConditionHandler()
        scheduleConditionHandler.setNext(nighttimeHandler)
        val randomTimeHandler = RandomTimeConditionHandler()
        nighttimeHandler.setNext(randomTimeHandler)
        val gameConditionHandler = GameConditionHandler()
        randomTimeHandler.setNext(gameConditionHandler)
        val appHandler = AppConditionHandler()
        gameConditionHandler.setNext(appHandler)
        scheduleConditionHandler
    }

    // heavy unit 下载检测链
    val heavyConditionHandler by lazy {
        // Heavy order: access, region change, wifi auto-download, nighttime, random time, wifi
        // validity, screen, battery, LLM, game, temperature, app. Region change and wifi
        // auto-download are new instances here, so linking them does not touch the general chain's
        // nodes.
        val heavyAccessConditionHandler = HeavyAccessConditionHandler()
        val regionChangeHandler = RegionChangeConditionHandler()
        heavyAccessConditionHandler.setNext(regionChangeHandler)
        val wifiAutoDownloadHandler = WifiAutoDownloadConditionHandler()
        regionChangeHandler.setNext(wifiAutoDownloadHandler)
        val heavyNighttimeHandler = HeavyNighttimeConditionHandler()
        wifiAutoDownloadHandler.setNext(heavyNighttimeHandler)
        val heavyRandomTimeConditionHandler = HeavyRandomTimeConditionHandler()
        heavyNighttimeHandler.setNext(heavyRandomTimeConditionHandler)
        // The failure block calls scheduleDownload and reads heavyUpdateConfig on the
        // DownloadContext it runs against. With wifiRetryDelay null the delay is 5 × 60 × 1000 =
        // 300,000 ms; with 10 it is 600,000 ms.
        val heavyWifiConditionHandler = WifiValidConditionHandler {
            LogUtil.warn(TAG, "handCheckFailure wifi unavailable!")
            scheduleDownload(
                (heavyUpdateConfig?.wifiRetryDelay ?: 5) * 60 * 1000L
            )
        }
        heavyRandomTimeConditionHandler.setNext(heavyWifiConditionHandler)
        val heavyScreenConditionHandler = HeavyScreenConditionHandler()
        heavyWifiConditionHandler.setNext(heavyScreenConditionHandler)
        val heavyBatteryConditionHandler = HeavyBatteryConditionHandler()
        heavyScreenConditionHandler.setNext(heavyBatteryConditionHandler)
        val heavyLLMConditionHandler = HeavyLLMConditionHandler()
        heavyBatteryConditionHandler.setNext(heavyLLMConditionHandler)
        val heavyGameConditionHandler = HeavyGameConditionHandler()
        heavyLLMConditionHandler.setNext(heavyGameConditionHandler)
        val heavyTemperatureConditionHandler = HeavyTemperatureConditionHandler()
        heavyGameConditionHandler.setNext(heavyTemperatureConditionHandler)
        val heavyAppConditionHandler = HeavyAppConditionHandler()
        heavyTemperatureConditionHandler.setNext(heavyAppConditionHandler)
        heavyAccessConditionHandler
    }

    /**
     * 构建检测链
     * @return 检测链的首个节点
     */
    fun buildDownloadConditionHandler(
        downloadContext: DownloadContext,
        downloadState: AutoDownloadState
    ): UserSetUpPrivacyConditionHandler {
        // 设置检测链
        privacyConditionHandler.apply {
            // The nested apply blocks only group the calls; each setNext still links its named
            // receiver. The resulting order is privacy, region change, wifi auto-download, first
            // download, download number, screen, temperature, battery.
            setNext(regionChangeConditionHandler)
            regionChangeConditionHandler.apply {
                setNext(wifiAutoDownloadConditionHandler)
                wifiAutoDownloadConditionHandler.apply {
                    setNext(firstDownloadConditionHandler)
                    firstDownloadConditionHandler.apply {
                        setNext(downloadNumConditionHandler)
                        downloadNumConditionHandler.apply {
                            setNext(screenStateConditionHandler)
                            screenStateConditionHandler.apply {
                                setNext(temperatureConditionHandler)
                                temperatureConditionHandler.apply {
                                    setNext(batteryConditionHandler)
                                }
                            }
                        }
                    }
                }
            }
        }
        // A new wifi handler is made on each build, so whatever an earlier call linked after the
        // battery node is dropped when it is replaced below.
        val wifiValidConditionHandler =  WifiValidConditionHandler {
            LogUtil.warn(TAG, "autoDownloadFile wifi unavailable!")
            // updateConfig is the context's lazily loaded common config; a null wifiRetryDelay
            // gives 5 minutes, that is 300,000 ms.
            scheduleWifiRetry((updateConfig?.wifiRetryDelay?:5)*60*1000L)
        }
        // 如果自动下载成功过，且距成功时间不超过三天，则需要再加入静默检测
        if (downloadContext.updateStore.isAutoDownloadSuccessOnce() && (System.currentTimeMillis() - downloadState.successTime <= DownloadContext.THREE_DAYS_TIME_MILLIS)) {
            wifiValidConditionHandler.setNext(silenceConditionHandler)
        }
        // Linked last, after the wifi node's own tail is decided, so the chain ends either at wifi
        // validity or at the silence chain's app node.
        batteryConditionHandler.setNext(wifiValidConditionHandler)
        return privacyConditionHandler
    }
}
