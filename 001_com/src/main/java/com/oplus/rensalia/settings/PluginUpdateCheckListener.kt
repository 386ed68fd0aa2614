/*
 * Starts a plugin update check when invoked with true, and does nothing while offline or while the
 * fragment is already loading. It first emits a state with true as the first argument and the
 * current status, then asks UIController for an update check. On success, a positive size starts a
 * download through the view model, and a size of zero or less emits false with status 3. On
 * failure it emits false with the status kept, and error code 401 also shows a no-network toast.
 */
package com.oplus.rensalia.settings

import android.widget.Toast
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.runOnMain
import com.oplus.rensalia.settings.common.SettingsUpdateCallback
import com.oplus.rensalia.settings.common.UIController

class PluginUpdateCheckListener(
    private val fragment: AiServicePlatformFragment,
) : (Boolean) -> Unit {

    override operator fun invoke(isOnline: Boolean) {
        if (isOnline) {
            // Guards against overlapping checks, since isLoading follows downloadState from the
            // fragment's uiState collector.
            if (fragment.isLoading) return

            fragment.viewModel.apply {
                // Emitted before the check starts, leaving currentState.status unchanged.
                emitState(true, currentState.status, null)
            }
            UIController.checkAISettingsUpdate(
                fragment.currentActivity,
                object : SettingsUpdateCallback {
                    override fun onSuccess(checkSize: Long) {
                        AppLogger.info(
                            TAG,
                            "check plugin update success : $checkSize"
                        )
                        // Switches to the main thread before using the view model; e.g. checkSize
                        // 5000 starts a download of that size, while 0 only emits a state.
                        runOnMain {
                            if (checkSize > 0) {
                                fragment.viewModel
                                    .startDownload(fragment.currentActivity, checkSize)
                            } else {
                                val viewModel = fragment.viewModel
                                AppLogger.info("RensaLiaSettingsViewModel", "updateDownloadStateFlow ")
                                viewModel.emitState(false, 3, null)
                            }
                        }
                    }

                    override fun onFail(errorCode: Int) {
                        AppLogger.info(
                            TAG,
                            "check plugin update fail : $errorCode"
                        )
                        fragment.viewModel.apply {
                            // Emitted directly, without runOnMain, unlike the success path; the
                            // status is kept as it was.
                            emitState(false, currentState.status, null)
                        }
                        // network unavailable
                        if (errorCode == 401) {
                            runOnMain {
                                Toast.makeText(
                                    fragment.currentActivity,
                                    R.string.guide_activity_setting_no_network,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    // Progress reports are ignored, so only the final result changes state.
                    override fun onProgress(progress: Int) { }
                }
            )
        }
    }

    companion object {
        /**
         * Same tag as the fragment, so this class logs under the fragment's name.
         */
        private const val TAG = "AiServicePlatformFragment"
    }
}
