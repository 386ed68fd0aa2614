/*
 * Handles clicks on the multimodal update button of an OfflineLargeModelFragment, either starting
 * the multimodal download or offering to cancel the install, depending on the button's state.
 */
package com.oplus.rensalia.settings

import android.view.View
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.ai.ui.base.util.NetworkUtils

class MllmDownloadClickListener(private val fragment: OfflineLargeModelFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            with (fragment) {
                sceneName = "ai_mllm_all"
                // sceneName is set before this check, so a tap dropped as a duplicate still leaves
                // the scene as "ai_mllm_all".
                if(SdkUtils.isDuplicateClick()){
                    return
                }

                // A null button or any state other than 0 and 1 does nothing.
                when (multimodalUpdateButton?.state) {
                    0 -> {
                        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                            viewModel?.startMultimodalDownload(hostActivity, false)
                            multimodalButton?.state = 4
                                } else {
                                    showErrorDialog()
                                }
                            }

                    1 -> {
                        showCancelVisionInstallDialog()
                    }
                }
            }
        }
}
