/*
 * Publishes a DozeEvent carrying 1 while the device is in deep or light idle mode and 0 otherwise.
 * It publishes once when registered and again on each idle-mode broadcast.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.oplus.rensalia.dratelin.AbsPublisher
import dratelin.event.DozeEvent

class DozeModePublisher(val context: Context) : AbsPublisher() {
    /**
     * Null if the service is missing or is not a PowerManager; publishDozeState then always
     * reports 0.
     */
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    override fun onRegister() {
        super.onRegister()

        val filter = IntentFilter().apply {
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")
        }
        context.registerReceiver(dozeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // Publishes the current state right away, so subscribers need not wait for the first mode
        // change.
        publishDozeState()
    }

    private val dozeReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // The intent is ignored and the state is re-read from PowerManager, so either
                // broadcast is handled the same way.
                publishDozeState()
            }
        }
    }

    private fun publishDozeState() {
        if (powerManager?.isDeviceIdleMode == true || powerManager?.isDeviceLightIdleMode == true) {
            publishEvent(DozeEvent(1))
        } else {
            publishEvent(DozeEvent(0))
        }
    }
}
