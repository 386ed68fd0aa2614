/*
 * Tracks a named client's session state, sampling battery charge at each session start and reset.
 */
package com.oplus.rensalia.core

import android.content.Context
import android.os.BatteryManager
import kotlin.jvm.JvmStatic

class AIClient(val context: Context, val name: String) {
    var status = false
    private var clientId = ""
    var sessionId = 0
    var battery = 0

    companion object {
        @JvmStatic
        fun newClient(context: Context, name: String): AIClient {
            return AIClient(context, name)
        }
    }

    /**
     * Reads the current charge through the BatteryManager capacity property, a percentage, at call
     * time.
     */
    fun computeBattery(): Int {
        return (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    @Synchronized
    fun newSession(id: String): Int {
        status = true
        clientId = id
        // The counter keeps rising across resets, so each new session gets a larger id; reset
        // never zeroes it.
        sessionId++
        battery = computeBattery()
        return sessionId
    }

    @Synchronized
    fun reset() {
        status = false
        battery = computeBattery()
    }

    override fun toString(): String {
        return "AIClient[name:$name, session:$sessionId, status:$status, battery:$battery]"
    }
}
