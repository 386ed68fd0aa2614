/*
 * Handles clicks on the multimodal download button of an OfflineLargeModelFragment by mapping the
 * button's state to an action. Depending on the state, it starts a download (after privacy consent
 * if needed), cancels the install, uninstalls, or shows a tip.
 */
package com.oplus.rensalia.settings

import android.view.View
import android.widget.Toast
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.NetworkUtils
import com.oplus.rensalia.settings.common.UIController

class OfflineLargeModelDownloadClickListener(private val fragment: OfflineLargeModelFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            with (fragment) {
                sceneName = "ai_mllm_all"
                if(SdkUtils.isDuplicateClick()){
                    return
                }

                when (multimodalButton?.state) {
                    0 -> {
                        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                            // When privacy consent is still needed, the download is not started
                            // here; OfflineLargeModelPrivacyCallback, built with false and the
                            // fragment, receives the dialog's outcome.
                            if (UIController.isNeedApplyPrivacy(hostActivity)) {
                                UIController.showPrivacyDialog(
                                    hostActivity, OfflineLargeModelPrivacyCallback(false, fragment),
                                    hostActivity.packageName, "llm")
                            } else {
                                viewModel?.startMultimodalDownload(hostActivity, false)
                            }
                        } else {
                            showErrorDialog()
                        }
                    }

                    1 -> {
                        showCancelInstallDialog()
                    }

                    3 -> {
                        showUninstallDialog()
                    }

                    // State 4 only shows the uninstall-while-updating tip. A null button, or any
                    // state besides 0, 1, 3 and 4, falls through with no action.
                    4 -> {
                        Toast.makeText(
                            context,
                            R.string.offline_large_model_uninstall_when_update_tips,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }
}
