/*
 * Feeds the item data flow into PreferenceItemFlowCollector, and does nothing if viewModel or the
 * flow is null.
 */
package com.oplus.rensalia.settings

internal suspend fun OfflineLargeModelFragment.preferenceFlowBlock() {
    viewModel?.itemDataFlow?.collect(PreferenceItemFlowCollector(this))
}
