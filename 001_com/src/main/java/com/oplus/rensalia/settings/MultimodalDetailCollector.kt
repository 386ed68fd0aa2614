/*
 * Passes each multimodal group detail to the fragment's multimodal update, on the main thread
 * whatever dispatcher the flow emits on.
 */
package com.oplus.rensalia.settings

import app.aigc.data.AIGCDetailData
import com.oplus.ai.ui.base.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Applies each multimodal group detail to the fragment on the main thread. */
internal class MultimodalDetailCollector(
    private val fragment: OfflineLargeModelFragment
) : FlowCollector<AIGCDetailData> {

    /**
     * withContext holds emit until the update returns, so the next value is handled only after
     * this one is applied.
     */
    override suspend fun emit(value: AIGCDetailData): Unit = withContext(Dispatchers.Main) {
        AppLogger.log("OfflineLargeModelFragment", "multimodalGroupDetailDataFlow $value.")
        fragment.updateMultimodalState(value)
    }
}
