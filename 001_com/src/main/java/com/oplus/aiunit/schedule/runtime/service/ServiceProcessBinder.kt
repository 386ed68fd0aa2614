/*
 * Binder stub that a client process calls to run OAP task steps in this process. executeTaskAsync
 * records the task in refOAps, sends it by commandName to AIRuntimeProxy on a coroutine off the
 * binder thread, and reports the result through the task's callback. The state callback installed
 * at construction removes an entry when its unit is released, so the same oap name can be added
 * again afterwards. refOAps is guarded by synchronizing on the set itself. The other calls report
 * the pid and memory use, forward process and client state, and append dump entries.
 */
package com.oplus.aiunit.schedule.runtime.service

import android.content.Context
import android.os.Bundle
import android.os.Debug
import android.os.PowerManager
import android.os.Process
import android.os.Trace
import callback.RunningConfigListener
import com.oplus.rensalia.base.thread.UnitThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapInfo
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.schedule.runtime.AIRuntimeProxy
import com.oplus.rensalia.schedule.service.IServiceProcess
import app.dump.DumpSource
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import runtime.result.RuntimeResult

class ServiceProcessBinder() : IServiceProcess.Stub(), KoinComponent {

    companion object {
        private const val TAG = "ServiceProcessBinder"
        const val SERVICE_EXECUTE_FAIL = 1401
    }

    /**
     * Holds at most one OapInfo per oapName, matched by name rather than by equality. Every access
     * happens inside synchronized(refOAps), and the field is never reassigned, so the lock object
     * stays the same.
     */
    private var refOAps: MutableSet<OapInfo> = mutableSetOf()

    private val stateManager: TaskStateStore by inject()
    private val aiRuntimeProxy: AIRuntimeProxy by inject()
    private val frameworkManager: DumpSource by inject()

    private val oapStateCallback = object : RunningConfigListener {
        override fun onStateChanged(runningConfig: UnitRunningConfig, oapState: Int) {
            LogUtil.i(TAG, "onOapRelease: runningConfig=$runningConfig")
            onOapReleased(runningConfig, oapState)
        }

        override fun onConfigUpdated(runningConfig: UnitRunningConfig) {
            LogUtil.i(TAG, "onOapCreate: runningConfig=$runningConfig")
            onOapCreated(runningConfig)
        }
    }

    /**
     * Reading aiRuntimeProxy here resolves it through Koin, so constructing the binder requires
     * the proxy to be registered.
     */
    init {
        aiRuntimeProxy.unitStateCallback = oapStateCallback
    }

    /**
     * Returns false and changes nothing when an entry with the same oapName exists, so a repeated
     * task for a running oap keeps the first config. Otherwise it builds an OapInfo from the
     * running config, with weight 0F when no memory info is present.
     */
    private fun addOap(oapTaskConfig: OapTaskConfig): Boolean {
        synchronized(refOAps) {
            if (refOAps.any { it.oapName == oapTaskConfig.oapName }) {
                LogUtil.i(TAG, "addOap: oap=${oapTaskConfig.oapName} has already running.")
                return false
            }

            val oapInfo = OapInfo(oapTaskConfig.oapName, oapTaskConfig.oapApi)
            oapInfo.priority = oapTaskConfig.runningConfig.priority
            oapInfo.weight = oapTaskConfig.runningConfig.runningInfo?.memory?.availLoadMem ?: 0F
            oapInfo.enabled = oapTaskConfig.runningConfig.isLocalLLM
            oapInfo.runtimeListener = oapTaskConfig.toTaskInfo()
            oapInfo.runningConfig = oapTaskConfig.runningConfig
            if (refOAps.add(oapInfo)) {
                LogUtil.i(TAG, "addOap: oap=$oapInfo is added")
            }
            return true
        }
    }

    private fun onOapCreated(runningConfig: UnitRunningConfig) {
        synchronized(refOAps) {
            val oapCreated = refOAps.firstOrNull { it.oapName == runningConfig.unitName }
            val firstTaskInfo = oapCreated?.runtimeListener
            if (oapCreated != null && firstTaskInfo != null) {
                LogUtil.i(TAG, "onOapCreated: oapCreated=$oapCreated")
            } else {
                LogUtil.d(TAG, "onOapCreated: failed, oapCreated=$oapCreated, firstTaskInfo=$firstTaskInfo")
            }
        }
    }

    /**
     * onStateChanged calls this whatever oapState is. Unknown names are ignored, and because
     * addOap keeps names unique, removing the first match removes the only one.
     */
    private fun onOapReleased(runningConfig: UnitRunningConfig, oapState: Int) {
        synchronized(refOAps) {
            refOAps.firstOrNull { it.oapName == runningConfig.unitName }?.let { refOAps.remove(it) }
        }
    }

    /**
     * Returns false only for a null config. Otherwise it returns true at once while the work runs
     * on UnitThreadScope.UNIT, so true means the task was accepted, not that it succeeded.
     */
    override fun executeTaskAsync(taskConfig: OapTaskConfig?): Boolean {
        LogUtil.i(
            TAG,
            "executeTaskAsync: task = ${taskConfig?.taskId} oapStateCallback =" + "${taskConfig?.oapStateCallback}"
        )
        if (taskConfig == null) {
            return false
        }

        val processName = taskConfig.commandName
        val oapApi = taskConfig.oapApi
        LogUtil.i(TAG, "executeTaskAsync: processName = $processName, oap api = $oapApi")

        Trace.beginSection("Sub_executeTaskAsync")

        // Start the service in the foreground when the device dozes or the screen is off.
        ProcessForegroundHelper.currentService
            ?.takeIf { ProcessForegroundHelper.isOapApiAllowed(oapApi) }
            ?.let { service ->
                val powerManager = service.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // Light and deep idle both count as doze. A null PowerManager makes every check
                // false, so screenState is false and the foreground start is still attempted.
                val isDeviceIdleMode = powerManager?.isDeviceIdleMode == true ||
                    powerManager?.isDeviceLightIdleMode == true
                val screenState = powerManager?.isInteractive == true
                LogUtil.i(
                    "ProcessForegroundHelper",
                    "tryStartForegroundIfDozeMode, isDeviceIdleMode:$isDeviceIdleMode screenState:$screenState"
                )
                if (isDeviceIdleMode || !screenState) {
                    // The helper still requires state 1 and the permission before doing anything.
                    ProcessForegroundHelper.startForegroundService(service, 2)
                }
            }
        UnitThreadScope.UNIT.launch {
            // The result is ignored, so a duplicate oap still runs the requested step.
            addOap(taskConfig)
            // Each known step is timed in wall-clock milliseconds. Any other commandName yields an
            // invalid-param result instead of throwing, and that result still reaches the
            // callback.
            val runtimeResult = when (processName) {
                "prepare" -> {
                    val currentTime = System.currentTimeMillis()
                    val runtimeResult = aiRuntimeProxy.prepare(taskConfig)
                    LogUtil.i(TAG, "executeTaskAsync: prepareImpl cost time ${System.currentTimeMillis() - currentTime} ms")
                    runtimeResult
                }
                "drive" -> {
                    val currentTime = System.currentTimeMillis()
                    val runtimeResult = aiRuntimeProxy.drive(taskConfig)
                    LogUtil.i(TAG, "executeTaskAsync: driveImpl cost time ${System.currentTimeMillis() - currentTime} ms")
                    runtimeResult
                }
                "infer" -> {
                    val currentTime = System.currentTimeMillis()
                    val runtimeResult = aiRuntimeProxy.infer(taskConfig)
                    LogUtil.i(TAG, "executeTaskAsync: inferImpl cost time ${System.currentTimeMillis() - currentTime} ms")
                    runtimeResult
                }
                "release" -> {
                    val currentTime = System.currentTimeMillis()
                    val runtimeResult = aiRuntimeProxy.release(taskConfig)
                    LogUtil.i(TAG, "executeTaskAsync: releaseImpl cost time ${System.currentTimeMillis() - currentTime} ms")
                    runtimeResult
                }
                else -> {
                    LogUtil.warn(TAG, "executeTaskAsync: unknown processName = $processName")
                    RuntimeResult(
                        runtimeErrorCode = ErrorCode.kErrorInvalidParam.value(),
                        runtimeReason = "unknown processName"
                    )
                }
            }

            taskConfig.oapStateCallback?.onTaskStateChanged(
                taskConfig,
                runtimeResult.runtimeState,
                runtimeResult.runtimeReason,
                runtimeResult.runtimeErrorCode,
                runtimeResult.runtimeExtra
            )
        }.invokeOnCompletion {
            // Non-null only when the coroutine threw or was cancelled. The callback then gets
            // state 12 and SERVICE_EXECUTE_FAIL with an empty Bundle, which means that if the
            // first callback call threw, the callback is invoked a second time.
            if (it != null) {
                LogUtil.e(TAG, "executeTaskAsync: exception = $it", it)
                taskConfig.oapStateCallback?.onTaskStateChanged(
                    taskConfig,
                    12,
                    "execute exception: $it",
                    SERVICE_EXECUTE_FAIL,
                    Bundle()
                )
            }
        }

        // Runs on the calling thread right after launching, so the trace covers only the
        // synchronous setup and not the runtime step.
        Trace.endSection()
        return true
    }

    override fun getServicePid(): Int {
        return Process.myPid()
    }

    override fun getSubProcMemUsageInMb(): Long {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        // totalPss is in KB and integer division truncates, so 2047 KB reports as 1 MB.
        return memoryInfo.totalPss / 1024L
    }

    override fun notifyProcState(type: Int, extras: Bundle?) {
        LogUtil.i(TAG, "notifyProcState: type=$type")
        // Only type 1 is handled. getBoolean returns false for a missing key, so with non-null
        // extras only a missing unitName fails the check, and isMainProc is checked but never
        // used.
        if (type == 1) {
            val unitName = extras?.getString("key_unit_name")
            val isMainProc = extras?.getBoolean("key_is_main_proc")
            val driveState = extras?.getBoolean("key_drive_process_state")
            if (unitName != null && driveState != null && isMainProc != null) {
                stateManager.updateState(unitName, driveState)
            } else {
                LogUtil.warn(TAG, "notifyProcState: extras error: unitName=$unitName state=$driveState")
            }
        }
    }

    override fun onClientChange(clientId: String, state: Int) {
        LogUtil.i(TAG, "onClientChange $clientId -> $state")
        // State 0 destroys that client's units, and any other state is only logged.
        if (state == 0) {
            aiRuntimeProxy.unitManager.destroy(clientId)
        }
    }

    override fun suspendOap(oapId: String, policy: Int) {
        LogUtil.i(TAG, "suspendOap oapId=$oapId policy=$policy")
        // Forwards to appendDump with policy first and oapId second.
        frameworkManager.appendDump(policy, oapId)
    }
}
