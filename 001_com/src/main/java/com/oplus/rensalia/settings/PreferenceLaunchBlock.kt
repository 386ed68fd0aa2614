/*
 * Launches collection of the preference item flow as a child coroutine of the given scope.
 */
package com.oplus.rensalia.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.preferenceLaunchBlock(fragment: OfflineLargeModelFragment) {
    launch {
        fragment.preferenceFlowBlock()
    }
}
