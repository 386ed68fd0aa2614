/*
 * Finishes setting up the multimodal group row of an OfflineLargeModelFragment when its preference
 * view is bound. It stores the status text and the download button on the fragment and gives the
 * button an OfflineLargeModelDownloadClickListener. It then re-queries the "ai_mllm_all" model,
 * replays any cached multimodalState through showRetryOrHandle and restores the download status.
 */
package com.oplus.rensalia.settings

import android.view.View
import android.widget.TextView
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.CustomCOUIPreference

class MultimodalGroupBindViewCallback(private val fragment: OfflineLargeModelFragment) : CustomCOUIPreference.OnBindViewCallback{

        override fun onBindView(view: View?) {
            with(fragment) {
                view?.findViewById<TextView>(R.id.group_name)
                multimodalStatusView = view?.findViewById(R.id.model_name)
                multimodalButton = view?.findViewById(R.id.btnDownload)
                multimodalButton?.setOnClickListener(OfflineLargeModelDownloadClickListener(fragment))
                //查询模型状态
                AppLogger.info("OfflineLargeModelFragment", "after init multimodalGroupView, queryData again")
                viewModel?.queryData("ai_mllm_all")
                // When no multimodalState is cached on the fragment, this replay is skipped.
                multimodalState?.let { state ->
                    showRetryOrHandle(
                        state,
                        "ai_mllm_all",
                        getString(R.string.offline_large_model_multimodal_group)
                    )
                }
                restoreDownloadStatus()
                AppLogger.info("OfflineLargeModelFragment", "init success MultiGroupView")
            }
    }
}
