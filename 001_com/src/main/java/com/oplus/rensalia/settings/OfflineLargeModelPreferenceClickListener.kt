/*
 * Handles preference clicks: clickType 0 opens OpenSourceStatementActivity from an
 * AiServicePlatformFragment, and any other value shows the "aigc_sdinpainting" use-type popup on
 * an OfflineLargeModelFragment. The single fragment property is cast to whatever each role needs,
 * whether a fragment type or the String used by get, so an instance only works in the role its
 * constructor argument fits.
 */
package com.oplus.rensalia.settings

import android.content.Intent
import android.util.Log
import androidx.preference.Preference
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel
import com.oplus.statistics.OplusTrack
import com.oplus.statistics.util.Supplier

/**
 * Preference click handler; as a [Supplier], [fragment] holds the String key passed to [OplusTrack].
 */
class OfflineLargeModelPreferenceClickListener(
    val fragment: Any,
    val clickType: Int
) : Preference.OnPreferenceClickListener, Supplier {
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (clickType) {
            0 -> {
                fragment as AiServicePlatformFragment
                val context = fragment.currentActivity
                val intent = Intent(
                    fragment.currentActivity,
                    OpenSourceStatementActivity::class.java
                )
                // A failed start, such as a missing activity, is logged instead of thrown.
                runCatching {
                    context.startActivity(intent)
                }.onFailure {
                    AppLogger.e("ExtensionUtil", "startActivitySafe onFailure: $it")
                }
            }

            else -> {
                fragment as OfflineLargeModelFragment
                val p = fragment.removeUseType?.getItemView()
                // With a view model, 0 is the fallback passed to getOfflinePkgUseType; the
                // registry default is used only when viewModel is null.
                val deleteUseType = fragment.viewModel?.let {
                    OfflineLargeViewModel.getOfflinePkgUseType("aigc_sdinpainting", 0)
                } ?: AiUseTypeRegistry.getDefaultUseType("aigc_sdinpainting")
                Log.i("RensaLia-UI-OfflineLargeModelFragment", "aiRemoveMenuPreference click with useType: $deleteUseType, ${p != null}")
                fragment.showUseTypePopup(p, deleteUseType,
                    AiUseTypeRegistry.getSupportedUseTypes("aigc_sdinpainting"),
                    "aigc_sdinpainting")
            }
        }
        // Every click is reported as handled.
        return true
    }

    /**
     * Throws ClassCastException unless fragment is a String.
     */
    override fun get(): Any {
        return OplusTrack.l(fragment as String)
    }
}
