/*
 * Base for tracked events that carry a group and event id, a legality check and a field map.
 */
package com.oplus.rensalia.dcs.data

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.TimeMonitor

abstract class BaseData(val group: String, val eventId: String) : TimeMonitor(true) {

    open val dcsVersion: Int = 1

    /**
     * Read once per instance, at construction.
     */
    val appVersion: Int = AppStatusOwner.getVersionCode()

    open fun isLegal(): Boolean {
        return true
    }

    open fun objectToMap(): MutableMap<String, String> {
        return HashMap()
    }
}
