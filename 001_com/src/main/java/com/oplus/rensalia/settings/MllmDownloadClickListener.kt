package com.oplus.rensalia.settings

import android.view.View
import com.heytap.mspsdk.util.c_2
import com.oplus.ai.ui.base.util.NetworkUtils

class MllmDownloadClickListener(private val fragment: OfflineLargeModelFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            with (fragment) {
                // Set before the early return, so the scene name changes even when the click is
                // ignored.
                sceneName = "ai_mllm_all"
                if(c_2.h()){
                    return
                }

                // Only states 0 and 1 react. Any other state, or a null button, does nothing.
                when (multimodalUpdateButton?.state) {
                    0 -> {
                        // Without a network no download starts, and an error dialog is shown
                        // instead.
                        if (NetworkUtils.isNetworkAvailable(getHostActivity())) {
                            viewModel?.startMultimodalDownload(getHostActivity(), false)
                            multimodalButton?.setState(4)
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
