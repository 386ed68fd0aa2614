/*
 * Runs one of two jobs, chosen by taskType, on whatever thread executes it. Type 0, posted by
 * DcsDataManager.onConfigUpdated, closes a unit's running-duration track and reports it. Any other
 * type hands target, payload and callerPackages to BaseProtocolTokenHandleParse.dispatchParsed.
 */
package com.oplus.rensalia.dcs

import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolTokenHandleParse

@Suppress("UNCHECKED_CAST")
class DcsDispatchRunnable(private val target: Any?, private val taskType: Int, private val payload: Any?, private val callerPackages: Any?): Runnable {

    override fun run() {
        when (taskType) {
            0 -> {
                // Type 0 needs target, payload and callerPackages to be a UnitRunningConfig, a
                // DcsDataManager and a list of strings; anything else throws at these casts.
                val config = target as UnitRunningConfig
                val manager = payload as DcsDataManager
                val callers = callerPackages as List<String>
                val unitName = config.unitName ?: ""
                if (unitName.isEmpty()) return
                if (LogUtil.logLevel <= Log.INFO) {
                    Log.i("RensaLia-DcsDataManager", "notifyUnitDestroyed: $unitName, callers: $callers")
                }
                // A unit that was never loaded, or was already closed, is only logged.
                val duration = manager.runningUnits.remove(unitName)
                if (duration ==  null) {
                    LogUtil.i("DcsDataManager", "notifyUnitDestroyed: no running unit found, unitName: $unitName")
                    return
                }
                // Callers are trimmed, blanks skipped and duplicates kept out: with ["a"] stored
                // and [" a ", "b", " "] passed in, the list becomes ["a", "b"].
                callers.forEach {
                    val caller = it.trim()
                    if (caller.isNotBlank() && !duration.callPackages.contains(caller)) {
                        duration.callPackages.add(caller)
                    }
                }
                duration.stop()
                manager.sessionStore().trackUnitRunningDuration(duration)
            }
            else -> BaseProtocolTokenHandleParse.dispatchParsed(target as BaseProtocolTokenHandleParse, payload, callerPackages)
        }
    }
}
