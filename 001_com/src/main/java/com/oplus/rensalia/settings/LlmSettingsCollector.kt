/*
 * Feeds the view model's LLM switch status to a switch-state collector, suspending while
 * collection runs.
 */
package com.oplus.rensalia.settings

internal class LlmSettingsCollector(
    private val fragment: OfflineLargeModelFragment
) {

    suspend fun collect() {
        fragment.viewModel?.llmSwitchStatus?.collect(
            LlmSwitchStateCollector(fragment)
        )
    }
}
