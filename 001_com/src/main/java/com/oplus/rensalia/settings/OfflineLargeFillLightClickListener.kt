/*
 * Shows the use-type popup for the "fill_light" package when its preference is clicked on an
 * OfflineLargeModelFragment target, and also serves as a Supplier whose value comes from a helper
 * picked by type.
 */
package com.oplus.rensalia.settings

import android.content.Context
import android.util.Log
import androidx.preference.Preference
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel
import com.oplus.statistics.record.ServiceRecorder
import com.oplus.statistics.util.IntentUtils
import com.oplus.statistics.util.Supplier

class OfflineLargeFillLightClickListener(private val target: Any, private val type: Int) : Supplier,
        Preference.OnPreferenceClickListener {
        /**
         * Type 1 needs target to be a Context and any other type an Exception; the wrong kind
         * throws ClassCastException.
         */
        override fun get(): Any? = when (type) {
            1 -> ServiceRecorder.b(target as Context)
            else -> IntentUtils.d(target as Exception)
        }

        override fun onPreferenceClick(preference: Preference): Boolean = with(target as OfflineLargeModelFragment) {
            val view = fillLightUseType?.getItemView()
            // With a view model present, the stored use type is read with 0 passed as the default;
            // without one, the registry default for "fill_light" is used.
            val useType = viewModel?.let { OfflineLargeViewModel.getOfflinePkgUseType("fill_light", 0) }
                    ?: AiUseTypeRegistry.getDefaultUseType("fill_light")
            Log.i("RensaLia-UI-OfflineLargeModelFragment", "fillLightMenuPreference click with useType: $useType, ${view != null}")
            showUseTypePopup(view, useType, AiUseTypeRegistry.getSupportedUseTypes("fill_light"), "fill_light")
            true
        }
    }
