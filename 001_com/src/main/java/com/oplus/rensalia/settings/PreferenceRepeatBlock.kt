package com.oplus.rensalia.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

// Collects the preference item data while the view lifecycle is at least CREATED.
internal suspend fun OfflineLargeModelFragment.preferenceRepeatBlock() {
    // Restarts collection each time the view lifecycle reaches CREATED, and cancels it when it
    // drops below.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
        preferenceLaunchBlock(this@preferenceRepeatBlock)
    }
}
