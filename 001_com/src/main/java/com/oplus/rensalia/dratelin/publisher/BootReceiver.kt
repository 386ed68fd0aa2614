/*
 * Reacts to any broadcast delivered to it by logging the action and dispatching a BOOT PlainEvent
 * to the Koin-injected EventScheduler; it does not check the action itself.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.PlainEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BootReceiver : BroadcastReceiver(), KoinComponent {
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtil.debug(TAG, "onReceive: ${intent?.action}")
        dratelin.dispatchEvent(PlainEvent(EventId.BOOT))
    }

    /**
     * Resolved lazily from Koin on first access inside onReceive.
     */
    private val dratelin: EventScheduler by inject()

    companion object {
        private const val TAG = "BootReceiver"
    }
}
