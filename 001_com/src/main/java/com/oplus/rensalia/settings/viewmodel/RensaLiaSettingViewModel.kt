package com.oplus.rensalia.settings.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import app.download.request.DownloadRequest
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadListener
import com.oplus.rensalia.settings.common.UIController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of the AI service platform page: the global and WLAN auto-download switches, and the
 * settings update ("ai_settings") with its check and download.
 */
class RensaLiaSettingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * downloadState: a check or download is running. status: the settings update's status, as the
     * download manager reports it (4 downloading, 6 success, 7 fail, 8 canceled), or 3 once a
     * check found nothing to download. progress: percent downloaded.
     */
    data class SettingsState(val downloadState: Boolean, val status: Int, val progress: Int) {
        /** A check has finished and found the settings up to date. */
        val checkState: Boolean get() = status == 3
    }

    private val globalSwitchState = MutableStateFlow(false)
    val globalSwitchFlow: StateFlow<Boolean> = globalSwitchState.asStateFlow()

    private val wlanUpdateState = MutableStateFlow(false)
    val wlanUpdateStateFlow: StateFlow<Boolean> = wlanUpdateState.asStateFlow()

    private val settingsState = MutableStateFlow(SettingsState(false, -1, 0))
    val uiState: StateFlow<SettingsState> = settingsState.asStateFlow()

    val currentState: SettingsState get() = settingsState.value

    /** Receives the query and the download of the settings update. */
    val queryListener = object : DownloadListener {
        override fun onQuery(info: DownloadInfo) =
            emitState(info.status == 4, info.status, percent(info.downloadedBytes, info.totalBytes))

        override fun onCancel() = emitState(false, 8, null)

        override fun onFail(error: Int) = emitState(false, 7, null)

        override fun onInstall() = emitState(true, currentState.status, null)

        override fun onPrepare(currentBytes: Long, totalBytes: Long) =
            emitState(true, 4, percent(currentBytes, totalBytes))

        override fun onProgress(currentBytes: Long, totalBytes: Long, speed: Long) =
            emitState(true, 4, percent(currentBytes, totalBytes))

        override fun onStart(currentBytes: Long, totalBytes: Long) =
            emitState(true, 4, percent(currentBytes, totalBytes))

        override fun onSuccess(currentBytes: Long, totalBytes: Long, isFinished: Boolean) =
            emitState(!isFinished, if (isFinished) 3 else 4, percent(currentBytes, totalBytes))
    }

    /** A null progress keeps the current one. */
    fun emitState(downloadState: Boolean, status: Int, progress: Int?) {
        settingsState.value = SettingsState(downloadState, status, progress ?: currentState.progress)
    }

    /** Reads both switches from where UIController stores them. */
    fun initData() {
        globalSwitchState.value = UIController.isAIGlobalSwitchEnable()
        wlanUpdateState.value = UIController.isWlanAutoDownloadEnable(getApplication())
    }

    fun setWlanAutoDownloadStatus(enable: Boolean) {
        UIController.setWlanAutoDownloadStatus(enable)
        wlanUpdateState.value = enable
    }

    fun setGlobalSwitchStatus(enable: Boolean) {
        UIController.setAIGlobalSwitchStatus(enable)
        globalSwitchState.value = enable
    }

    /** Downloads the settings update that a check found ([size] bytes); its progress comes to queryListener. */
    fun startDownload(context: Context, size: Long) {
        AppLogger.info(TAG, "startDownload $size")
        emitState(true, 4, 0)
        UIController.startDownload(context, DownloadRequest(sceneName = "ai_settings", listener = queryListener))
    }

    private fun percent(currentBytes: Long, totalBytes: Long): Int =
        if (totalBytes > 0) (currentBytes * 100 / totalBytes).toInt() else 0

    companion object {
        private const val TAG = "RensaLiaSettingsViewModel"
    }
}
