/*
 * Handles menu preference clicks by type: 0 opens the privacy activity from an
 * AiServicePlatformFragment, and any other value shows the "ai_caption_card" use-type popup on an
 * OfflineLargeModelFragment. The target is cast per branch, and every click returns true.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.HighlightablePreferenceFragment
import android.util.Log
import androidx.preference.Preference
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.rensalia.settings.common.UIController
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel

class OfflineLargeModelMenuClickListener(
    val target: HighlightablePreferenceFragment,
    val type: Int
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (type) {
            0 -> {
                val fragment: AiServicePlatformFragment = target as AiServicePlatformFragment
                UIController.startPrivacyActivity(fragment.currentActivity)
            }

            else -> {
                val fragment: OfflineLargeModelFragment = target as OfflineLargeModelFragment
                val p = fragment.smartFillUseType?.getItemView()
                // The default use type stands unless a view model exists. In that case it becomes
                // the fallback for getOfflinePkgUseType, and the view model serves only as a null
                // check.
                var useType = AiUseTypeRegistry.getDefaultUseType("ai_caption_card")
                fragment.viewModel?.let {
                    useType = OfflineLargeViewModel.getOfflinePkgUseType("ai_caption_card", useType)
                }
                Log.i("RensaLia-UI-OfflineLargeModelFragment", "smartFillMenuPreference click with useType: $useType, ${p != null}")
                // The popup shows even when the anchor item view is null.
                fragment.showUseTypePopup(p, useType,
                        AiUseTypeRegistry.getSupportedUseTypes("ai_caption_card"),
                        "ai_caption_card")
            }
        }
        return true
    }
}
