/*
 * Serves as one callback object whose behaviour depends on what target really is. As an Epona
 * Call.Callback it passes each response to target as an ITransferCallback. As a preference click
 * listener it branches on type: type 0 opens the AIGC guide activity for the caption card from an
 * AIGCHomeFragment, and any other type shows the use-type popup for the "ai_caption" package on an
 * OfflineLargeModelFragment.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCHomeFragment
import android.util.Log
import androidx.preference.Preference
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.epona.Call
import com.oplus.epona.ITransferCallback
import com.oplus.epona.Response
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel

class AiCaptionMenuClickListener (private val target: Any , private val type: Int) : Call.Callback,
        Preference.OnPreferenceClickListener {
        override fun onReceive(response: Response) {
            (target as ITransferCallback).onReceive(response)
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            // Type 0 needs target to be an AIGCHomeFragment and every other type an
            // OfflineLargeModelFragment; a mismatch throws ClassCastException.
            return when (type) {
                0 -> (target as AIGCHomeFragment).startAIGCActivity(
                    R.string.guide_activity_boot_title_card_auto_fill,"ai_caption_card")

                else -> (target as OfflineLargeModelFragment).run {
                    val view = aiSearchUseType?.getItemView()
                    val pkgName = "ai_caption"
                    val defaultUseType = AiUseTypeRegistry.getDefaultUseType(pkgName)
                    val useType =
                        viewModel?.let { OfflineLargeViewModel.getOfflinePkgUseType(pkgName, defaultUseType) }
                            ?: defaultUseType
                    Log.i("RensaLia-UI-OfflineLargeModelFragment", "aiSearchMenuPreference click with useType: $useType, ${view != null}")
                    showUseTypePopup(view, useType, AiUseTypeRegistry.getSupportedUseTypes(pkgName), pkgName)
                    true
                }
            }
        }
    }
