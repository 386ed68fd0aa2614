/*
 * Finds or creates the runtime that runs an AI task, and tears runtimes down when their service
 * process is killed or lost. matchRuntime first admits the task (suspension check and
 * foreground/background mutex rules). It then reuses a live AIRuntime keyed by service process
 * class name, or binds a ServiceProcessConnection and wraps its binder in a new AIRuntime. Kills
 * go through RuntimeHandler: sendKillServiceSignal posts MSG_KILL_SERVICE, and killServiceProcess
 * fails the tasks, parks the runtime in killingRuntimeMap with a latch and kills the pid.
 * notifyError and notifyWarning then reach onRuntimeMapUpdate, which destroys the parked runtime
 * and releases the latch a pending match may be waiting on. The three concurrent maps are shared
 * between callers of matchRuntime and the work looper.
 */
package com.oplus.aiunit.schedule.runtime

import android.content.Context
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import callback.StatusListener
import com.oplus.rensalia.base.utils.LogUtil as CryptoLogUtil
import com.google.gson.GsonBuilder
import com.oplus.rensalia.base.exception.AiSystemException
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.base.utils.ParseUtil.toJsonString
import com.oplus.aiunit.core.callback.IUnitStatusListener
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.dump.DumpTags
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapService
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.aiunit.schedule.data.data.TaskManager
import com.oplus.rensalia.schedule.runtime.awareness.AwarenessManager
import com.oplus.rensalia.schedule.runtime.awareness.OapArbitrationManager
import com.oplus.rensalia.schedule.runtime.ProcessConfigManager
import com.oplus.rensalia.schedule.runtime.ServiceProcessConnection
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.third.dcs.data.ProcErrorTrack
import dump.registry.DumpTag
import app.event.AIEvent
import dratelin.event.FreezeEvent
import dratelin.event.ScreenEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import schedule.suspend.SuspendController
import tracking.TrackDataSink
import java.io.PrintWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Collaborators come from Koin through lazy get(), so each is resolved on first use rather than at
 * construction. workLooper drives both RuntimeHandler and the AwarenessManager started in init.
 */
class AIRuntimeManager(private val workLooper: Looper) : StatusListener, EventSubscriber, IDumpInfo, KoinComponent {

    // Map Key: ServiceClassName
    internal val aiRuntimeMap = ConcurrentHashMap<String, AIRuntime>()
    /**
     * Runtimes whose process kill was issued but whose disconnect has not yet been handled, each
     * paired with a latch of count 1. Removing an entry always goes with onRuntimeDestroy(runtime,
     * false) and countDown(), which wakes any matchRuntimeInternal waiting to rebuild the same
     * class.
     */
    private val killingRuntimeMap = ConcurrentHashMap<String, Pair<AIRuntime, CountDownLatch>>()
    /**
     * One connection per service class name, shared by all matches for that class.
     * killServiceProcess removes it, so the next match builds a fresh connection.
     */
    private val serviceConnectionMap = ConcurrentHashMap<String, ServiceProcessConnection>()

    /**
     * Makes the get-or-create of connections atomic and guards the dump's reads of them; binding
     * itself runs under each connection's own lock.
     */
    private val connectionLock = Any()

    private val scheduleController by lazy { get<TaskStateStore>() }

    private val drateLinEventSource by lazy { get<SystemStateProvider>() }

    private val context by lazy { get<Context>() }

    private val eventDispatcher by lazy { get<TrackDataSink>() }

    private val taskScheduler by lazy { get<TaskManager>() }

    private val keepAliveController by lazy { get<EventScheduler>() }

    /**
     * True between dispatching a FreezeEvent with third argument true for a delayed kill and
     * dispatching the matching false one. Volatile because sendKillServiceSignal and the
     * handler-run killServiceProcess both read and write it.
     */
    @Volatile
    private var keepAliveRequested: Boolean = false

    val arbitrationManager = OapArbitrationManager()

    /**
     * Lazy, so the handler is built with this fully constructed manager; each new AIRuntime is
     * also given this handler.
     */
    val runtimeHandler: RuntimeHandler by lazy { RuntimeHandler(this, workLooper) }

    /**
     * The AwarenessManager is created and started once on the work looper and is not kept in a
     * field.
     */
    init {
        val awarenessManager = AwarenessManager(workLooper)
        awarenessManager.init()
    }

    /**
     * Returns the chosen runtime with an error code, and sets task.runtime only on success. No
     * process class for task.oapName gives code 291, a refusal from handleInputOap gives
     * kErrorLlmOapAlive, and everything else is decided by matchRuntimeInternal. The call can
     * block for up to 5000 ms when a kill of the same class is pending.
     */
    fun matchRuntime(
        task: OapTaskInfo
    ): Pair<OapService?, Int> {
        LogUtil.info(TAG, "matchRuntime start, task: $task")

        val serviceProcessClass = ProcessConfigManager.getInstance().resolveProcessClass(task.oapName)
        val result: Result<OapService> = if (serviceProcessClass == null) {
            LogUtil.warn(TAG, "matchRuntime null, no ServiceProcessClass, return NO_SERVICE_CLASS")
            Result.failure(AiSystemException(291))
        } else {
            val allowed = handleInputOap(task)
            if (!allowed) {
                LogUtil.warn(TAG, "matchRuntime: task=$task not allowed.")
                Result.failure(AiSystemException(ErrorCode.kErrorLlmOapAlive.value()))
            } else {
                matchRuntimeInternal(task, serviceProcessClass)
            }
        }

        // Update service
        if (result.isSuccess) {
            // Binding the task to its runtime here means later code reads task.runtime instead of
            // matching again.
            task.runtime = result.getOrNull()
        }

        // Calculate error code
        val errorCode = if (result.isSuccess) {
            ErrorCode.kErrorNone.value()
        } else {
            val exception = result.exceptionOrNull()
            if (exception is AiSystemException) {
                exception.code
            } else {
                ErrorCode.kErrorNone.value()
            }
        }

        // On failure the first element is null and the second is the code taken from the
        // AiSystemException.
        return Pair(result.getOrNull(), errorCode)
    }

    /**
     * Scans SuspendController.suspendingOaps under its read lock so the set cannot change
     * mid-scan. An entry counts only while elapsedRealtime minus its lastUpdate is under 5000 ms.
     * Example: lastUpdate 10 000, a check at 14 999 returns true and a check at 15 000 returns
     * false.
     */
    private fun isOapSuspending(oapName: String): Boolean {
        val readLock = SuspendController.readLock
        readLock.lock()
        try {
            val suspendingOapSet = SuspendController.suspendingOaps
            // An oap counts as suspending for 5 seconds after it was suspended
            val isSuspending = suspendingOapSet.any {
                it.oapName == oapName && SystemClock.elapsedRealtime() - it.lastUpdate < 5000L
            }
            LogUtil.info("SuspendController", "isOapSuspending: $isSuspending oapName=$oapName suspendingOapSet=$suspendingOapSet")
            return isSuspending
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Admission rules, checked in order: an oap still suspending is refused, and an oapName that
     * is already running is admitted. Otherwise the task's llmOapMutexRules decide, after being
     * forced for known aigc names (matched by oapName: foreground, policy 2) and caption APIs
     * (matched by detectName: background, policy 1). The forced values are written into the task's
     * own rules object, so they stay with the task once it runs.
     */
    private fun handleInputOap(task: OapTaskInfo): Boolean {
        val oapApi = task.detectName
        val oapName = task.oapName
        if (isOapSuspending(oapName)) {
            return false
        }

        // The running set comes from the arbitration scheduler, not from aiRuntimeMap, so it
        // covers oaps across all runtimes.
        val runningOaps = arbitrationManager.scheduler.getTasks()
        // An oap that is already running is always allowed
        if (runningOaps.any { it.oapName == oapName }) {
            return true
        }

        val inputRules = task.unitConfig?.runningInfo?.llmOapMutexRules
        if (OapArbitrationManager.aigcOapNames.contains(oapName)) {
            if (inputRules != null) {
                inputRules.enable = true
                inputRules.isForegroundOap = true
                inputRules.policy = 2
            }
            LogUtil.info("OapArbitrationManager", "preHandleUnitConfig: oapName=$oapName is always foreground, write rules.")
        } else if (OapArbitrationManager.captionOapNames.contains(oapApi)) {
            if (inputRules != null) {
                inputRules.enable = true
                inputRules.isForegroundOap = false
                inputRules.policy = 1
            }
            LogUtil.info("OapArbitrationManager", "preHandleUnitConfig: oapApi=$oapApi is always background, write rules.")
        }

        // With no rules, or rules disabled, the task is admitted without checking any running oap.
        if (inputRules == null) {
            LogUtil.info("OapArbitrationManager", "handleInputOap: inputRules is null, allow")
            return true
        }
        if (!inputRules.enable) {
            LogUtil.info("OapArbitrationManager", "handleInputOap: disable, allow")
            return true
        }

        // Running oaps whose mutexRules is null fall into neither set, so they never block or get
        // suspended.
        val foregroundOapSet = runningOaps.filter { it.mutexRules?.isForegroundOap == true }.toSet()
        val backgroundOapSet = runningOaps.filter { it.mutexRules?.isForegroundOap == false }.toSet()
        // A foreground request is refused while any foreground oap runs, and the task is reported
        // and notified with kErrorLlmOapAlive. Otherwise each running background oap is notified
        // and handed to SuspendController, and the request is admitted. Example: one background
        // oap running with no policy set is suspended with policy 1.
        if (inputRules.isForegroundOap) {
            if (foregroundOapSet.isNotEmpty()) {
                LogUtil.info("OapArbitrationManager", "handleInputOap: inputForegroundOap=$oapName foregroundOapSet=$foregroundOapSet, not allow")
                val errorCode = ErrorCode.kErrorLlmOapAlive
                OapTaskInfo.reportFailure(task, "foreground oap exist", errorCode.value(), 0)
                task.notifyFailure(errorCode.value(), "foreground oap exist")
                return false
            }
            if (backgroundOapSet.isNotEmpty()) {
                LogUtil.info("OapArbitrationManager", "handleInputOap: inputForegroundOap=$oapName backgroundOapSet=$backgroundOapSet, allow and suspend")
                backgroundOapSet.forEach { backgroundOap ->
                    val policy = backgroundOap.mutexRules?.policy ?: 1
                    backgroundOap.runtimeListener?.notifyFailure(ErrorCode.kErrorLlmOapAlive.value(), "foreground oap input")
                    SuspendController.trySuspendOap(backgroundOap, policy, 2)
                }
                return true
            }
            LogUtil.info("OapArbitrationManager", "handleInputOap: inputForegroundOap=$oapName, allow")
        } else {
            // A background request yields to any running oap that has rules. Unlike the foreground
            // refusal, it does not report or notify the task here; the caller only gets the error
            // code.
            if (foregroundOapSet.isNotEmpty() || backgroundOapSet.isNotEmpty()) {
                LogUtil.info("OapArbitrationManager", "handleInputOap: inputBackgroundOap=$oapName foregroundOapSet$foregroundOapSet backgroundOapSet=$backgroundOapSet, not allow")
                return false
            }
            LogUtil.info("OapArbitrationManager", "handleInputOap: inputBackgroundOap=$oapName, allow")
        }
        return true
    }

    /**
     * Steps run in this order: reuse a live runtime, wait out a pending kill of the same class,
     * get or create the connection, bind if needed, then wrap the binder in a new AIRuntime. Dead
     * runtimes met on the way are removed with remove(key, value), so only the thread whose
     * removal succeeds runs onRuntimeDestroy, and it does so with isUnexpectedDestroy true.
     */
    private fun matchRuntimeInternal(
        task: OapTaskInfo,
        serviceProcessClass: Class<*>
    ): Result<AIRuntime> {
        // Search Reusable Runtime
        val mapKey = serviceProcessClass.name
        // First look under this class's own key.
        if (aiRuntimeMap.containsKey(mapKey)) {
            val value = aiRuntimeMap[mapKey]
            if (value != null) {
                if (value.isProcessBinderAlive()) {
                    LogUtil.info(TAG, "matchRuntime: binder alive, reuse runtime, ${task.oapName}, key=$mapKey, value=$value")
                    return Result.success(value)
                } else {
                    if (aiRuntimeMap.remove(mapKey, value)) {
                        onRuntimeDestroy(value, true)
                    }
                    LogUtil.error(TAG, "matchRuntime: binder died, remove runtime, ${task.oapName}, key=$mapKey, value=$value")
                }
            } else {
                LogUtil.error(TAG, "matchRuntime: error, ${task.oapName}, key=$mapKey, value=null")
            }
        } else {
            // If nothing is under this class's key, look for any runtime already running an oap
            // with the same name. Such a runtime can sit under another class key, for example one
            // picked by findReusableRuntime.
            val entry = aiRuntimeMap.entries.firstOrNull { it.value.getRunningOaps().any { it.oapName == task.oapName } }
            if (entry != null) {
                val key = entry.key
                val value = entry.value
                if (value.isProcessBinderAlive()) {
                    LogUtil.warn(TAG, "matchRuntime: reusedMapRuntime, ${task.oapName}, key=${value.getServiceClassName()}, value=$value")
                    return Result.success(value)
                } else {
                    if (aiRuntimeMap.remove(key, value)) {
                        onRuntimeDestroy(value, true)
                    }
                    LogUtil.warn(TAG, "matchRuntime: reusedMapRuntime, but binder died, remove runtime, ${task.oapName}, key=$key, value=$value")
                }
            } else {
                LogUtil.info(TAG, "matchRuntime: no available runtime, create a new ServiceProcess, key=$mapKey")
            }
        }

        // If a kill of this class is still pending, wait up to 5000 ms for its latch so a new
        // connection is not started against the dying process. A timeout gives 292, and an
        // exception while waiting gives 293. The returns inside runCatching leave
        // matchRuntimeInternal directly. If the entry vanishes between containsKey and the read,
        // the latch is null and the code carries on as after a successful wait.
        if (killingRuntimeMap.containsKey(serviceProcessClass.name)) {
            runCatching {
                val countDownLatch = killingRuntimeMap[serviceProcessClass.name]?.second
                val isReachDownCount = countDownLatch?.await(5000L, TimeUnit.MILLISECONDS)
                if (isReachDownCount == false) {
                    LogUtil.warn(TAG, "matchRuntimeInternal: wait timeout, return WAIT_TIMEOUT")
                    return Result.failure(AiSystemException(292))
                } else {
                    LogUtil.warn(TAG, "matchRuntimeInternal: wait success")
                }
            }.onFailure {
                LogUtil.error(TAG, "matchRuntimeInternal: wait exception: $it, return WAIT_EXCEPTION")
                return Result.failure(AiSystemException(293))
            }
        }

        // Under connectionLock, concurrent matches for one class get the same connection instead
        // of each binding its own.
        val serviceProcessConnection = synchronized(connectionLock) {
            val exist = serviceConnectionMap[serviceProcessClass.name]
            if (exist != null) {
                exist
            } else {
                val serviceConnection = ServiceProcessConnection(context, serviceProcessClass, this)
                serviceConnectionMap[serviceProcessClass.name] = serviceConnection
                LogUtil.info(TAG, "acquireServiceProcessConnection: init and set map, ${serviceProcessClass.name}")
                serviceConnection
            }
        }

        // A live binder is used as is. A dead one first sets the connection to DISCONNECTED and
        // then reconnects, and a null one triggers a first connect. Binder and errorCode are read
        // after tryConnectService, so they reflect that attempt.
        val (serviceProcessBinder, errorCode) = synchronized(serviceProcessConnection.lock) {
            val binder = serviceProcessConnection.serviceProcess
            if (binder != null) {
                if (binder.asBinder().isBinderAlive) {
                    LogUtil.info("ServiceProcessConnection", "acquireServiceProcessBinder: binder alive, just return.")
                } else {
                    serviceProcessConnection.connectState = ServiceProcessConnection.ConnectState.DISCONNECTED
                    LogUtil.warn("ServiceProcessConnection", "acquireServiceProcessBinder: binder died, try init again.")
                    serviceProcessConnection.tryConnectService()
                }
            } else {
                LogUtil.info("ServiceProcessConnection", "acquireServiceProcessBinder: binder is null, try init.")
                serviceProcessConnection.tryConnectService()
            }
            LogUtil.info("ServiceProcessConnection", "acquireServiceProcessBinder: return (${serviceProcessConnection.serviceProcess}, ${serviceProcessConnection.errorCode})")
            Pair(serviceProcessConnection.serviceProcess, serviceProcessConnection.errorCode)
        }
        // Codes 296 and 297 fall back to any live runtime from findReusableRuntime and record a
        // ProcErrorTrack with the task's unitId and that code. With no runtime to fall back on,
        // that code is returned. Any other non-zero code becomes 298.
        if (errorCode != 0) {
            if (errorCode == 296 || errorCode == 297) {
                // The task's isLocalLLM flag limits which other runtimes may serve as a fallback.
                val runtime = findReusableRuntime(task.unitConfig.isLocalLLM)
                return if (runtime != null) {
                    LogUtil.warn(TAG, "matchRuntimeInternal: reuse existing runtime ${runtime.getServiceClassName()}")
                    val event = ProcErrorTrack()
                    event.unitId = task.unitId.toLong()
                    event.code = errorCode
                    LogUtil.info(TAG, "matchRuntimeInternal: EventProcError(unitId=${event.unitId}, code=${event.code})")
                    eventDispatcher.trackProcError(event)
                    Result.success(runtime)
                } else {
                    LogUtil.warn(TAG, "matchRuntimeInternal: serviceProcessBinder is null and no reused runtime, return $errorCode")
                    Result.failure(AiSystemException(errorCode))
                }
            } else {
                LogUtil.error(TAG, "matchRuntimeInternal: errorCode=$errorCode, abnormal")
                return Result.failure(AiSystemException(298))
            }
        }

        // Code 0 with a null binder is treated as abnormal and also yields 298.
        val serviceProcess = serviceProcessBinder
        return if (serviceProcess == null) {
            LogUtil.error(TAG, "matchRuntimeInternal: serviceProcess=null, abnormal")
            Result.failure(AiSystemException(298))
        } else {
            val binder = serviceProcess.asBinder()
            if (binder.isBinderAlive) {
                val newRuntime = AIRuntime(
                    serviceProcess,
                    serviceProcessClass.name,
                    serviceProcessClass.simpleName,
                    runtimeHandler
                )

                // Removes pending kill messages for this class name before the new runtime is
                // published, so a stale delayed kill does not end the process just bound.
                runtimeHandler.removeMessages(MSG_KILL_SERVICE, serviceProcessClass.name)
                aiRuntimeMap[serviceProcessClass.name] = newRuntime

                val scheduler = taskScheduler.taskGroups
                val runtimeIdentity = newRuntime.getRuntimeIdentity()
                LogUtil.info("TaskScheduler", "onRuntimeInit $runtimeIdentity getAllTasks()=${newRuntime.getAllTasks().size}")
                // Records the runtime on its task group. onRuntimeDestroy clears it again only
                // when the recorded runtime is this same instance.
                scheduler.getOrCreateGroup(runtimeIdentity).runtime = newRuntime

                LogUtil.info(TAG, "matchRuntime end, create ServiceProcess, ${task.oapName}, ${serviceProcessClass.name}, $newRuntime")
                Result.success(newRuntime)
            } else {
                // binder die, just return
                LogUtil.warn(TAG, "matchRuntimeInternal: binder died when created, return BINDER_DIED")
                Result.failure(AiSystemException(294))
            }
        }
    }

    /**
     * Only runtimes with a live binder are considered. Runtimes in worker10_20Set come first;
     * other classes are used only when isLocalLLM is false. Within a group the last entry in
     * ConcurrentHashMap iteration order is taken, and that is not insertion order. Example: live
     * ServiceProcess12 plus one other class gives ServiceProcess12 either way. With only the other
     * class, it is returned when isLocalLLM is false and null is returned when it is true.
     */
    private fun findReusableRuntime(isLocalLLM: Boolean): AIRuntime? {
        if (aiRuntimeMap.isEmpty()) {
            return null
        }

        val availableRuntimes = aiRuntimeMap.entries
            .filter { (_, value) ->
                value.isProcessBinderAlive()
            }
            .groupBy { (key, _) ->
                worker10_20Set.contains(key)
            }
            .toMutableMap()

        // A missing group becomes an empty map, so the checks below need no null handling.
        val worker10to20Runtimes = availableRuntimes[true]?.associate { it.key to it.value } ?: emptyMap()
        val workerOtherRuntimes = availableRuntimes[false]?.associate { it.key to it.value } ?: emptyMap()

        // Priority 1: Reuse worker10-20 runtime
        if (worker10to20Runtimes.isNotEmpty()) {
            val (reusedKey, reusedRuntime) = worker10to20Runtimes.entries.last()
            LogUtil.info(TAG, "findReusableRuntime: reuse worker10-20 runtime $reusedKey")
            return reusedRuntime
        }

        // Priority 2: If isLocalLLM is false, reuse other worker runtime
        if (!isLocalLLM && workerOtherRuntimes.isNotEmpty()) {
            val (reusedKey, reusedRuntime) = workerOtherRuntimes.entries.last()
            LogUtil.info(TAG, "findReusableRuntime: reuse other worker runtime $reusedKey")
            return reusedRuntime
        }

        // No suitable runtime found
        LogUtil.warn(TAG, "findReusableRuntime: no suitable runtime found, isLocalLLM=$isLocalLLM")
        return null
    }

    /**
     * Clears the task group's runtime only if it is this instance. It then reports every task as
     * failed with "runtime destroyed" and calls each running oap's unit listener onDestroy; errors
     * from that call are logged, not thrown. Only an unexpected destroy calls updateTask(oap,
     * false) and records a ProcErrorTrack with code 1001. Callers remove the runtime from its map
     * before calling, so it is destroyed once.
     */
    fun onRuntimeDestroy(
        runtime: AIRuntime,
        isUnexpectedDestroy: Boolean
    ) {
        LogUtil.info(TAG, "onRuntimeDestroy runningTasks=${runtime.getAllTasks().size} runningOap=${runtime.getRunningOaps()} isUnexpectedDestroy=$isUnexpectedDestroy")
        val scheduler = taskScheduler.taskGroups
        val runtimeIdentity = runtime.getRuntimeIdentity()
        LogUtil.info("TaskScheduler", "onRuntimeDestroyed $runtimeIdentity getAllTasks()=${runtime.getAllTasks().size}")
        val recordedRuntime = scheduler.getOrCreateGroup(runtimeIdentity).runtime
        if (recordedRuntime != null) {
            if (recordedRuntime === runtime) {
                LogUtil.info("TaskScheduler", "onRuntimeDestroyed same runtimes.")
                scheduler.getOrCreateGroup(runtimeIdentity).runtime = null
            } else {
                LogUtil.warn("TaskScheduler", "onRuntimeDestroyed different runtimes.")
            }
        }

        runtime.getAllTasks().forEach {
            OapTaskInfo.reportFailure(it, "runtime destroyed", null, 0)
        }

        // Expected destroys skip updateTask because killServiceProcess already called it for each
        // running oap before issuing the kill.
        runtime.getRunningOaps().forEach { oapInfo ->
            if (isUnexpectedDestroy) {
                scheduleController.updateTask(oapInfo, false)
            }

            // The listener is taken from the oap's runtimeListener task; an oap without one gets
            // no onDestroy call.
            val firstTaskInfo = oapInfo.runtimeListener
            if (firstTaskInfo != null) {
                LogUtil.info(TAG, "onRuntimeDestroy: oapInfo=$oapInfo firstTaskInfo=$firstTaskInfo")
                val oapName = firstTaskInfo.oapName
                val oapApi = firstTaskInfo.detectName
                runCatching {
                    CryptoLogUtil.i("OapTaskInfo", "remoteCallOnDestroy: oapApi=$oapApi oapName=$oapName")
                    val listener = firstTaskInfo.paramPackage.getParamCallback("package::unit_listener") as IUnitStatusListener?
                    listener?.onDestroy(oapApi, oapName)
                }.onFailure {
                    CryptoLogUtil.e("OapTaskInfo", "remoteCallOnDestroy: info=$firstTaskInfo error=${it.message}")
                }
            }
        }

        // 如果是未预期的异常销毁，那么上报异常
        if (isUnexpectedDestroy) {
            val procName = runtime.getRuntimeIdentity()
            // unitIdList is a JSON string built from one "oapName:priority" entry per running oap.
            val unitIdList = toJsonString(runtime.getRunningOaps().map {
                "${it.oapName}:${it.priority}"
            })
            val event = ProcErrorTrack().apply {
                this.procName = procName
                this.unitIdList = unitIdList
                this.code = 1001
            }
            LogUtil.info(TAG, "onRuntimeDestroy: EventProcError(procName=${event.procName}, unitIdList=${event.unitIdList})")
            eventDispatcher.trackProcError(event)
        }
    }

    /**
     * Handles a lost connection for a class. A class in killingRuntimeMap was killed on purpose,
     * so its runtime is destroyed as expected and its latch released, waking a waiting
     * matchRuntimeInternal. Otherwise a live entry in aiRuntimeMap counts as an unexpected death.
     * The kill map is checked first because killServiceProcess has already taken the class out of
     * aiRuntimeMap.
     */
    fun onRuntimeMapUpdate(serviceClassName: String) {
        if (killingRuntimeMap.containsKey(serviceClassName)) {
            val pair = killingRuntimeMap.remove(serviceClassName)
            LogUtil.info(TAG, "onRuntimeMapUpdate: killingRuntimeMap remove: $serviceClassName, $pair map=$killingRuntimeMap")
            if (pair != null) {
                val (runtime, countDownLatch) = pair
                onRuntimeDestroy(runtime, false)
                countDownLatch.countDown()
            }
        } else if (aiRuntimeMap.containsKey(serviceClassName)) {
            LogUtil.info(TAG, "onRuntimeMapUpdate: $serviceClassName, aiRuntimeMap remove")
            val remove = aiRuntimeMap.remove(serviceClassName)
            LogUtil.info(TAG, "onRuntimeMapUpdate: aiRuntimeMap remove: $serviceClassName $remove, map=$aiRuntimeMap")
            if (remove != null) {
                onRuntimeDestroy(remove, true)
            }
        } else {
            LogUtil.info(TAG, "onRuntimeMapUpdate: $serviceClassName, not record")
        }
    }

    /**
     * Runs from RuntimeHandler for MSG_KILL_SERVICE, with the error code taken from arg1. Every
     * task is reported and notified with that code, and each running oap gets updateTask(oap,
     * false). The runtime is then parked and the connection dropped. The pid is killed only if the
     * binder is still alive, and the parked runtime is destroyed later, when the disconnect
     * reaches onRuntimeMapUpdate.
     */
    internal fun killServiceProcess(serviceClassName: String, errorCode: Int) {
        LogUtil.info(TAG, "killServiceProcess: $serviceClassName")
        val runtime = aiRuntimeMap[serviceClassName]
        if (runtime != null) {
            LogUtil.info(TAG, "killServiceProcess: oapSize=${runtime.getRunningOaps().size} taskSize=${runtime.getAllTasks().size}")
            runtime.getAllTasks().forEach { taskInfo ->
                LogUtil.info(TAG, "killServiceProcess: stop taskInfo=$taskInfo")
                OapTaskInfo.reportFailure(taskInfo, "force kill service", errorCode, 0)
                taskInfo.notifyFailure(errorCode, "force kill service")
            }
            runtime.getRunningOaps().forEach { oapInfo ->
                scheduleController.updateTask(oapInfo, false)
            }
            // The runtime is parked before it is removed from aiRuntimeMap, so the class is never
            // in neither map. A concurrent match then either still finds the runtime or finds a
            // latch to wait on.
            killingRuntimeMap[serviceClassName] = Pair(runtime, CountDownLatch(1))
            aiRuntimeMap.remove(serviceClassName)
        }

        // Removing the connection means the next match for this class creates and binds a fresh
        // one.
        val connection = serviceConnectionMap.remove(serviceClassName)
        if (connection != null) {
            val serviceProcessBinder = connection.serviceProcess
            if (serviceProcessBinder != null) {
                runCatching {
                    // A dead binder gives no pid to kill, so the kill is skipped and cleanup waits
                    // for the disconnect callback.
                    if (serviceProcessBinder.asBinder().isBinderAlive) {
                        val servicePid = serviceProcessBinder.servicePid
                        android.os.Process.killProcess(servicePid)
                        LogUtil.info(TAG, "killServiceProcess success, pid $servicePid")
                    }
                }.onFailure {
                    LogUtil.error(TAG, "killServiceProcess exception: ${it.stackTraceToString()}")
                }
            } else {
                LogUtil.info(TAG, "killServiceProcess fail, serviceProcessBinder is null")
            }
        } else {
            // With no connection recorded, the parked runtime is destroyed and its latch released
            // here rather than in onRuntimeMapUpdate.
            LogUtil.warn(TAG, "killServiceProcess fail, serviceConnection is null, cleanup killingRuntimeMap")
            val pair = killingRuntimeMap.remove(serviceClassName)
            if (pair != null) {
                onRuntimeDestroy(pair.first, false)
                pair.second.countDown()
            }
        }

        // Release the keep-alive request once no kill message is pending
        if (!runtimeHandler.hasMessages(MSG_KILL_SERVICE) && keepAliveRequested) {
            // The false FreezeEvent ends the keep-alive that sendKillServiceSignal started.
            // Example: with two delayed kills queued, the first to run still sees the other
            // message and keeps the request; the second releases it.
            keepAliveController.dispatchEvent(FreezeEvent("ai_kill_process", 256, false, false))
            keepAliveRequested = false
            LogUtil.info(TAG, "sendKillServiceSignal: requestKeepAlive false")
        }
    }

    /**
     * First removes pending kill messages whose obj is this name, then posts one MSG_KILL_SERVICE
     * carrying the name in obj and error code 1002 in arg1. A positive delay posts it later and
     * requests keep-alive only if none is held yet. A delay of zero or less posts it at once
     * without keep-alive. reason is only logged.
     */
    fun sendKillServiceSignal(
        serviceClassName: String,
        reason: String,
        delayTimeInMill: Long = 0L
    ) {
        LogUtil.info(TAG, "sendKillServiceSignal: serviceClassName=$serviceClassName, delayTimeInMill=$delayTimeInMill reason=$reason")

        // Clear pending kill messages of this service
        runtimeHandler.removeMessages(MSG_KILL_SERVICE, serviceClassName)

        // Add message to enqueue
        val message = Message.obtain(runtimeHandler)
        message.what = MSG_KILL_SERVICE
        message.obj = serviceClassName
        message.arg1 = 1002

        // Add delay message
        if (delayTimeInMill > 0) {
            runtimeHandler.sendMessageDelayed(message, delayTimeInMill)
            if (!keepAliveRequested) {
                keepAliveController.dispatchEvent(FreezeEvent("ai_kill_process", 256, true, false))
                keepAliveRequested = true
                LogUtil.info(TAG, "sendKillServiceSignal: requestKeepAlive true")
            }
        } else {
            runtimeHandler.sendMessage(message)
        }
    }

    override fun notifyStart(serviceClassName: String) {
        LogUtil.info(TAG, "onServiceConnected, $serviceClassName")
    }

    /**
     * A disconnect (notifyError) and a binder death (notifyWarning) both end in
     * onRuntimeMapUpdate. A connect (notifyStart) or connect failure (notifyUpdate) only logs.
     */
    override fun notifyError(serviceClassName: String) {
        LogUtil.info(TAG, "onServiceDisconnected: $serviceClassName")
        onRuntimeMapUpdate(serviceClassName)
    }

    override fun notifyWarning(serviceClassName: String) {
        LogUtil.info(TAG, "onBinderDied, $serviceClassName")
        onRuntimeMapUpdate(serviceClassName)
    }

    override fun notifyUpdate(serviceClassName: String?, error: String) {
        LogUtil.info(TAG, "onServiceConnectFailed, $serviceClassName, $error")
    }

    /**
     * Subscribes only to screen events.
     */
    override fun observable(): Array<EventId> {
        return arrayOf(EventId.SCREEN)
    }

    /**
     * Only the first event of a batch is looked at, and a ScreenEvent with state 1 is only logged.
     */
    override fun onEvents(events: List<AIEvent>) {
        if (events.isNotEmpty()) {
            val event = events.first()
            if (event is ScreenEvent && event.state == 1) {
                LogUtil.info(TAG, "onEvents: screen on")
            }
        }
    }

    companion object {
        private const val TAG = "AIRuntimeManager"

        @JvmStatic
        fun getServiceSimpleName(oapName: String): String {
            return ProcessConfigManager.getInstance().resolveProcessClass(oapName)?.simpleName ?: "$oapName-unknownIdentity"
        }

        /**
         * Message codes RuntimeHandler dispatches on; kill messages carry the service class name
         * as obj.
         */
        internal const val MSG_KILL_SERVICE = 0

        internal const val MSG_NOTIFY_SUB_PROC = 0x01

        // service process 10-20
        internal val worker10_20Set = setOf(
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess10",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess11",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess12",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess13",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess14",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess15",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess16",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess17",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess18",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess19",
            "com.oplus.aiunit.schedule.runtime.service.ServiceProcess20",
        )
    }

    /**
     * The writer must be an IndentingPrintWriter. WORKER prints one line per runtime with its
     * process title and pid, read from the connection under connectionLock. Without a live binder
     * the pid stays -1 and the title stays "Unknown". A failure prints the exception line and then
     * the normal line as well. WORKER_CONFIG prints a pretty JSON copy of the process config, one
     * println per line so each line gets the indent.
     */
    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        if (dumpTag == DumpTags.WORKER) {
            val indentingPrintWriter = writer as IndentingPrintWriter

            aiRuntimeMap.forEach { (serviceClassName, runtime) ->
                var serviceProcessPid = -1
                var processTitle = "Unknown"
                synchronized(connectionLock) {
                    // Pick serviceProcessBinder from ServiceProcessConnection
                    val serviceProcessBinder = serviceConnectionMap[serviceClassName]?.serviceProcess

                    // Check isBinderAlive
                    if (serviceProcessBinder != null) {
                        runCatching {
                            if (serviceProcessBinder.asBinder().isBinderAlive) {
                                // Pick pid from serviceProcessBinder
                                serviceProcessPid = serviceProcessBinder.servicePid

                                // Pick process title from pid
                                processTitle = ProcessUtil.getProcessName(context, serviceProcessPid) ?: processTitle
                            }
                        }.onFailure { exception ->
                            indentingPrintWriter.println("$processTitle (class=${runtime.getRuntimeIdentity()}, pid=$serviceProcessPid) Exception: ${exception.stackTraceToString()}")
                        }
                    }
                }

                indentingPrintWriter.println("$processTitle (class=${runtime.getRuntimeIdentity()}, pid=$serviceProcessPid) -> ${runtime.getRunningOaps()}")
            }
        } else if (dumpTag == DumpTags.WORKER_CONFIG) {
            val indentingPrintWriter = writer as IndentingPrintWriter

            indentingPrintWriter.println("Worker Config:")
            indentingPrintWriter.increaseIndent()

            // A null config is passed to Gson as well, which serializes it as "null".
            val oapProcessConfig = ProcessConfigManager.getInstance().oapProcessConfig?.copy()

            // Format as JSON
            val jsonString = GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(oapProcessConfig)

            // 将JSON字符串的每一行输出
            jsonString.lines().forEach { line ->
                indentingPrintWriter.println(line)
            }

            indentingPrintWriter.decreaseIndent()
        }
    }
}
