/*
 * Applies each emitted list of item data to the fragment's preferences. The list is indexed by
 * key, and five fixed keys are each paired with one fragment preference. Each pair is passed to
 * applyItemStateOrDisable.
 */
package com.oplus.rensalia.settings

import android.util.Log
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceItemFlowCollector(
    private val fragment: OfflineLargeModelFragment
) : FlowCollector<List<OfflineLargeViewModel.Companion.ItemData>?> {
    override suspend fun emit(value: List<OfflineLargeViewModel.Companion.ItemData>?) {
        val itemDataList: List<OfflineLargeViewModel.Companion.ItemData>? = value
        AppLogger.debug("OfflineLargeModelFragment", "preferenceItemFlow $itemDataList.")
        Log.i("RensaLia-UI-OfflineLargeModelFragment", "check pref item visible $itemDataList")
        // A null emission leaves every preference as it was.
        if (itemDataList != null) {
            // associateBy keeps the last item for a repeated key. A key missing from the list
            // passes null to applyItemStateOrDisable.
            val itemDataMap = itemDataList.associateBy { it.key }

            // Each fragment field is paired with its key only here, so adding a preference needs
            // its own line.
            OfflineLargeModelFragment.applyItemStateOrDisable(fragment.voiceScribeUseType, itemDataMap["aigc_call_summary"])
            OfflineLargeModelFragment.applyItemStateOrDisable(fragment.aiSearchUseType, itemDataMap["ai_caption"])
            OfflineLargeModelFragment.applyItemStateOrDisable(fragment.smartFillUseType, itemDataMap["ai_caption_card"])
            OfflineLargeModelFragment.applyItemStateOrDisable(fragment.removeUseType, itemDataMap["aigc_sdinpainting"])
            OfflineLargeModelFragment.applyItemStateOrDisable(fragment.fillLightUseType, itemDataMap["fill_light"])
        }
    }
}
