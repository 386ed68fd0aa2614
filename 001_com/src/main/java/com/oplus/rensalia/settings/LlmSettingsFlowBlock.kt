/*
 * Feeds the group-visibility map flow into LlmSettingsFlowCollector, and does nothing if viewModel
 * or the flow is null.
 */
package com.oplus.rensalia.settings

internal suspend fun OfflineLargeModelFragment.llmSettingsFlowBlock() {
    viewModel?.groupVisibleFlow?.collect(LlmSettingsFlowCollector(this))
}
