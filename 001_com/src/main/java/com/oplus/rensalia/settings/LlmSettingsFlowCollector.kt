/*
 * Applies each map from the group-visibility flow to the fragment. Two flags are read from fixed
 * keys and stored on the fragment. They then show or hide the vision and multimodal info and
 * category views.
 */
package com.oplus.rensalia.settings

import android.util.Log
import com.oplus.ai.ui.base.util.AppLogger
import kotlinx.coroutines.flow.FlowCollector

internal class LlmSettingsFlowCollector(
    private val fragment: OfflineLargeModelFragment
) : FlowCollector<Map<String, Boolean>> {
    override suspend fun emit(value: Map<String, Boolean>) {
        val llmSettingsList: Map<String, Boolean> = value
        AppLogger.debug("OfflineLargeModelFragment", "llmSettingsListFlow $llmSettingsList.")
        Log.i("RensaLia-UI-OfflineLargeModelFragment", "check local item visible $llmSettingsList")

        // A missing key counts as false, so an empty map hides both groups.
        fragment.multimodalGroupEnabled =
            llmSettingsList["ai::settings::multimodal_group_info"] ?: false
        fragment.visionGroupEnabled =
            llmSettingsList["ai::settings::vision_group_info"] ?: false

        // Safe calls skip any view that is null, but the flags above are still stored.
        fragment.visionGroupInfo?.isVisible = fragment.visionGroupEnabled
        fragment.visionGroupCategory?.isVisible = fragment.visionGroupEnabled
        fragment.multimodalGroupInfo?.isVisible = fragment.multimodalGroupEnabled
        fragment.multimodalGroupCategory?.isVisible = fragment.multimodalGroupEnabled
    }
}
