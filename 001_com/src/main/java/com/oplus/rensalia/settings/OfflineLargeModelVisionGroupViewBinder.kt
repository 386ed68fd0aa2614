/*
 * On view binding, stores the vision group's title, status and download button on the fragment,
 * wires the button with type 1, and sets the group title. It then queries "ai_lvm_all" again,
 * applies any known visionState, and restores download status. These steps run in that order after
 * the views are assigned.
 */
package com.oplus.rensalia.settings

import android.view.View
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.CustomCOUIPreference

class OfflineLargeModelVisionGroupViewBinder(
    val fragment: OfflineLargeModelFragment
) : CustomCOUIPreference.OnBindViewCallback {
    override fun onBindView(view: View?) {
        fragment.multimodalSummaryView = view?.findViewById(R.id.group_name)
        fragment.visionStatusView = view?.findViewById(R.id.model_name)
        fragment.visionButton = view?.findViewById(R.id.btnDownload)
        // A null view leaves the button null, so no listener is attached.
        fragment.visionButton?.setOnClickListener(com.garberex.appcompat.searchview.DispatchClickListener(fragment, 1))
        fragment.multimodalSummaryView?.setText(R.string.offline_large_model_visual_group)
        AppLogger.i(
            "OfflineLargeModelFragment",
            "after init visionGroupView, queryData again"
        )
        fragment.viewModel?.queryData("ai_lvm_all")
        // The retry or handle step is skipped while no vision state is known.
        fragment.visionState?.let {
            fragment.showRetryOrHandle(
                it,
                "ai_lvm_all",
                fragment.getString(R.string.offline_large_model_visual_group)
            )
        }
        // Runs on every bind, after the query and state steps.
        fragment.restoreDownloadStatus()
        AppLogger.i(
            "OfflineLargeModelFragment",
            "init success VisionGroupView"
        )
    }
}
