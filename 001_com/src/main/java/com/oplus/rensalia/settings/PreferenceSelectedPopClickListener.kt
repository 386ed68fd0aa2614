/*
 * Applies the user's choice from a use-type popup menu. The picked row maps to a use type, which
 * is saved in the view model for the named package and tracked as an analytics event. The type is
 * then shown as the matching preference's summary, and the popup is dismissed.
 */
package com.oplus.rensalia.settings

import android.view.View
import android.widget.AdapterView
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.UIController
import app.popup.PopupMenu

class PreferenceSelectedPopClickListener(private val type: Int, private val selectList: ArrayList<Int>,
       private val fragment: OfflineLargeModelFragment,
       private val name: String,
       private val menu: PopupMenu
) : AdapterView.OnItemClickListener {
        override fun onItemClick( s: AdapterView<*>?, v: View?, i: Int, l: Long) {
            AppLogger.debug("OfflineLargeModelFragment", "showPreferenceSelectedPop $i $type")
            // Positions below 1 are ignored and leave the popup open; position i reads
            // selectList[i - 1], so i = 2 picks the list's second entry.
            if (i < 1) {
                return
            }
            val useType = (selectList[i - 1] as Number).toInt()
            fragment.run {
                AppLogger.debug("OfflineLargeModelFragment", "setPkgUseType $useType. track = true")
                viewModel?.setOfflinePkgUseType(name, useType)

                UIController.track(
                    "ai_settings", "local_llm_prefer",
                    hashMapOf(
                        "option" to useType.toString(),
                        "timestamp" to System.currentTimeMillis().toString()
                    )
                )
                // Only these five package names update a summary; any other name still saves and
                // tracks the choice but changes no preference.
                when (name) {
                    "aigc_sdinpainting" -> removeUseType?.assignment = getUseTypeSummary(useType)
                    "fill_light" -> fillLightUseType?.assignment = getUseTypeSummary(useType)
                    "ai_caption_card" -> smartFillUseType?.assignment = getUseTypeSummary(useType)
                    "ai_caption" -> aiSearchUseType?.assignment = getUseTypeSummary(useType)
                    "aigc_call_summary" -> voiceScribeUseType?.assignment = getUseTypeSummary(useType)
                }
                menu.popup.dismiss()
            }
        }
    }
