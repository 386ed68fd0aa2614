package com.oplus.rensalia.settings

import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.runOnMain
import com.oplus.aiunit.settings.AIGCDetailFragment
import com.oplus.rensalia.settings.common.PrivacyCallBack
import com.oplus.rensalia.settings.common.SettingsUpdateCallback
import com.oplus.rensalia.settings.common.UIController

/**
 * The AIGC detail page's update check (branch 1 of FragmentPreferenceClickListener): a model with
 * something to fetch opens the download dialog, and a failure without a network (401) shows a
 * toast. As the privacy dialog's callback it runs the check once privacy is agreed.
 */
class AIGCDetailCheckListener(private val fragment: AIGCDetailFragment) : SettingsUpdateCallback,
    PrivacyCallBack {
    override fun onSuccess(checkSize: Long) {
        AppLogger.i("AIGCDetailFragment", "check offline llm update success : $checkSize")
        if (checkSize > 0) {
            runOnMain { fragment.viewModel?.showDownloadDialog(fragment.getAIGCActivity(), false) }
        }
    }

    override fun onFail(code: Int) {
        AppLogger.i("AIGCDetailFragment", "check offline llm update fail : $code")
        if (code == 401) {
            fragment.showToastMain(R.string.guide_activity_setting_no_network)
        }
    }

    override fun onProgress(progress: Int) {}

    override fun onPrivacyAgreed(result: Boolean) {
        if (result) {
            fragment.viewModel?.let { UIController.checkAIOfflineLLMUpdate(it.applicationContext, it.getOapKey(), this) }
        }
    }
}
