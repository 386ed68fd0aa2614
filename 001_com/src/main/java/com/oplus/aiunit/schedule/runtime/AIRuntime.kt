/*
 * Runs tasks for one remote service process and tracks which tasks and named oaps are live in it.
 * executeTask sends a task over the IServiceProcess binder and records it in runningTasks, then in
 * runningOaps once the remote call succeeds. The remote side reports back through the
 * IOapStateCallback methods, and updateTaskState with state 12 clears the task. Both sets are
 * guarded by locking on the set itself, and the getters return copies. When a finished oap leaves
 * runningOaps empty, AIRuntimeManager is asked to kill the service.
 */
package com.oplus.aiunit.schedule.runtime

import app.account.AccountService
import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.rensalia.schedule.data.IOapStateCallback
import com.oplus.aiunit.schedule.data.OapInfo
import com.oplus.aiunit.schedule.data.OapService
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.rensalia.schedule.service.IServiceProcess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import track.quality.InferTrackData
import tracking.TrackDataSink

/**
 * Extends IOapStateCallback.Stub, so the remote process can call onOapStateChanged and
 * onTaskStateChanged on this object. Those calls can arrive on binder threads while local callers
 * use the same sets, which is why every access to them is synchronized.
 */
class AIRuntime internal constructor(
    private val serviceProcessBinder: IServiceProcess,
    private val serviceClassName: String,
    private val identity: String,
    private val runtimeHandler: Handler,
) : IOapStateCallback.Stub(), OapService, KoinComponent {
    companion object {
        private const val TAG = "AIRuntime"

        /**
         * Local result codes returned by executeTask next to ErrorCode values: 281 for a release
         * of an oap that is not alive, 282 for a dead binder, 283 when the remote call returns
         * false, and 285 when it throws. 284 is only passed to the task's updateState in the throw
         * case.
         */
        const val EXECUTE_INVALID_TASK = 281
        const val EXECUTE_BINDER_DIED = 282
        const val EXECUTE_RETURN_FALSE = 283
        const val EXECUTE_FAILURE = 284
        const val EXECUTE_FAILURE_DEFAULT = 285

    }

    /**
     * Tasks sent to the remote process. A task is added before the binder call and removed in
     * onTaskFinished; lock on this set when touching it.
     */
    private val runningTasks = mutableSetOf<OapTaskInfo>()

    /**
     * Live oaps, looked up by oapName, so at most one entry per name is created by addTaskForOap.
     * Each entry collects the ids of its tasks in taskIds.
     */
    private val runningOaps = mutableSetOf<OapInfo>()

    /**
     * The Koin-injected fields are resolved lazily on first use.
     */
    private val stateManager: TaskStateStore by inject()

    private val dcsTrackManager: TrackDataSink by inject()

    private val context: Context by inject()

    private val aiRuntimeManager: AIRuntimeManager by inject()

    /**
     * Reads isBinderAlive on each call and logs it, so the answer reflects the remote process at
     * that moment.
     */
    fun isProcessBinderAlive(): Boolean {
        val isBinderAlive = serviceProcessBinder.asBinder().isBinderAlive
        LogUtil.info(
            TAG,
            "isProcessBinderAlive: identity=$identity serviceClassName=$serviceClassName isBinderAlive=$isBinderAlive"
        )
        return isBinderAlive
    }

    fun cancelTask(task: OapTaskInfo) {
    }

    fun hangTask(task: OapTaskInfo) {
        runningTasks.contains(task)
    }

    fun resumeTask(task: OapTaskInfo) {
        runningTasks.contains(task)
    }

    /**
     * The first task for an oap name creates the OapInfo, whose priority, memory weight, LLM flag
     * and mutex rules all come from that task's unitConfig. Later tasks with the same name only
     * add their taskId. A null runningInfo gives a weight of 0F, so that oap adds nothing to
     * getAllOapMemOccupy.
     */
    private fun addTaskForOap(info: OapTaskInfo) {
        synchronized(runningOaps) {
            val oapInfo = runningOaps.find { it.oapName == info.oapName }
            if (oapInfo == null) {
                val oapCreate = OapInfo(info.oapName, info.detectName)
                oapCreate.priority = info.unitConfig.priority
                oapCreate.weight = info.unitConfig.runningInfo?.memory?.availLoadMem ?: 0F
                oapCreate.enabled = info.unitConfig.isLocalLLM
                oapCreate.mutexGroup = this
                oapCreate.runtimeListener = info
                oapCreate.runningConfig = info.unitConfig
                info.unitConfig.runningInfo
                oapCreate.mutexRules = info.unitConfig.runningInfo?.llmOapMutexRules
                synchronized(oapCreate.taskIds) {
                    oapCreate.taskIds.add(info.taskId)
                }
                // The state store and handler are touched only when the set really grew. The
                // removeMessages call drops any pending what-0 message whose object is
                // serviceClassName.
                if (runningOaps.add(oapCreate)) {
                    stateManager.updateTask(oapCreate, true)
                    LogUtil.info(TAG, "addTaskForOap: oap=$oapCreate is added isLLM=${oapCreate.enabled}")
                    runtimeHandler.removeMessages(0, serviceClassName)
                }
            } else {
                synchronized(oapInfo.taskIds) {
                    oapInfo.taskIds.add(info.taskId)
                }
                LogUtil.info(TAG, "addTaskForOap: oap=${info.oapName} has already running, add task=$info.")
            }
        }
    }

    /**
     * Only the task id is dropped; the OapInfo stays in runningOaps even with no task ids left,
     * until the remote side reports the oap finished.
     */
    private fun removeTaskForOap(info: OapTaskInfo) {
        synchronized(runningOaps) {
            val oapInfo = runningOaps.find { it.oapName == info.oapName }
            if (oapInfo != null) {
                LogUtil.info(TAG, "removeTaskForOap: oap=${info.oapName} is alive, task=$info finished.")
                synchronized(oapInfo.taskIds) {
                    oapInfo.taskIds.remove(info.taskId)
                }
            } else {
                LogUtil.error(TAG, "removeTaskForOap: oap=${info.oapName} is not alive, task=$info finished.")
            }
        }
    }

    /**
     * Only "drive" commands report anything. They post the unit id and version through AIDelegate
     * as a delayed launch event; every other command is a no-op.
     */
    private fun bookKeepExecutor(task: OapTaskInfo) {
        val unitConfig = task.unitConfig
        if (task.commandName == "drive") {
            val message = Pack(Bundle().apply {
                putInt("launched_unit_id", unitConfig.unitId)
                putInt("launched_unit_version", unitConfig.unitVersion)
            })
            AIDelegate.delegateDelay(
                message,
                Stamp("AIRuntime", "ai::processor::unit_config_manager", "ai::event::launch")
            )
        }
    }

    /**
     * Remote oap lifecycle codes: 1 means created and 2 or 3 mean finished. A null or empty name,
     * and any other state, are ignored.
     */
    override fun onOapStateChanged(oapName: String?, state: Int, extra: Bundle?) {
        LogUtil.info(TAG, "onOapStateChanged runtime=${this.hashCode()}: oapName=$oapName state=$state")
        oapName?.let { name ->
            if (name.isEmpty()) return
            when (state) {
                1 -> {
                    onOapCreated(name)
                }

                2,
                3 -> {
                    onOapFinished(name)
                }

                else -> {}
            }
        }
    }

    /**
     * Only logs. An oap that was already removed and reports creation again is not re-added.
     */
    private fun onOapCreated(oapName: String) {
        synchronized(runningOaps) {
            val oapInfo = runningOaps.find { it.oapName == oapName }
            if (oapInfo != null) {
                LogUtil.info(TAG, "onOapCreated: oap $oapName has been started.")
                return
            }
            LogUtil.warn(TAG, "onOapCreated: oap $oapName has been removed, but is created again.")
        }
    }

    /**
     * The state store is told false only when the remove succeeded. The kill signal is checked
     * inside the found branch, so an unknown name never triggers a kill. Example: runningOaps
     * holds A and B, and A finishes, so the set keeps B and nothing is sent; when B finishes, the
     * set is empty and the kill signal goes out.
     */
    private fun onOapFinished(oapName: String) {
        synchronized(runningOaps) {
            val oapToBeRemove = runningOaps.find { it.oapName == oapName }
            oapToBeRemove?.let {
                val removeRes = runningOaps.remove(it)
                if (removeRes) {
                    stateManager.updateTask(it, false)
                }
                LogUtil.info(TAG, "onOapFinished: removeRes=$removeRes")
                if (runningOaps.isEmpty()) {
                    LogUtil.info(TAG, "onOapFinished: runningOaps is empty, send delay kill message.")
                    aiRuntimeManager.sendKillServiceSignal(serviceClassName, "kill service for oap finished")
                }
                return
            }

            LogUtil.error(TAG, "onOapFinished: oapToBeRemove $oapName is not record.")
        }
    }

    /**
     * State 12 looks up the running task by taskId and forwards the update to it under the
     * runningTasks lock; the task itself is removed from the set later, in updateTaskState. States
     * 13 and 14 set the oap's flag in the state store to true and false.
     */
    override fun onTaskStateChanged(taskConfig: OapTaskConfig, state: Int, msg: String, errorCode: Int, extra: Bundle) {
        LogUtil.debug(TAG, "onTaskStateChanged: taskConfig=$taskConfig, state=$state, msg=$msg")
        when (state) {
            12 -> {
                val task = synchronized(runningTasks) {
                    runningTasks.find { it.taskId == taskConfig.taskId }
                        ?.also {
                            it.updateState(state, msg, errorCode, extra)
                        }
                }
                if (task == null) {
                    LogUtil.warn(TAG, "onTaskStateChanged: task not found, taskConfig=$taskConfig")
                }
            }

            13 -> {
                stateManager.updateState(taskConfig.oapName, true)
            }

            14 -> {
                stateManager.updateState(taskConfig.oapName, false)
            }
        }
    }

    /**
     * Steps run in order: leave runningTasks, drop the id from its oap, then do the drive
     * bookkeeping.
     */
    private fun onTaskFinished(task: OapTaskInfo, extra: Bundle) {
        synchronized(runningTasks) {
            if(runningTasks.remove(task)) {
                LogUtil.info(TAG, "onTaskFinished: runningTasks remove task=$task")
            }
        }
        removeTaskForOap(task)
        bookKeepExecutor(task)
    }

    /**
     * Builds one inference quality record from the task's package parameters and the timing keys
     * in extra. Missing Bundle keys read as 0. isCloud is true if either cloud flag is set, and
     * nothing is tracked when the process name cannot be resolved.
     */
    private fun doQualityReport(taskInfo: OapTaskInfo, extra: Bundle) {
        val unitConfig = taskInfo.unitConfig
        val paramPackage = taskInfo.paramPackage
        val pkgName = paramPackage.getParamStr("package::package_name").toString()
        val sdkVersion = paramPackage.getParamStr("package::sdk_version").toString()
        val isCloud = unitConfig.isCloud || unitConfig.isCloudApi
        val startTime = extra.getLong("call_time")
        val duration = extra.getLong("cost_time")
        val totalDuration = extra.getLong("total_duration")
        val errorCode = extra.getInt("error_code")
        val currentProcessName = ProcessUtil.getProcessName(context, android.os.Process.myPid())
        currentProcessName?.let {
            dcsTrackManager.onLazyTrack {
                InferTrackData(
                    sdkVersion, // sdk/结构体版本
                    pkgName, // 包名或应用名
                    taskInfo.commandName, // 方法名
                    unitConfig.unitId.toLong(), // 能力ID
                    unitConfig.unitVersion, // 能力版本
                    unitConfig.unitType, // 能力类型
                    currentProcessName,
                    startTime, // 开始时间
                    duration, // 持续时间
                    totalDuration, // 总时间
                    isCloud // 是否是云侧
                ).also {
                    it.errorCode = errorCode
                }.apply {
                    LogUtil.info(TAG, "doQualityReport: track data：$this")
                }
            }
        }
    }

    /**
     * Only state 12 (finished) changes local bookkeeping here; other states are just logged.
     */
    override fun updateTaskState(taskInfo: OapTaskInfo, state: Int, msg: String, errorCode: Int, extra: Bundle) {
        LogUtil.debug(
            TAG,
            "onTaskStateChanged: task=$this info：$taskInfo" +
                    " state:$state errorCode:$errorCode msg:$msg"
        )
        when (state) {
            12 -> {
                onTaskFinished(taskInfo, extra)
            }
        }
    }

    /**
     * Tells the remote process that the client changed, passing 0. Binder failures are logged and
     * swallowed.
     */
    fun onClientUnbind(clientId: String) {
        runCatching {
            serviceProcessBinder.onClientChange(clientId, 0)
        }.onFailure { e ->
            LogUtil.error(TAG, "onClientUnbind $clientId err. ${e.message}")
        }
    }

    /**
     * Order matters: the release check runs first, then the binder liveness check, and a dead
     * binder returns 282 before the task is recorded. The oap is recorded only after
     * executeTaskAsync returns true, and success returns kErrorNone.
     */
    override fun executeTask(taskInfo: OapTaskInfo): Int {
        LogUtil.info(TAG, "executeTask runtime=${this.hashCode()} task=${taskInfo}")
        if (taskInfo.commandName == "release" &&
            !isOapAlive(taskInfo)
        ) {
            LogUtil.warn(TAG, "executeTask: failed release a invalid task = $taskInfo")
            taskInfo.updateState(
                12, "release a nonexistent oap",
                ErrorCode.kErrorInvalidTask.value(), Bundle()
            )
            return EXECUTE_INVALID_TASK
        }

        if (!isProcessBinderAlive()) {
            return EXECUTE_BINDER_DIED
        }
        synchronized(runningTasks) {
            if (runningTasks.add(taskInfo)) {
                LogUtil.info(TAG, " : runningTasks add task=$taskInfo")
            }
        }
        return runCatching {
            // Some units need the account info filled in before execution
            val unitConfig = taskInfo.unitConfig
            // The return inside runCatching leaves executeTask directly, because runCatching is
            // inline. Account fields are filled only when Koin has an AccountService; getOrNull
            // yields null otherwise and the fields are left untouched.
            if (unitConfig.isYozoAIDoc() || unitConfig.isArticleSummary()) {
                if (!UnitTool.isAuthorized(true, unitConfig.sellSkip)) {
                    // 无权限
                    return ErrorCode.kErrorNoAccount.value()
                }

                LogUtil.debug(TAG, "executeTaskAsync: accountInfo")
                (getKoin().getOrNull<AccountService>()).also { account ->
                    account?.let {
                        unitConfig.accountInfo.ssoid = it.getSsoidSync(context)
                        unitConfig.accountInfo.deviceId = it.getDeviceId(context)
                        unitConfig.accountInfo.token = it.getTokenSync(context)
                    }
                }
            }
            if (serviceProcessBinder.executeTaskAsync(taskInfo.toOapTaskConfig(this@AIRuntime))) {
                LogUtil.info(TAG, "executeTaskAsync: success")
                addTaskForOap(taskInfo)
                ErrorCode.kErrorNone.value()
            } else {
                LogUtil.error(TAG, "executeTaskAsync: fail")
                EXECUTE_RETURN_FALSE
            }
        }.onFailure { e ->
            taskInfo.updateState(
                12, "executeTaskAsync fail",
                EXECUTE_FAILURE, Bundle()
            )
            LogUtil.error(TAG, "executeTaskAsync: RemoteException, $e")
        }.getOrElse { EXECUTE_FAILURE_DEFAULT }
    }

    /**
     * Forwards the suspend request with its policy; a binder failure is only logged.
     */
    override fun suspendOap(oapId: String, policy: Int) {
        runCatching {
            serviceProcessBinder.suspendOap(oapId, policy)
            LogUtil.info(TAG, "suspendOap: oapId=$oapId policy=$policy")
        }.onFailure { e ->
            LogUtil.error(TAG, "suspendOap RemoteException, $e")
        }
    }

    /**
     * A notice whose key_unit_name matches one of this runtime's own oaps came from this service
     * and is dropped. Otherwise it is forwarded once, with code 1, if any running oap belongs to a
     * local LLM unit; the return leaves the method after that first forward.
     */
    fun notifyProcState(bundle: Bundle) {
        val taskId = bundle.getString("key_unit_name")
        getRunningOaps().forEach { oapInfo ->
            if (oapInfo.oapName == taskId) {
                LogUtil.info(TAG, "notifyProcState: identity=$identity: just from this runtime-service, ignore.")
                return
            }
        }
        getRunningOaps().forEach { oapInfo ->
            oapInfo.runtimeListener?.let { taskInfo ->
                taskInfo.unitConfig?.let { unitConfig ->
                    if (unitConfig.isLocalLLM) {
                        // notifyProcState by self
                        runCatching {
                            serviceProcessBinder.notifyProcState(1, bundle)
                            LogUtil.info(TAG, "notifyProcState: identity=$identity: binder call notifyProcState. success")
                        }.onFailure {
                            LogUtil.error(TAG, "notifyProcState: identity=$identity: binder call notifyProcState. failed -> ${it.message}")
                        }
                        return
                    }
                }
            }
        }
        LogUtil.info(TAG, "notifyProcState: identity=$identity: the runtime not contains local llm, ignore.")
    }

    /**
     * Copies under the lock, so callers can iterate without holding it.
     */
    fun getAllTasks(): List<OapTaskInfo> {
        return synchronized(runningTasks) {
            runningTasks.toList()
        }
    }

    /**
     * Sums the oap weights from a snapshot; for example, weights 1.5 and 2.0 give 3.5, and no oaps
     * give 0.
     */
    fun getAllOapMemOccupy(): Float {
        var mem = 0F
        getRunningOaps().forEach { info ->
            LogUtil.info(TAG, "getAllOapMemOccupy cur oapMem = ${info.weight}")
            mem += info.weight
        }
        return mem
    }

    /**
     * The highest unitConfig priority among running tasks, or 0 when there are none.
     */
    fun getMaxTaskPrior(): Int {
        return getAllTasks().maxOfOrNull { it.unitConfig.priority } ?: 0
    }

    fun getRunningOaps(): Set<OapInfo> {
        return synchronized(runningOaps) {
            runningOaps.toSet()
        }
    }

    fun getRuntimeIdentity(): String = identity

    override fun getServiceClassName(): String {
        return serviceClassName
    }

    /**
     * True if any live oap has the task's oapName; find or findLast would give the same answer for
     * this existence check.
     */
    override fun isOapAlive(taskInfo: OapTaskInfo): Boolean {
        return synchronized(runningOaps) {
            runningOaps.findLast { it.oapName == taskInfo.oapName } != null
        }
    }
}
