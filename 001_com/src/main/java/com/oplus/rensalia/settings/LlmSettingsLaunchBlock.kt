/*
 * Launches LlmSettingsCollector and the group-visibility collection as two sibling coroutines, so
 * neither one blocks the other.
 */
package com.oplus.rensalia.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.llmSettingsLaunchBlock(fragment: OfflineLargeModelFragment) {
    launch {
        LlmSettingsCollector(fragment).collect()
    }
    launch {
        fragment.llmSettingsFlowBlock()
    }
}
