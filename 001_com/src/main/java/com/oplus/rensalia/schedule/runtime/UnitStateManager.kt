/*
 * Tracks two registries, each locked on its own collection: a set of running OapInfo entries and a
 * list of started unit names. updateTask changes the set and then calls every listener added
 * through forEachTask, in the order they were added; forEachTaskReverse removes one. updateState
 * changes the list and, in the main process, posts a bundle with the unit name and start flag to
 * the runtime manager's handler. Readers get copies, so they can iterate without holding a lock.
 */
package com.oplus.rensalia.schedule.runtime

import android.os.Bundle
import android.os.Message
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapInfo
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class UnitStateManager : TaskStateStore, KoinComponent {
    /**
     * A set, so repeated starts of an equal OapInfo keep one entry.
     */
    private val runningOaps: MutableSet<OapInfo> = mutableSetOf()
    /**
     * A list, so duplicates stay: starting "a" twice and stopping it once leaves one "a", because
     * remove deletes only the first match.
     */
    private val subLlmUnitConfigs: MutableList<String> = mutableListOf()
    private val stateCallbacks = mutableListOf<(OapInfo, Boolean) -> Unit>()
    private val runtimeManager: AIRuntimeManager by inject()

    override fun updateTask(oapInfo: OapInfo, isRunning: Boolean) {
        synchronized(runningOaps) {
            if (isRunning) {
                runningOaps.add(oapInfo)
            } else {
                runningOaps.remove(oapInfo)
            }
            LogUtil.info("UnitStateManager","noteOapState: state=$isRunning oapInfo=$oapInfo" +
                    " curRunningOapSet.size=${runningOaps.size}")
        }

        // Listeners run after the lock is released and are told about the change even when add or
        // remove left the set unchanged.
        for (callback in stateCallbacks) {
            callback(oapInfo, isRunning)
        }
    }

    override fun getTasks(): Set<OapInfo> {
        synchronized(runningOaps) {
            LogUtil.info("UnitStateManager", "getRunningOapSet: curOapLlmSet=$runningOaps")
            // A snapshot, so later updates do not affect the caller's copy.
            return runningOaps.toSet()
        }
    }

    override fun updateState(unitName: String, isStart: Boolean) {
        synchronized(subLlmUnitConfigs) {
            if (isStart) {
                subLlmUnitConfigs.add(unitName)
            } else {
                subLlmUnitConfigs.remove(unitName)
            }
            LogUtil.info("UnitStateManager",
                "noteSubLocalLlmState: state=$isStart unitName=$unitName" +
                    " commandName=drive_process" +
                    " subLlmUnitConfigList.size=${subLlmUnitConfigs.size}"
            )
        }
        if (ProcessUtil.isMainProcess() && "drive_process" == "drive_process") {
            // The message carries what 0 and a bundle keyed by unit name and start state, with
            // key_is_main_proc set to false.
            val message = Message.obtain(runtimeManager.runtimeHandler)
            message.what = 0
            val bundle = Bundle()
            bundle.putString("key_unit_name", unitName)
            bundle.putBoolean("key_drive_process_state", isStart)
            bundle.putBoolean("key_is_main_proc", false)
            message.obj = bundle
            runtimeManager.runtimeHandler.sendMessage(message)
        }
    }

    override fun getTaskNames(): List<String> {
        synchronized(subLlmUnitConfigs) {
            LogUtil.info("UnitStateManager", "getSubLocalLlmList: subLlmUnitConfigList.size=${subLlmUnitConfigs.size}")
            return subLlmUnitConfigs.toList()
        }
    }

    /**
     * Matches on oapName alone, so any running entry with that name returns true whatever its
     * other fields are.
     */
    override fun containsTask(oapName: String): Boolean {
        synchronized(runningOaps) {
            val oapNameList = mutableListOf<Any>().apply {
                runningOaps.forEach {
                    add(it.oapName)
                }
            }
            return oapNameList.contains(oapName)
        }
    }

    /**
     * Does not iterate: it registers the callback for every later updateTask and returns the
     * list's add result.
     */
    override fun forEachTask(callback: (OapInfo, Boolean) -> Unit): Boolean {
        return stateCallbacks.add(callback)
    }

    /**
     * Removes the first registration equal to the callback and returns false if none was found.
     */
    override fun forEachTaskReverse(callback: (OapInfo, Boolean) -> Unit): Boolean {
        return stateCallbacks.remove(callback)
    }


}
