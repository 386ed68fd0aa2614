package com.oplus.rensalia.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

// Collects the LLM settings while the view lifecycle is at least CREATED.
internal suspend fun OfflineLargeModelFragment.llmSettingsRepeatBlock() {
    // Restarts collection each time the view lifecycle reaches CREATED, and cancels it when it
    // drops below.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
        llmSettingsLaunchBlock(this@llmSettingsRepeatBlock)
    }
}
