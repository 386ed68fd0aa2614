/*
 * Applies each LLM switch value to the fragment: it sets the switch, the auto-download visibility
 * and the visibility of both group categories, then reloads data and cached group states when the
 * switch is on.
 */
package com.oplus.rensalia.settings

import com.oplus.ai.ui.base.util.AppLogger
import kotlinx.coroutines.flow.FlowCollector

/** Syncs the switch and group visibility with the LLM switch state. */
internal class LlmSwitchStateCollector(
    private val fragment: OfflineLargeModelFragment
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        AppLogger.log("OfflineLargeModelFragment", "llmSwitchStateFlow $value.")
        fragment.llmSwitch?.isChecked = value
        fragment.autoDownloadSwitch?.isVisible = value
        // A group shows only when its enabled flag and the switch are both true; with
        // multimodalGroupEnabled true and value false, the category hides.
        val showMultimodal = fragment.multimodalGroupEnabled && value
        val showVision = fragment.visionGroupEnabled && value
        fragment.multimodalGroupCategory?.isVisible = showMultimodal
        fragment.visionGroupCategory?.isVisible = showVision
        if (value) {
            // Runs on every true emission, repeats included.
            fragment.viewModel?.initData()
        }
        // Only a visible group gets its cached state reapplied, and a null cached state skips it.
        if (showMultimodal) {
            fragment.multimodalState?.let { fragment.updateMultimodalState(it) }
        }
        if (showVision) {
            fragment.visionState?.let { fragment.updateVisionState(it) }
        }
    }
}
