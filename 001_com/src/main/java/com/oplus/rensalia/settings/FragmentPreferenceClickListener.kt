/*
 * Dispatches preference clicks by clickType: 0 serves AiServicePlatformFragment, 1 serves
 * AIGCDetailFragment, and any other value serves OfflineLargeModelFragment. The fragment is cast
 * to its branch's type, so a mismatched pair throws ClassCastException. Branches 0 and 1 drop
 * duplicate clicks, then either show the privacy dialog with a listener that receives its result
 * or run the update check directly. The last branch shows the "aigc_call_summary" use-type popup.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCDetailFragment
import com.garberex.appcompat.preference.COUIPreferenceFragment
import com.heytap.mspsdk.util.SdkUtils
import android.util.Log
import androidx.preference.Preference
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.rensalia.settings.common.UIController
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel

class FragmentPreferenceClickListener(val fragment: COUIPreferenceFragment, val clickType: Int) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        return when (clickType) {
            0 -> {
                fragment as AiServicePlatformFragment
                // A duplicate click returns false, reporting the click as not handled.
                if (SdkUtils.isDuplicateClick()) {
                    false
                } else {
                    // The check listener is wrapped in the privacy callback, which invokes it with
                    // the dialog result.
                    if (UIController.isNeedApplyPrivacy(fragment.currentActivity)) {
                        UIController.showPrivacyDialog(
                            fragment.currentActivity,
                            AiServicePlatformPrivacyCallback(
                                PluginUpdateCheckListener(fragment),
                                fragment
                            ),
                            fragment.currentActivity.packageName,
                            "engine"
                        )
                    } else if (!fragment.isLoading) {
                        // The check listener emits the loading state, keeping the current status,
                        // and runs the check with its callback.
                        PluginUpdateCheckListener(fragment)(true)
                    }
                    // Returns true whether the dialog was shown, the check ran, or the click was
                    // skipped because loading was already under way.
                    true
                }
            }

            1 -> {
                fragment as AIGCDetailFragment
                if (SdkUtils.isDuplicateClick()) return false
                // A missing button counts as state 0; states 1 and 3 take the click and do
                // nothing.
                val state = fragment.downloadButton?.state ?: 0
                if (state == 1 || state == 3) {
                    return true
                }
                val viewModel = fragment.viewModel
                val detailState = viewModel?.detailState
                // An enabled local model with version state 2 and download state 4 also takes the
                // click without action. The download callback sets state 4 on failure code 116.
                if (viewModel != null && detailState?.localEnable == true &&
                    detailState.versionState == 2 &&
                    detailState.downloadState == 4
                ) {
                    return true
                }
                // Here AIGCDetailCheckListener itself is the privacy callback.
                if (UIController.isNeedApplyPrivacy(fragment.getAIGCActivity())) {
                    UIController.showPrivacyDialog(
                        fragment.getAIGCActivity(),
                        AIGCDetailCheckListener(fragment),
                        (fragment.getAIGCActivity()).packageName,
                        "llm"
                    )
                } else {
                    val listener = AIGCDetailCheckListener(fragment)
                    // With no view model, no check runs, but the click still returns true.
                    fragment.viewModel?.let {
                        UIController.checkAIOfflineLLMUpdate(
                            it.applicationContext,
                            it.getOapKey(),
                            listener
                        )
                    }
                }
                true
            }
            else -> {
                fragment as OfflineLargeModelFragment
                val p = fragment.voiceScribeUseType?.getItemView()
                // The registry default is used as-is without a view model. Otherwise it is passed
                // as the fallback to getOfflinePkgUseType, and the view model is only checked for
                // null.
                var useType = AiUseTypeRegistry.getDefaultUseType("aigc_call_summary")
                fragment.viewModel?.let {
                    useType = OfflineLargeViewModel.getOfflinePkgUseType("aigc_call_summary", useType)
                }
                // The log records whether the anchor view was found; the popup is shown even when
                // it is null.
                Log.i("RensaLia-UI-OfflineLargeModelFragment", "voiceScribeMenuPreference click with useType: $useType, ${p != null}")
                fragment.showUseTypePopup(p, useType,
                        AiUseTypeRegistry.getSupportedUseTypes("aigc_call_summary"),
                        "aigc_call_summary")
                true
            }
        }
    }
}
