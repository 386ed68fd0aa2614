/*
 * Carries the inputs of one auto-download decision. It gives condition handlers access to configs,
 * the download store and rescheduling through the Koin-injected UnitDownLoadManager.
 */
package com.oplus.rensalia.download.strategy.handler

import android.content.Context
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.UnitDownLoadManager
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.UpdateEvent
import app.event.AIEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DownloadContext(
    val context: Context,
    val event: UpdateEvent,
    val factorEventMap: Map<EventId, AIEvent>,
    val fileList: List<AIFile>,
    val sizeLimit: Long,
    val heavyUpdateConfig: HeavyUnitsUpdateConfig?,
    // 是否是大包unit
    val isHeavy: Boolean
) : KoinComponent {
    // 更新配置
    val updateConfig by lazy {
        CommonUnitStore.getUpdateConfig(context)
    }

    // 需要重试下载的时间
    var retryTime: Long = 0

    /**
     * Resolved from Koin on first use, so the manager must be registered before either schedule
     * method runs.
     */
    private val unitDownLoadManager by inject<UnitDownLoadManager>()
    val updateStore by lazy { AutoDownloadUnitStore }
    /**
     * A null defaultRetryDelay gives 15 minutes, 900,000 ms; defaultHeavyDelay applies the same
     * rule to retryDelayMinute.
     */
    val defaultDelay by lazy {
        (updateConfig?.defaultRetryDelay ?: 15) * 60 * 1000L
    }
    val defaultHeavyDelay by lazy {
        (heavyUpdateConfig?.retryDelayMinute ?: 15) * 60 * 1000L
    }

    // 设置调度网络状态为wifi
    fun scheduleWifiRetry(delayGap: Long) {
        unitDownLoadManager.scheduleUpdateNeedWifi(delayGap, 1004, false)
    }

    /**
     * Sets the "already_set_heavy_auto_download_job" flag to true after asking for the heavy job.
     * HeavyDownloadCallback clears it again when the job succeeds, fails or is cancelled.
     */
    fun scheduleDownload(delayGap: Long = defaultHeavyDelay) {
        unitDownLoadManager.scheduleHeavyJob(delayGap, false)
        // 调度的时候，将标记更新，表示当前已经调度
        updateStore.getCommonRW().putBoolean("already_set_heavy_auto_download_job", true)
    }

    companion object {
        /**
         * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
         */
        const val THREE_DAYS_TIME_MILLIS = 3 * 24 * 60 * 60 * 1000L
    }
}
