/*
 * Wires up the download section of an AIGCDetailFragment once its custom preference view is bound.
 * It asks UIController for data under the view model's getOapKey() value and stores the found
 * child views back on the fragment. It then draws the current detail state, hooks up the download
 * button's click and posts a follow-up runnable to the button.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCDetailFragment
import android.view.View
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.dcs.MultiDispatchRunnable
import com.oplus.rensalia.settings.common.CustomCOUIPreference
import com.oplus.rensalia.settings.common.UIController

class AigcDetailBindViewCallback(private val fragment: AIGCDetailFragment) : CustomCOUIPreference.OnBindViewCallback {
        override fun onBindView(view: View?) {
            AppLogger.info("AIGCDetailFragment", "initView")
            fragment.viewModel?.let { viewModel ->
                UIController.queryByName(viewModel.getOapKey(), viewModel.uiCallback)
            }
            fragment.sizeText = view?.findViewById(R.id.offlineFileSize)
            fragment.tipText = view?.findViewById(R.id.checkVersion)
            fragment.downloadButton = view?.findViewById(R.id.downloadBtn)
            fragment.rootLayout = view?.findViewById(R.id.offlineDownloadLayout)
            fragment.handleDownloadState(fragment.viewModel?.detailState)
            fragment.downloadButton?.setOnClickListener(fragment::onClickButton)
            // The runnable is posted rather than run directly, so it runs later on the UI thread,
            // after this bind has returned.
            fragment.downloadButton?.let { button ->
                button.post(MultiDispatchRunnable(fragment, button, 1))
            }
        }
    }
