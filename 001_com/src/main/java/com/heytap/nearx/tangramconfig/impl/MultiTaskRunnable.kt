/*
 * Runs one of two deferred tasks picked by kind, casting the untyped constructor values to what
 * that task needs. Kind 0 passes a category and code to EntityDBProvider's async task for the
 * given provider. Any other kind records a unit's caller packages in the manager's per-unit
 * duration tracks.
 */
package com.heytap.nearx.tangramconfig.impl

import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dcs.DcsDataManager
import com.oplus.rensalia.third.dcs.data.UnitRunningDurationTrack
import java.io.Serializable

// Runs one of several deferred tasks, selected by [kind].
class MultiTaskRunnable(
    private val target: Any,
    private val firstArg: Any,
    private val secondArg: Serializable,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val category = firstArg as String
                val code = secondArg as String
                target as EntityDBProvider
                EntityDBProvider.runAsyncTask(target, category, code)
            }

            else -> {
                val info = target as UnitRunningConfig
                val manager = firstArg as DcsDataManager
                @Suppress("UNCHECKED_CAST")
                val callers = secondArg as List<String>
                // A null unit name becomes empty and the whole step is skipped, so no track is
                // ever keyed by an empty name.
                val unitName = info.unitName ?: ""
                if (unitName.isNotEmpty()) {
                    if (LogUtil.logLevel <= 4) {
                        Log.i("RensaLia-DcsDataManager", "notifyUnitCreated: $unitName, callers: $callers")
                    }
                    // getOrPut creates a track only the first time a unit name is seen. Later
                    // calls reuse that track and only add callers.
                    val track = manager.unitTracks.getOrPut(unitName) {
                        UnitRunningDurationTrack(info.unitName, info.unitId, info.unitVersion.toString())
                    }
                    for (caller in callers) {
                        // Callers are trimmed before the blank and duplicate checks. For example,
                        // " a.b " and "a.b" end up as one entry, and blank strings are dropped.
                        val packageName = caller.trim()
                        if (packageName.isBlank()) {
                            continue
                        }
                        if (!track.callerPkgList.contains(packageName)) {
                            track.callerPkgList.add(packageName)
                        }
                    }
                }
            }
        }
    }
}
