/*
 * Keeps the connected AI clients in a map keyed by client id and passes task lifecycle events from
 * the scheduler to each client's status listener. registerClient, onServiceUnbind and
 * onServiceDestroy add, reset and remove map entries. onUnitAttached, onTaskStateChanged and
 * onTaskFailed run on the SCHEDULE coroutine scope: they pick the valid clients bound to the
 * task's unit through findActiveClients, call their listeners, and report the affected package
 * names to the RunningConfigListener. authInfos, filled by onAuthed, backs the uid and
 * authorization check in onStatus. A FreezeEvent goes to systemBoard with true when a unit
 * attaches, and with false after a task stops or fails, after service destroy, or once no valid
 * client is left.
 */
package com.oplus.rensalia.schedule.client

import android.content.Intent
import com.oplus.rensalia.base.thread.ScheduleThreadScope
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.schedule.client.AIClient
import com.oplus.aiunit.schedule.client.AuthInfo
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.aiunit.schedule.TaskStatusListener
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.aiunit.urt.base.BaseUnit
import app.unit.schedule.TaskCallback
import app.unit.schedule.IUnitManager
import tracking.RunningConfigListener
import dump.registry.DumpTag
import dratelin.event.FreezeEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.PrintWriter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

class ClientManager : TaskStatusListener, TaskCallback, IDumpInfo, KoinComponent {
    /**
     * Read from SCHEDULE coroutines and changed by the register, unbind and destroy calls, so it
     * is a concurrent map keyed by clientId.
     */
    val clients = ConcurrentHashMap<String, AIClient>()
    /**
     * Keyed by AuthInfo.name, which onStatus looks up with a package name.
     */
    val authInfos = ConcurrentHashMap<String, AuthInfo>()
    val taskHub by inject<IUnitManager>()
    val systemBoard by inject<EventScheduler>()
    private val statusNotifier by inject<RunningConfigListener>()

    /**
     * Each matched client is told the unit ended and then loses the unit id, so later
     * findActiveClients calls for this unit skip it. SDK-supported clients get onDestroy with the
     * unit name and fall back to onStop if that throws. Other clients get only onStop.
     */
    override fun onTaskStateChanged(taskConfig: OapTaskConfig, changed: Boolean) {
        ScheduleThreadScope.SCHEDULE.launch {
            val pkgList = arrayListOf<String>()
            with(taskConfig.runningConfig) {
                findActiveClients(unitId).forEach {
                    pkgList.add(it.packageName)
                    runCatching {
                        LogUtil.i(
                            TAG,
                            "onDestroy call $it -> $this"
                        )
                        if (it.isSdkSupported()) {
                            it.statusListener?.onDestroy(detectName, unitName)
                        } else {
                            it.statusListener?.onStop(detectName)
                        }
                    }.onFailure { e ->
                        LogUtil.error(TAG, "onDestroy call $it -> $this onDestroy err. ${e.message}")
                        runCatching {
                            if (it.isSdkSupported()) {
                                it.statusListener?.onStop(detectName)
                            }
                        }.onFailure { e ->
                            LogUtil.error(TAG, "onDestroy call $it -> $this onStop err. ${e.message}")
                        }
                    }
                    // Runs even when both callbacks threw, so a failing listener still detaches
                    // from the unit.
                    it.removeUnit(unitId)
                }
                // The release event is sent only once taskHub reports ready.
                if (taskHub.isReady()) {
                    systemBoard.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
                }
                // pkgList holds the package of every client notified above, or is empty when none
                // matched.
                statusNotifier.onConfigUpdated(this, pkgList)
            }
        }
    }

    /**
     * Same flow as onTaskStateChanged: SDK-supported clients get onFailSpec with the unit name and
     * message, and fall back to onFail with just the error code. Every matched client then drops
     * the unit.
     */
    override fun onTaskFailed(taskConfig: OapTaskConfig, err: Int, msg: String?) {
        ScheduleThreadScope.SCHEDULE.launch {
            with(taskConfig.runningConfig) {
                findActiveClients(unitId).forEach {
                    runCatching {
                        LogUtil.d(
                            TAG,
                            "onFail call $it -> $this"
                        )
                        if (it.isSdkSupported()) {
                            it.statusListener?.onFailSpec(detectName, unitName, err, msg)
                        } else {
                            it.statusListener?.onFail(detectName, err)
                        }
                    }.onFailure { e ->
                        LogUtil.error(TAG, "onFail call $it -> $this onFailSpec err. ${e.message}")
                        runCatching {
                            if (it.isSdkSupported()) {
                                it.statusListener?.onFail(detectName, err)
                            }
                        }.onFailure { e ->
                            LogUtil.error(TAG, "onFail call $it -> $this onFail err. ${e.message}")
                        }
                    }
                    it.removeUnit(unitId)
                }
                if (taskHub.isReady()) {
                    systemBoard.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
                }
            }
        }
    }

    /**
     * Builds a new list, so callers can act on it while the map changes. It is empty when no valid
     * client holds unitId.
     */
    fun findActiveClients(unitId: Int): ArrayList<AIClient> {
        val result = arrayListOf<AIClient>()
        clients.values.forEach { client ->
            if (client.unitIds.contains(unitId) && client.isValid()) {
                result.add(client)
            }
        }
        return result
    }

    fun registerClient(
        clientUid: Int,
        clientPid: Int,
        callerPkg: String,
        pp: ParamPackage?,
    ): AIClient {
        val client = AIClient(clientUid, clientPid, callerPkg)
        pp?.let { p ->
            p.getParamInt("package::package_version")
            // When pp is null, sdkVersion keeps whatever AIClient sets by default.
            client.sdkVersion = p.getParamInt("package::sdk_version")
        }
        // A repeat registration reuses the stored object and keeps its state. For example, a
        // second call with the same id raises sessionCount by one and refreshes sdkVersion instead
        // of replacing the entry.
        val oldClient = clients[client.clientId].takeIf { it?.clientId == client.clientId }
        val targetClient = oldClient?.apply {
            sessionCount += 1
            sdkVersion = client.sdkVersion
        } ?: client.also {
            clients[client.clientId] = it
        }
        // Set on both the reused and the new client.
        targetClient.connected = true
        LogUtil.i(
            TAG,
            "newClient ${clients[client.clientId]}"
        )
        return targetClient
    }

    fun onAuthed(info: AuthInfo) {
        // A later AuthInfo with the same name replaces the earlier one.
        authInfos[info.name] = info
        LogUtil.i(TAG, "onAuthed $info")
    }

    fun onServiceDestroy() {
        LogUtil.debug(TAG, "onServiceDestroy")
        // Every client is reset before the map is emptied.
        clients.forEach {
            it.value.reset()
        }
        clients.clear()
        // Hands this manager to taskHub again after the map was cleared.
        taskHub.setClientManager(this@ClientManager)
        // Posting with zero delay queues the dispatch on systemBoard instead of sending it inline.
        systemBoard.postDelayed({
            systemBoard.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
        }, 0)
    }

    fun onServiceUnbind(intent: Intent?): List<AIClient> {
        // A null intent, or one AIClient.fromIntent cannot read, ends the unbind with no matches.
        val paramClient = AIClient.fromIntent(intent) ?: return emptyList()
        val sdkVersion = paramClient.sdkVersion
        // From SDK version 200 on a client is matched by its id, before that by its package name
        val getClients = (if (sdkVersion >= 200) {
            listOfNotNull(clients[paramClient.clientId])
        } else {
            clients.filter {
                it.value.packageName == paramClient.packageName
            }.values.toMutableList()
        }).filter {
            it.isValid()
        }
        LogUtil.debug(TAG, "onServiceUnbind $getClients")
        // Matched clients are reset at once, but their removal from the map is queued on
        // systemBoard and keyed by each matched client's id.
        getClients.forEach { matched ->
            matched.reset()
            systemBoard.postDelayed({
                removeClient(matched)
            }, 0)
        }
        // all() is true on an empty map, so the event is also sent when no clients remain.
        if (clients.all { !it.value.isValid() }) {
            systemBoard.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
        }
        return getClients
    }

    /**
     * Returns true only when an AuthInfo exists for pkgName with this uid and status true. A
     * missing entry yields false, because a null uid never equals uid.
     */
    override fun onStatus(uid: Int, pkgName: String): Boolean {
        val uidMatched = authInfos[pkgName]?.uid == uid
        val authorized = authInfos[pkgName]?.status == true
        val sameUid = uid == authInfos[pkgName]?.uid
        return uidMatched && authorized && sameUid
    }

    private fun removeClient(paramClient: AIClient) {
        clients.remove(paramClient.clientId)
    }

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        // The cast throws ClassCastException unless the dump caller passes an
        // IndentingPrintWriter.
        writer as IndentingPrintWriter
        writer.println("Clients:")
        writer.increaseIndent()
        clients.forEach {
            writer.println("${it.key} -> ${it.value}")
        }
        writer.decreaseIndent()
    }

    /**
     * The event with true is dispatched before any listener hears of the unit. onStart has no
     * fallback call, and the unit id stays on each client.
     */
    override fun onUnitAttached(unit: BaseUnit, taskConfig: OapTaskConfig) {
        ScheduleThreadScope.SCHEDULE.launch {
            systemBoard.dispatchEvent(FreezeEvent("ai_process", 256, true, false))
            val packages = arrayListOf<String>()
            with(taskConfig.runningConfig) {
                findActiveClients(unitId).forEach {
                    packages.add(it.packageName)
                    runCatching {
                        LogUtil.i(
                            TAG,
                            "onCreate call $it -> $this"
                        )
                        it.statusListener?.onStart(unit, detectName)
                    }.onFailure { e ->
                        LogUtil.error(TAG, "onCreate call $it -> $this onStart err. ${e.message}")
                    }
                }
                // Reports the notified packages, which may be an empty list, when a unit is
                // loaded, just as onConfigUpdated does when one ends.
                statusNotifier.onConfigLoaded(this, packages)
            }
        }
    }

    companion object {
        private const val TAG = "ClientManager"
    }

    /**
     * The task counts as ready only if no active client on its unit lacks SDK support. For
     * example, with clients A (supported) and B (not supported) on the unit, conflictUnit is B and
     * the result is false.
     */
    override fun isTaskReady(taskConfig: OapTaskConfig): Boolean {
        val runningConfig = taskConfig.runningConfig
        val conflictUnit = findActiveClients(runningConfig.unitId).firstOrNull { !it.isSdkSupported() }
        LogUtil.i(TAG, "canRemoveWhenDestroy $runningConfig by $conflictUnit")
        return conflictUnit == null
    }
}
