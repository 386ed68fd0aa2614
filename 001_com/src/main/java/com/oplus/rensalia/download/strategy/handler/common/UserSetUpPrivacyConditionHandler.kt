/*
 * Blocks auto-download during first-boot setup, but only while the privacy agreement is pending;
 * an incomplete user setup then fails the check. The failure path schedules a Wi-Fi retry and
 * reports result code 0, together with the context's retryTime and the units' success time, to the
 * injected tracking sink.
 */
package com.oplus.rensalia.download.strategy.handler.common

import com.oplus.ai.ui.base.util.CommonUtils
import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import tracking.TrackDataSink
import org.koin.core.component.inject

class UserSetUpPrivacyConditionHandler : DownloadConditionHandler() {

    companion object {
        private const val TAG = "UserSetUpPrivacyConditionHandler"
    }

    /**
     * Koin's inject() resolves the sink lazily, on first access, so the lookup happens only when a
     * result is reported.
     */
    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        // With no agreement pending, setup state is never read and the condition passes.
        if (SwitchCompat.isPrivacyAgreementPending()) {
            if (!CommonUtils.isUserSetupComplete(downloadContext.context)) {
                LogUtil.info(TAG, "autoDownloadFile boot setup not complete!")
                return false
            }
        }
        return true
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        // retry after 5 minutes
        downloadContext.scheduleWifiRetry(300000L)
        AutoDownloadResultCollector.trackAutoDownloadResult(
            0,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }
}
