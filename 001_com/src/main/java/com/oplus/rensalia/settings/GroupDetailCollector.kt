/*
 * Collects the multimodal and vision state flows side by side, passing each value to a collector
 * that updates the matching part of the fragment.
 */
package com.oplus.rensalia.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

internal class GroupDetailCollector(
    private val fragment: OfflineLargeModelFragment
) {

    /** Collects both group detail flows while the view lifecycle is at least CREATED. */
    suspend fun collect() {
        // The block restarts whenever the view lifecycle reaches CREATED and both children are
        // cancelled when it drops below; if the view model or a flow is null, that launch ends at
        // once.
        fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
            launch {
                fragment.viewModel?.multimodalStateFlow?.collect(
                    MultimodalDetailCollector(fragment)
                )
            }
            launch {
                fragment.viewModel?.visionStateFlow?.collect(
                    VisionDetailCollector(fragment)
                )
            }
        }
    }
}
