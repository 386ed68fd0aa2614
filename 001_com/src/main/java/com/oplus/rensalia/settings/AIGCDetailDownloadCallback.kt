/*
 * Turns download events into state updates on an AIGCDetailViewModel, and turns a privacy-dialog
 * result into auto-download switch changes on an AIGCHomeFragment. The one target is cast inside
 * each callback, so an instance built for one role throws ClassCastException if called in the
 * other. Progress callbacks work out a percentage from offset and full size and hand it, with a
 * state code, to emitState. Failure and success write detailState fields directly and then call
 * updateDetailState. onQuery either re-emits progress for a record or refreshes the detail state.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCHomeFragment
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.NetworkUtils
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadListener
import com.oplus.rensalia.download.core.DownloadStatusKt.isFinished
import com.oplus.rensalia.settings.common.PrivacyCallBack
import com.oplus.rensalia.settings.common.UIController
import com.oplus.rensalia.settings.viewmodel.AIGCDetailViewModel

private const val VIEW_MODEL_TAG = "AIGCDetailViewModel"

/**
 * Shared callback: [target] is an [AIGCDetailViewModel] for download events
 * and an [AIGCHomeFragment] for the privacy result.
 */
class AIGCDetailDownloadCallback(val target: Any) : PrivacyCallBack,
    DownloadListener {
    /**
     * The cast runs on every access, so every download callback needs target to be an
     * AIGCDetailViewModel.
     */
    private val viewModel: AIGCDetailViewModel
        get() = target as AIGCDetailViewModel

    override fun onCancel() {
        AppLogger.i(VIEW_MODEL_TAG, "onCancel")
        viewModel.emitState(1)
    }

    override fun onFail(code: Int) {
        AppLogger.e(VIEW_MODEL_TAG, "download fail, code = $code")
        // Code 116 maps to download state 4, and every other failure code maps to 6.
        viewModel.detailState.downloadState =
            if (code == 116) 4
                                else 6
        viewModel.updateDetailState()
    }

    override fun onInstall() {
        AppLogger.d(VIEW_MODEL_TAG, "onInstall")
        viewModel.emitState(3)
    }

    override fun onPrepare(fullSize: Long, offsetSize: Long) {
        AppLogger.d(
            VIEW_MODEL_TAG,
            "onPrepare [fullSize = $fullSize, offsetSize = $offsetSize]"
        )
        // A full size of zero or less gives 0 and avoids dividing by zero. For example, an offset
        // of 250 of 1000 gives 25.0.
        val progress = if (fullSize <= 0) 0f else (offsetSize * 100f / fullSize)
        viewModel.emitState(2, progress)
    }

    override fun onPrivacyAgreed(result: Boolean) {
        val fragment = target as AIGCHomeFragment
        fragment.autoDownloadPreference?.isChecked = result
        UIController.setLocalLLMAutoDownloadSwitch(result)
        if (result) {
            AIGCHomeFragment.trackAutoDownloadSwitch(true)
        }
    }

    override fun onProgress(fullSize: Long, offsetSize: Long, downloadSize: Long) {
        AppLogger.d(
            VIEW_MODEL_TAG,
            "onProgress [fullSize = $fullSize, offsetSize = $offsetSize]"
        )
        // The cap keeps progress events below 100; in this class only onSuccess writes 100. For
        // example, an offset equal to the full size gives 100, which is lowered to 99.9.
        val progress = (if (fullSize <= 0) 0f else (offsetSize * 100f / fullSize)).coerceAtMost(99.9f)
        viewModel.emitState(2, progress)
    }

    override fun onQuery(info: DownloadInfo) {
        AppLogger.i(VIEW_MODEL_TAG, "onQuery $info ")
        val viewModel = viewModel
        AppLogger.d(VIEW_MODEL_TAG, "checkDownloadInfo ")
        // Progress is emitted again only when isFinished accepts the status and the network is up;
        // otherwise the stored detail state is republished.
        if (isFinished(info.status) && NetworkUtils.isNetworkAvailable(viewModel.applicationContext)) {
            AppLogger.i(VIEW_MODEL_TAG, "restoreDownloadCheck  ")
            val totalSize = info.totalBytes
            viewModel.emitState(
                2,
                if (totalSize > 0) info.downloadedBytes * 100f / totalSize else 0f,
                Pair(true, 1L)
            )
        } else {
            viewModel.updateDetailState()
            val sceneName = viewModel.getOapKey()
            AppLogger.i(VIEW_MODEL_TAG, "checkAICaptionStatus getSceneName = $sceneName")
            // Only the "ai_caption" scene key sets aiCaptionStatus to 1.
            if (sceneName == "ai_caption") {
                viewModel.aiCaptionStatus.value = 1
            }
        }
    }

    override fun onStart(fullSize: Long, offsetSize: Long) {
        AppLogger.d(
            VIEW_MODEL_TAG,
            "onStart [fullSize = $fullSize, offsetSize = $offsetSize]"
        )
        viewModel.emitState(2)
    }

    override fun onSuccess(fullSize: Long, downloadSize: Long, autoInstallAllowed: Boolean) {
        AppLogger.i(
            VIEW_MODEL_TAG,
            "onSuccess [fullSize = $fullSize, downloadSize = $downloadSize]"
        )
        // The percentage is written before updateDetailState, so the published state shows 100.
        viewModel.detailState.downloadedPercentage = 100f
        viewModel.updateDetailState()
    }
}
