/*
 * Handles the outcome of one automatic unit download. On prepare it starts the manager's normal
 * monitor with a ConditionListener, which pauses the scene and reschedules when a device condition
 * fails. Success, failure and cancel each clear manager.downloading and the
 * ALREADY_SET_AUTO_DOWNLOAD_JOB flag, so another automatic job can be scheduled. Success and
 * failure also update AutoDownloadUnitStore and report a result through
 * AutoDownloadResultCollector.
 */
package com.oplus.aiunit.download.strategy

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.UnitDownLoadManager
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.download.strategy.monitor.MonitorCallback
import dratelin.event.UpdateEvent
import com.oplus.rensalia.download.core.DownloadListener
import app.autodownload.AutoDownloadResultCollector

private const val LOG_TAG = "UnitDownLoadManager"

/**
 * delayMinutes is passed unchanged to scheduleUpdateNeedWifi. DownloadTask supplies it in
 * milliseconds, for example 5 × 60 × 1000 = 300000.
 */
internal class AutoDownloadListener(
    private val delayMinutes: Long,
    private val manager: UnitDownLoadManager,
    private val downloadContext: DownloadContext,
    private val event: UpdateEvent,
) : DownloadListener {

    /**
     * Monitoring starts only once the download is prepared, with a new ConditionListener for each
     * download.
     */
    override fun onPrepare(fileSize: Long, startOffset: Long) {
        LogUtil.info(LOG_TAG, "autoDownloadFile: download start")
        val conditionListener = ConditionListener(
            delayMinutes, manager, downloadContext, event
        )
        manager.normalMonitor.startMonitoring(downloadContext, conditionListener)
    }

    override fun onStart(offset: Long, total: Long) {
    }

    override fun onProgress(lastDone: Long, total: Long, length: Long) {
    }

    override fun onSuccess(offset: Long, fileSize: Long, start: Boolean) {
        manager.downloading.set(false)
        LogUtil.info(LOG_TAG, "autoDownloadFileIfNeed onSuccess fromBreakpoint: $start")

        AutoDownloadUnitStore.getCommonRW().putBoolean(AutoDownloadUnitStore.KEY_AUTO_DOWNLOAD_SUCCESS_ONCE, true)
        // Code 0 is stored with success set, which also stamps the success time. This must happen
        // before the tracking call below, because that call reads the success time.
        AutoDownloadUnitStore.refreshUnitsDownloadState(manager.context, 0, true)
        AutoDownloadUnitStore.getCommonRW().putBoolean(AutoDownloadUnitStore.ALREADY_SET_AUTO_DOWNLOAD_JOB, false)
        AutoDownloadResultCollector.trackAutoDownloadResult(
            19,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            manager.configStore
        )
    }

    override fun onFail(error: Int) {
        manager.downloading.set(false)
        LogUtil.error(LOG_TAG, "autoDownloadFileIfNeed onFail $error")
        AutoDownloadUnitStore.refreshUnitsDownloadState(manager.context, error, false)

        // After a failure the download is rescheduled after delayMinutes with 1000. A condition
        // pause passes 1004 instead.
        manager.scheduleUpdateNeedWifi(delayMinutes, 1000, false)
        AutoDownloadUnitStore.getCommonRW().putBoolean(AutoDownloadUnitStore.ALREADY_SET_AUTO_DOWNLOAD_JOB, false)

        AutoDownloadResultCollector.trackAutoDownloadResult(
            18,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            manager.configStore
        )
    }

    override fun onInstall() {
    }

    /**
     * A cancel records no download state and schedules no retry.
     */
    override fun onCancel() {
        manager.downloading.set(false)
        AutoDownloadUnitStore.getCommonRW().putBoolean(AutoDownloadUnitStore.ALREADY_SET_AUTO_DOWNLOAD_JOB, false)
    }

    private class ConditionListener(
        private val delayMinutes: Long,
        private val manager: UnitDownLoadManager,
        private val downloadContext: DownloadContext,
        private val event: UpdateEvent,
    ) : MonitorCallback {
        /**
         * The scene's download is paused before it is rescheduled. The reported code depends on
         * which monitor tag failed, and an unrecognised tag is not reported at all.
         */
        override fun onConditionNotSatisfied(tag: String) {
            LogUtil.info(LOG_TAG, "onConditionNotSatisfied")
            manager.aiDownloadManager.pause(event.sceneName)
            manager.scheduleUpdateNeedWifi(delayMinutes, 1004, false)
            val code = when (tag) {
                "TemperatureMonitor" -> 16

                "BatteryMonitor" -> 17

                "ScreenMonitor" -> 15

                "ForegroundAppMonitor" -> 14

                else -> null
            }
            code?.let {
                AutoDownloadResultCollector.trackAutoDownloadResult(
                    it, downloadContext.retryTime, AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
                    manager.configStore
                )
            }
        }
    }
}
