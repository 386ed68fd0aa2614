/*
 * Implements Limiter with no behaviour of its own, holding only a SystemStateProvider that Koin
 * injects lazily.
 */
package com.oplus.rensalia.schedule.limiter

import com.oplus.rensalia.dratelin.SystemStateProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NetworkLimiter :Limiter, KoinComponent {
    private val drateLin: SystemStateProvider by inject()

    companion object
}
