/*
 * Tracks the download and install state of one detection feature's model package, chosen by
 * detectName, and publishes it as flows for the detail screen. updateDetailState reads sizes and
 * validity from UIController, writes them into the current detailState, then calls emitState.
 * emitState clones that object with the chosen state, emits the clone on a replayed shared flow
 * and makes it the new detailState. clearAll uninstalls the package and rebuilds the state from a
 * fresh default, and showDownloadDialog starts a download whose progress reaches uiCallback. The
 * offline package use type is kept in its own state flow, which is reloaded from UIController
 * after every write.
 */
package com.oplus.rensalia.settings.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aigc.data.AIGCDetailData
import app.download.request.DownloadRequest
import app.download.request.DownloadTexts
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.aiunit.settings.AIGCDetailActivity
import com.oplus.rensalia.settings.AIGCDetailDownloadCallback
import com.oplus.rensalia.settings.common.UIController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AIGCDetailViewModel(
    val applicationContext: Context,
    val detectName: String,
    private val titleId: Int,
) : ViewModel() {

    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Built on first access. When UIController gives a flow, mask 3 maps to true and mask 2 to
     * false. When it gives null, a flow that stays true is used instead.
     */
    val localSwitchStateFlow: Flow<Boolean> by lazy {
        // switch values 1 and 3 count as enabled
        UIController.getLocalDetectSwitchFlow(detectName, 3, true)?.map { mask ->
            mask == 1 || mask == 3
        } ?: flowOf(true).distinctUntilChanged().stateIn(
            scope = viewModelScope,
            started = SharingStarted.Lazily,
            initialValue = true
        )
    }

    /**
     * Holds 0 until initData or setOfflinePkgUseType reads the stored type.
     */
    private val offlinePkgUseTypeState = MutableStateFlow(0)
    val offlinePkgUseTypeFlow = offlinePkgUseTypeState.asStateFlow()

    private val statusState = MutableStateFlow(0)
    val statusFlow = statusState.asStateFlow()

    /**
     * Written from IO coroutines and read on caller threads. updateDetailState changes fields of
     * the current object in place, and emitState then replaces it with a clone.
     */
    @Volatile
    var detailState: AIGCDetailData = AIGCDetailData()

    private val detailEvents = MutableSharedFlow<AIGCDetailData>(replay = 1)
    val detailFlow = detailEvents.asSharedFlow().filterNotNull()

    /**
     * This is the listener set on every DownloadRequest built in showDownloadDialog.
     */
    internal val uiCallback = AIGCDetailDownloadCallback(this)
    val backRef = AIGCDetailDownloadCallback(this)

    /** Set to 1 once a query finds the caption model not finished. */
    val aiCaptionStatus = MutableStateFlow(0)

    /**
     * Runs on IO. It uninstalls the package for getOapKey and waits 250 ms before resetting
     * detailState. It then re-reads sizes and validity through updateDetailState, so the emitted
     * state is built from a blank object and not from the old progress.
     */
    fun clearAll() {
        viewModelScope.launch(ioDispatcher) {
            AppLogger.i(TAG, "uninstall, uninstall")
            UIController.uninstall(getOapKey())
            delay(250)
            detailState = AIGCDetailData()
            updateDetailState()
        }
    }

    /**
     * The override applies only strictly between 99.4 and 100, whatever state is passed. For
     * example, 99.5 gives state 3, while 99.4 and 100 keep the given state. info is passed to the
     * clone unchanged.
     */
    fun emitState(state: Int, percentage: Float = detailState.downloadedPercentage, info: Pair<Boolean, Long>? = null) {
        // a percentage just below 100 is reported as state 3
        val realState = if (percentage > 99.4f && percentage < 100f) {
            3
        } else {
            state
        }
        val data = AIGCDetailData.clone(detailState, realState, percentage, info)
        AppLogger.d(TAG, "emit  $data")
        // detailState is replaced at once; the emit starts in the caller's thread and moves to IO
        // only if it suspends. With replay = 1, a late collector still receives the last emitted data.
        viewModelScope.launch(ioDispatcher, start = CoroutineStart.UNDISPATCHED) {
            detailEvents.emit(data)
        }
        detailState = data
    }

    /**
     * The key chosen here is used for every UIController call and for the download scene. Any
     * detectName not listed falls back to "ai_caption".
     */
    fun getOapKey(): String = when (detectName) {
        "aigc_call_summary" -> "local_call_summary_oap"
        "aigc_sdinpainting" -> "local_call_inpaint_oap"
        "ai_caption_card" -> "ai_caption_card"
        else -> "ai_caption"
    }

    /**
     * Refreshes the download state first, then loads the offline type with default 0, both on IO.
     */
    fun initData() {
        AppLogger.d(TAG, "initData  ")
        viewModelScope.launch(ioDispatcher) {
            updateDetailState()
            offlinePkgUseTypeState.emit(UIController.getOfflinePkgUseType(detectName, 0))
        }
    }

    /**
     * Reads the value back after writing it, so the flow shows what UIController stored and not
     * simply the argument.
     */
    fun setOfflinePkgUseType(type: Int) {
        viewModelScope.launch {
            UIController.setOfflinePkgUseType(detectName, type)
            offlinePkgUseTypeState.emit(UIController.getOfflinePkgUseType(detectName, 0))
        }
    }

    /**
     * Shows nothing when the state is neither 2 nor 3 and UIController reports 0 bytes left to
     * download.
     */
    fun showDownloadDialog(currentActivity: AIGCDetailActivity, pause: Boolean) {
        if (detailState.downloadState != 2 &&
            detailState.downloadState != 3 &&
            UIController.getNeedDownloadSize(getOapKey()) == 0L) {
            return
        }
        val titleStr = currentActivity.getString(titleId)
        val request = DownloadRequest()
        request.apply {
            sceneName = getOapKey()
            this.listener = uiCallback
            // With pause true, the progress UI is on and retry and resume are off. With pause
            // false, it is the other way round.
            this.enableProgressUI = pause
            this.allowRetry = !pause
            this.allowResume = !pause
            this.enableAutoInstall = true
            // The pending intent reopens AIGCDetailActivity with the detect name and title id as
            // extras, using request code 100.
            this.callbackPendingIntent = CommonUtils.createActivityPendingIntent(currentActivity, "com.oplus.aiunit.settings.AIGCDetailActivity", Bundle().also {
                it.putString("last_aigc_detail_detect_name", detectName)
                it.putInt("last_aigc_detail_title_id", titleId)
            }, 100)
            options = DownloadTexts().apply {
                title = currentActivity.getString(R.string.dialog_download_aigc_title)
                description = currentActivity.getString(R.string.dialog_download_aigc_content_with_tips)
                downloadRetryTerm = currentActivity.getString(R.string.notice_plugin_download_fail_tips, titleStr)
                installRetryTerm = currentActivity.getString(R.string.notice_plugin_install_fail_tips, titleStr)
                downloadingTerm = currentActivity.getString(R.string.notice_plugin_downloading_tips, titleStr)
                downloadCompleteTerm = currentActivity.getString(R.string.notice_plugin_download_success_tips, titleStr)
            }
        }
        UIController.startDownload(currentActivity, request)
    }

    /**
     * Makes blocking UIController calls and is reached from IO coroutines in initData and
     * clearAll.
     */
    fun updateDetailState() {
        var state = detailState.downloadState
        val needDownload = UIController.getNeedDownloadSize(getOapKey())
        val localSize = UIController.getLocalFileSize(getOapKey())
        val localEnable = UIController.checkLocalValid(getOapKey())
        // A valid local package moves any state except 2 to 4. For example, state 0 with a valid
        // package becomes 4, and 2 stays 2.
        if (localEnable && state != 2) {
            state = 4
        }
        // 2: valid and nothing left to download, 1: valid with data left to download, 0: otherwise
        val versionState = if (localEnable && needDownload > 0L) 1 else if (localEnable && needDownload == 0L) 2 else 0

        detailState.localSize = localSize
        detailState.needDownloadSize = needDownload
        detailState.totalSize = localSize + needDownload
        // Seeds the progress only while it is still 0 and both sizes are positive, so totalSize is
        // never 0 here. The value is a percentage, e.g. 30 local and 70 to download give
        // 30 / 100 * 100 = 30.
        if (detailState.downloadedPercentage == 0f && localSize > 0L && needDownload > 0L) {
            detailState.downloadedPercentage = localSize * 100f / detailState.totalSize
            AppLogger.i(TAG, "updateDetailState: percentage is ${detailState.downloadedPercentage}")
        }
        detailState.versionState = versionState
        detailState.localEnable = localEnable
        AppLogger.i(TAG, "updateDetailState: $localSize $localEnable")
        // emitState's percentage defaults to detailState.downloadedPercentage, so a progress value
        // seeded above is carried into the clone along with the sizes set here.
        emitState(state)
    }

    override fun onCleared() {
        super.onCleared()
        AppLogger.i(TAG, "onCleared")
    }

    companion object {
        private const val TAG = "AIGCDetailViewModel"
    }
}
