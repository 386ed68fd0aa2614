/*
 * Serves remote AI-unit requests by checking the caller, finding the unit configuration that
 * serves the requested API, and making sure that unit is installed. It then hands the work to the
 * task scheduler, or for provider OAPs straight to the runtime proxy. Prepare, infer and release
 * run as coroutines on the schedule scope and all pass through handleCall, which checks
 * authorization, support, the enabled flag and quota in that order before executeTask.
 * handleProcess and handleDrive block the calling thread: they place a one-shot callback in the
 * request package, start the task, then wait up to a minute on a CountDownLatch for that callback.
 * Failures go to the caller's IUnitStatusListener when one is supplied and are recorded through
 * the tracking sink. The only mutable state this class keeps across calls is the cache of unit ids
 * already confirmed as installed.
 */
package com.oplus.aiunit.core

import android.content.Context
import android.os.Binder
import android.os.RemoteException
import android.os.Trace
import android.text.TextUtils
import com.oplus.aisubsystem.core.lib.client.AICoreLibProviderClient
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.rensalia.base.thread.ScheduleThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.configuration.data.QuotaControlConfig
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.core.callback.IInferenceCallback
import com.oplus.aiunit.core.callback.IUnitStatusListener
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.TaskScheduler
import com.oplus.aiunit.schedule.client.AIClient
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.rensalia.schedule.quota.QuotaControlManager
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.aiunit.schedule.runtime.AIRuntimeProxy
import com.oplus.rensalia.third.dcs.data.UnitCheckTrack
import com.oplus.rensalia.third.dcs.data.UnitInferFlowTrack
import com.oplus.rensalia.third.dcs.data.UnitLoadTrack
import tracking.TrackDataSink
import app.unit.schedule.IUnitManager
import runtime.result.RuntimeResult
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Handle remote service call.
 */
internal class RensaLiaServiceProxy : KoinComponent {

    companion object {
        private const val TAG = "RensaLiaServiceProxy"

        /**
         * Key under which executeDriveTask stores its own status listener in the ParamPackage, so
         * the started task can report its unit or failure back to the thread waiting on the latch.
         */
        private const val PARAM_KEY_INNER_UNIT_LISTENER = "package::inner_unit_listener"

        /**
         * Returned by handleProcess only when handleCall throws before producing a code.
         */
        const val HANDLE_PROCESS_FAIL = 1101

        /**
         * Count for every CountDownLatch used here: the first countDown releases the waiter, and
         * later countDowns have no effect on a latch already at zero.
         */
        const val MAX_COUNT_DOWN_NUMBER = 1

        /**
         * Longest wait in milliseconds (60 * 1000 = 60000, one minute) for a sync or drive
         * callback before the result becomes kErrorTimeOut.
         */
        const val MAX_SYNC_AWAIT_TIME = 60 * 1000L
    }

    /**
     * Koin resolves the collaborators lazily on first access, so each one must be registered in
     * the container by then or the access throws.
     */
    private val taskScheduler: TaskScheduler by inject()

    private val context: Context by inject()

    private val clientManager: ClientManager by inject()

    private val unitConfigManager: IUnitConfigManager by inject()

    private val unitManager: IUnitManager by inject()

    private val quotaControlManager: QuotaControlManager by inject()

    private val dcsTrackManager: TrackDataSink by inject()

    private val aiRuntimeManager: AIRuntimeManager by inject()

    private val aiRuntimeProxy: AIRuntimeProxy by inject()

    /**
     * Unit ids that tryInstallUnit has already found installed or installed itself, so a hit skips
     * the config query. The copy-on-write list tolerates concurrent coroutine and binder callers,
     * addIfAbsent keeps ids unique, and nothing in this class removes entries.
     */
    private val unitInstallCached = CopyOnWriteArrayList<Int>()

    /**
     * A null listener means the caller gave no callback, so nothing is sent. A RemoteException
     * from a failing client is logged and swallowed so that the request path still returns its
     * error code.
     */
    private fun callOnFailure(listener: IUnitStatusListener?, errorCode: Int, errorMsg: String) {
        if (listener != null) {
            try {
                listener.onFail(errorMsg, errorCode)
            } catch (e: RemoteException) {
                LogUtil.error(TAG, "callOnFailure: ${e.message}")
            }
        }
    }

    /**
     * Explicit pid and uid values in the package take precedence, and 0 counts as absent. The
     * Binder fallback gives the real IPC caller only on the incoming binder thread; on a coroutine
     * thread it gives this process's own identity.
     */
    private fun checkAuthorized(paramPackage: ParamPackage): Boolean {
        var clientPid = paramPackage.getParamInt("package::client_pid")
        if (clientPid == 0) {
            clientPid = Binder.getCallingPid()
        }
        var clientUid = paramPackage.getParamInt("package::client_uid")
        if (clientUid == 0) {
            clientUid = Binder.getCallingUid()
        }
        // The package name comes from the request, or else from the package manager for the uid.
        // It is empty when neither gives one, and an empty name fails the check below.
        val clientPkg = paramPackage.getParamStr("package::package_name")
            ?: context.packageManager.getNameForUid(clientUid) ?: ""

        LogUtil.info(TAG, "checkAuthorized: callPid = $clientPid, callUid = $clientUid, callPkg = $clientPkg")

        // Clients are keyed by pid, uid and package together, so a mismatch in any one of them
        // finds no registered client.
        val client = clientManager.clients[Utils.buildProcessKey(clientPid, clientUid, clientPkg)]
        if (client == null || clientPkg.isEmpty()) {
            LogUtil.warn(TAG, "checkAuthorized failed")
            return false
        }
        // Both conditions are needed: the client object must report itself valid, and the client
        // manager must accept the uid and package.
        if (client.isValid() && clientManager.onStatus(clientUid, clientPkg)) {
            LogUtil.debug(TAG, "checkAuthorized success: client = $client")
            return true
        }

        LogUtil.warn(TAG, "checkAuthorized failed: client = $client")

        return false
    }

    /**
     * Returns true when the call must be rejected for quota. It finds the quota detail whose oap
     * equals oapApi and whose calling package equals the caller, counts this call in the daily
     * cache, then checks the count and the allowed periods. With no matching detail, nothing is
     * counted and nothing is limited.
     */
    private fun checkQuotaControl(oapApi: String, paramPackage: ParamPackage): Boolean {
        val checkQuotaControlTime = System.currentTimeMillis()
        // look up the quota detail configured for this api and caller
        var queryQuotaDetail: QuotaControlConfig.QuotaDetail? = null
        var callerName: String? = null
        // An exception during lookup leaves queryQuotaDetail null, which turns off both counting
        // and limiting for this call.
        runCatching {
            callerName = QuotaControlManager.getPackageName(quotaControlManager.appContext, paramPackage)
            val config = quotaControlManager.unitConfigManager
                .queryCommonConfig(QuotaControlConfig::class) as QuotaControlConfig?
            val quotaConfigList = config?.quotaConfigList
            if (quotaConfigList != null) {
                // The labelled break stops both loops at the first detail that matches the API and
                // the caller, so later duplicates in the config are ignored.
                search@ for (item in quotaConfigList) {
                    if (!TextUtils.equals(oapApi, item.oap)) {
                        continue
                    }
                    for (detail in item.quotaDetailList) {
                        if (TextUtils.equals(callerName, detail.callingPackageName)) {
                            queryQuotaDetail = detail
                            break@search
                        }
                    }
                }
            }
        }.onFailure {
            LogUtil.error("QuotaControlManager", "queryQuotaDetail onFailure: $it")
        }
        LogUtil.info(
            "QuotaControlManager",
            "queryQuotaDetail oapName: $oapApi, caller: $callerName, queryQuotaDetail: $queryQuotaDetail"
        )
        var result = false
        val quotaDetail = queryQuotaDetail
        // The detail is copied into a val so that it can be smart-cast, because the var is
        // captured and written inside the runCatching lambda.
        if (quotaDetail != null) {
            // record this call, the counters are reset when the recorded date is outdated
            synchronized(quotaControlManager) {
                val prefs = quotaControlManager.apiCallPrefs
                // When isBeyondDay reports the stored date as outdated, all cached counts are
                // cleared before this call is counted, so counting starts again from 1.
                if (prefs != null && QuotaControlManager.isBeyondDay(prefs.getString("api_call_date_key", ""))) {
                    quotaControlManager.clearApiCallInfo()
                }
                // The caller is resolved again here with this class's context, whereas the lookup
                // above used the manager's appContext.
                val recordCaller = QuotaControlManager.getPackageName(context, paramPackage)
                LogUtil.info("QuotaControlManager", "recordApiCallInfo oapName: $oapApi, callerName: $recordCaller")
                if (!recordCaller.isNullOrEmpty()) {
                    // Builds a fresh map from the API's existing counts and replaces the entry
                    // instead of changing the cached inner map. Example: {pkgA=2} becomes {pkgA=3}
                    // after a call from pkgA, and a first call from pkgB adds pkgB=1.
                    val callCount = ConcurrentHashMap<String, Long>()
                    quotaControlManager.apiCallInfoCache[oapApi]?.let { callCount.putAll(it) }
                    val count = quotaControlManager.apiCallInfoCache[oapApi]?.get(recordCaller)
                    if (count != null) {
                        callCount[recordCaller] = count + 1L
                    } else {
                        callCount[recordCaller] = 1L
                    }
                    quotaControlManager.apiCallInfoCache[oapApi] = callCount
                    LogUtil.info(
                        "QuotaControlManager",
                        "recordApiCallInfo apiCallInfoCache: ${quotaControlManager.apiCallInfoCache}"
                    )
                    // The whole cache, covering every API, is serialized to JSON and saved after
                    // each counted call.
                    quotaControlManager.saveApiCallInfoCache(quotaControlManager.apiCallInfoCache.toJson().toString())
                }
            }

            // With limiting turned off, the call has still been counted above but is never
            // rejected.
            if (!quotaDetail.isLimitEnable) {
                LogUtil.warn("QuotaControlManager", "isLimitCall, limit enable is false, not limit.")
            } else {
                // Only the map reference is taken under the lock; the lookups below run without
                // it.
                val apiCallInfo = synchronized(quotaControlManager) {
                    quotaControlManager.apiCallInfoCache
                }
                if (apiCallInfo.isEmpty()) {
                    LogUtil.warn("QuotaControlManager", "isLimitCall, apiCallInfo is empty, not limit.")
                } else {
                    val callInfo = apiCallInfo[oapApi]
                    if (callInfo != null) {
                        runCatching {
                            // The count is read under the configured package name, which matches
                            // the caller because the detail was chosen by that name.
                            val callCount = callInfo[quotaDetail.callingPackageName]
                            // Rejects when no count exists, when the count is above
                            // canCallMaxCountPerDay, or when isMatchQuotaPeriodTime is false.
                            // Example: with a maximum of 10, the 10th call (count 10) passes and
                            // the 11th (count 11) is rejected, because the count already includes
                            // this call.
                            if (callCount == null || callCount > quotaDetail.canCallMaxCountPerDay ||
                                !QuotaControlManager.isMatchQuotaPeriodTime(quotaDetail.canCallPeriodTimeList)
                            ) {
                                result = true
                            }
                        }.onFailure {
                            // An exception in the check leaves result false, so the call is
                            // allowed.
                            LogUtil.error("QuotaControlManager", "isQuotaLimit onFailure: $it")
                        }
                        LogUtil.info("QuotaControlManager", "isQuotaLimit result: $result")
                    }
                }
            }
        }
        LogUtil.info(
            TAG,
            "checkQuotaControl costTime = ${System.currentTimeMillis() - checkQuotaControlTime}ms"
        )
        return result
    }

    /**
     * Starts a task without waiting for it to finish, going through the scheduler when the config
     * manager says scheduling is needed and otherwise starting the process directly. The returned
     * value is a start code, not the task's result.
     */
    private fun executeAsyncTask(taskInfo: OapTaskInfo): Int {
        val oapName = taskInfo.oapName
        val scheduleCode = if (unitConfigManager.isNeedToSchedule(taskInfo)) {
            taskScheduler.scheduleTask(taskInfo)
        } else {
            taskScheduler.startProcessForTask(taskInfo)
        }
        LogUtil.info(TAG, "executeAsyncTask: oapName = $oapName, scheduleCode = $scheduleCode")
        return scheduleCode
    }

    /**
     * Starts a drive task and blocks until the inner listener reports, returning the IUnit from
     * onStart or null. Provider OAPs skip all of this and get their unit synchronously from the
     * unit manager. On the scheduled path, the final code is written to package::error_code and is
     * tracked as a unit load whenever it is not kErrorNone.
     */
    private fun executeDriveTask(taskInfo: OapTaskInfo): IUnit? {
        Trace.beginSection("Main_executeDriveTask")
        if (AICoreLibProviderClient.isProviderOAP(taskInfo.unitConfig.detectName)) {
            return unitManager.getUnitForTask(taskInfo.toOapTaskConfig(null))
        }
        // Written on the binder callback thread and read here after the latch; the countDown/await
        // pair makes that write visible to this thread.
        var unit: IUnit? = null

        val unitConfig = taskInfo.unitConfig
        val detectName = unitConfig.detectName
        val unitName = unitConfig.unitName
        val unitId = unitConfig.unitId
        val paramPackage = taskInfo.paramPackage
        val clientPkg = paramPackage.getParamStr("package::package_name") ?: ""
        // The first of onStart, onStop, onFail, onDestroy or onFailSpec releases the wait.
        val latch = CountDownLatch(MAX_COUNT_DOWN_NUMBER)

        LogUtil.info(TAG, "executeDriveTask: detectName = $detectName, caller pkg = $clientPkg")
        var errorCode = ErrorCode.kErrorNone.value()

        // The listener travels with the package to the started task. onStart supplies the unit,
        // and every other callback records an error code, leaving unit null.
        paramPackage.setParam(
            PARAM_KEY_INNER_UNIT_LISTENER,
            object : IUnitStatusListener.Stub() {
                override fun onStart(unit2: IUnit, detectName: String) {
                    unit = unit2
                    latch.countDown()
                    LogUtil.info(
                        TAG,
                        "executeDriveTask: onStart for $detectName, caller pkg = $clientPkg"
                    )
                }

                // Stop and destroy both map to kErrorStop, so the waiter returns with an error and
                // no unit.
                override fun onStop(detectName: String) {
                    errorCode = ErrorCode.kErrorStop.value()
                    latch.countDown()
                    LogUtil.info(
                        TAG,
                        "executeDriveTask: onStop for $detectName, caller pkg = $clientPkg"
                    )
                }

                override fun onFail(detectName: String, errCode: Int) {
                    errorCode = errCode
                    latch.countDown()
                    LogUtil.info(
                        TAG,
                        "executeDriveTask: onFail for $detectName, errCode = $errCode, caller pkg=$clientPkg"
                    )
                }

                override fun onDestroy(detectName: String, unitName: String) {
                    errorCode = ErrorCode.kErrorStop.value()
                    latch.countDown()
                    LogUtil.info(
                        TAG,
                        "executeDriveTask: onDestroy for $detectName, unitName = $unitName"
                    )
                }

                override fun onFailSpec(
                    detectName: String,
                    unitName: String,
                    errCode: Int,
                    msg: String?
                ) {
                    errorCode = errCode
                    latch.countDown()
                    LogUtil.info(
                        TAG,
                        "executeDriveTask: onFailSpec for $detectName, unitName = $unitName, errCode = $errCode, msg = $msg"
                    )
                }
            }
        )

        // Uses the same scheduling choice as executeAsyncTask; this inner trace section covers
        // only the start call.
        Trace.beginSection("Main_startSubProcess")
        val scheduleId = if (unitConfigManager.isNeedToSchedule(taskInfo)) {
            // call Scheduler.scheduleTask
            taskScheduler.scheduleTask(taskInfo)
        } else {
            taskScheduler.startProcessForTask(taskInfo)
        }
        Trace.endSection()

        LogUtil.info(TAG, "executeDriveTask: scheduleCode = $scheduleId")
        // A start failure returns at once without waiting. It records the start code as the error
        // and returns whatever unit holds, which is null unless onStart has already run.
        if (scheduleId != ErrorCode.kErrorNone.value()) {
            paramPackage.setParam("package::error_code", scheduleId)
            trackUnitLoad(unitId, paramPackage, scheduleId)
            Trace.endSection()
            return unit
        }
        try {
            // On timeout the code is overwritten with kErrorTimeOut. An interrupt or other
            // exception is only logged and keeps whatever code the callbacks set.
            val result = latch.await(MAX_SYNC_AWAIT_TIME, TimeUnit.MILLISECONDS)
            if (result) {
                LogUtil.info(TAG, "executeDriveTask: wait latch success for $unitName")
            } else {
                errorCode = ErrorCode.kErrorTimeOut.value()
                LogUtil.error(TAG, "executeDriveTask: latch timeout for $unitName")
            }
        } catch (e: Throwable) {
            LogUtil.error(TAG, "executeDriveTask: wait exception: $e")
        }
        LogUtil.info(
            TAG,
            "executeDriveTask: algName=$unitName, algID=" +
                "${taskInfo.unitId}, caller=$clientPkg, driveCode=$errorCode"
        )
        // Written back even on success (kErrorNone), so the caller can always read the drive
        // outcome from the package.
        paramPackage.setParam("package::error_code", errorCode)
        if (errorCode != ErrorCode.kErrorNone.value()) {
            trackUnitLoad(unitId, paramPackage, errorCode)
        }
        Trace.endSection()
        return unit
    }

    /**
     * Runs an infer task and blocks until the frame's inference callback arrives, passing the
     * returned frame to deepCopy on the caller's frame. Returns the frame's intErrorCode, the
     * start code if starting failed, or kErrorTimeOut after a full wait.
     */
    private fun executeSyncTask(taskInfo: OapTaskInfo): Int {
        val clientFramePackage = taskInfo.framePackage
        val latch = CountDownLatch(MAX_COUNT_DOWN_NUMBER)
        var errorCode = ErrorCode.kErrorNone.value()
        val oapName = taskInfo.oapName
        LogUtil.info(TAG, "executeSyncTask: oapName = $oapName")
        // With a null framePackage no callback is installed, and only that callback counts the
        // local latch down, so a successful start then waits the full timeout.
        clientFramePackage?.setParam(
            "package::inference_callback",
            object : IInferenceCallback.Stub() {
                override fun onInferenceCallback(framePackage: FramePackage?) {
                    // A null frame in the callback is ignored and does not release the wait.
                    framePackage?.also {
                        errorCode = it.intErrorCode
                        LogUtil.info(
                            TAG,
                            "executeSyncTask: onInferenceCallback " +
                                "for $oapName, resultCode=$errorCode"
                        )
                        // The copy is made before countDown, so the caller's frame is filled in by
                        // the time await returns.
                        clientFramePackage?.deepCopy(it)
                        latch.countDown()
                    }
                }
            }
        )

        val scheduleId = if (unitConfigManager.isNeedToSchedule(taskInfo)) {
            // call Scheduler.scheduleTask
            taskScheduler.scheduleTask(taskInfo)
        } else {
            taskScheduler.startProcessForTask(taskInfo)
        }
        LogUtil.info(TAG, "executeSyncTask: scheduleCode = $scheduleId")

        // A start failure is returned directly, and the callback is not waited for.
        if (scheduleId != ErrorCode.kErrorNone.value()) {
            return scheduleId
        }
        try {
            val result = latch.await(MAX_SYNC_AWAIT_TIME, TimeUnit.MILLISECONDS)
            if (result) {
                LogUtil.info(TAG, "executeSyncTask: wait latch success for $oapName")
            } else {
                errorCode = ErrorCode.kErrorTimeOut.value()
                LogUtil.error(TAG, "executeSyncTask: latch timeout for $oapName")
            }
        } catch (e: Throwable) {
            LogUtil.error(TAG, "executeSyncTask: wait exception $e for $oapName")
        }
        LogUtil.info(TAG, "executeSyncTask: resultCode = $errorCode")
        return errorCode
    }

    /**
     * Dispatches one command. Provider OAPs bypass installation and scheduling and go straight to
     * the runtime proxy. Other units are installed if needed and then run synchronously or
     * asynchronously; failures notify the listener and are tracked with returnPoint 0.
     */
    private fun executeTask(
        taskInfo: OapTaskInfo,
        unitInferFlow: UnitInferFlowTrack,
        isSync: Boolean = false
    ): Int {
        var processResult: Int
        val unitConfig = taskInfo.unitConfig
        val processName = taskInfo.commandName
        if (AICoreLibProviderClient.isProviderOAP(unitConfig.detectName)) {
            LogUtil.info(
                TAG,
                "executeTask: commandName = $processName, " +
                    "no need to schedule for ${taskInfo.detectName}"
            )
            // The proxy method is chosen by command name, and any name other than the four listed
            // yields the code of a default-constructed RuntimeResult.
            processResult = when (taskInfo.commandName) {
                "prepare" -> aiRuntimeProxy.prepare(taskInfo.toOapTaskConfig(null))
                "drive" -> aiRuntimeProxy.drive(taskInfo.toOapTaskConfig(null))
                "infer" -> aiRuntimeProxy.infer(taskInfo.toOapTaskConfig(null))
                "release" -> aiRuntimeProxy.release(taskInfo.toOapTaskConfig(null))
                else -> RuntimeResult()
            }.runtimeErrorCode
        } else {
            LogUtil.info(
                TAG,
                "executeTask: commandName = $processName, " +
                    "need to schedule for ${taskInfo.detectName}"
            )

            val paramPackage = taskInfo.paramPackage
            val startTime = paramPackage.getParamStr("package::start_time")?.toLongOrNull() ?: 0L
            val callPackageName = paramPackage.getParamStr("package::package_name")
            val sdkVersion: String = paramPackage.getParamStr("package::sdk_version")
            val unitId = unitConfig.unitId
            val listener = paramPackage.getParamCallback("package::unit_listener")
                as IUnitStatusListener?
            if (!tryInstallUnit(unitId, taskInfo.detectName, listener)) {
                // An install failure short-circuits with kErrorDetectNotInstalled. tryInstallUnit
                // has already told the listener, so callOnFailure is not called again here.
                unitInferFlow.returnPoint = 0
                processResult = ErrorCode.kErrorDetectNotInstalled.value()
                trackInferFlow(
                    unitInferFlow,
                    processName,
                    paramPackage,
                    ErrorCode.kErrorDetectNotInstalled.value()
                )
                return processResult
            }
            // isSync is true only on the handleProcess path, so that path alone blocks on the
            // inference callback.
            processResult = if (isSync) {
                executeSyncTask(taskInfo)
            } else {
                executeAsyncTask(taskInfo)
            }
            // Only codes other than kErrorNone are reported and tracked; an async success means
            // only that the task started.
            if (processResult != ErrorCode.kErrorNone.value()) {
                callOnFailure(listener, processResult, "execute failed ${taskInfo.detectName}")
                unitInferFlow.returnPoint = 0
                trackInferFlow(unitInferFlow, processName, paramPackage, processResult)
            }
        }
        return processResult
    }

    /**
     * Returns milliseconds since the client stamped package::start_time. A missing or unparsable
     * stamp throws inside the try and yields 0, and a stamp of 0 also yields 0.
     */
    private fun getIpcCostTime(paramPackage: ParamPackage): Long {
        try {
            val startTime = paramPackage.getParamStr("package::start_time").toLong()
            return if (startTime != 0L) {
                System.currentTimeMillis() - startTime
            } else {
                0L
            }
        } catch (e: Throwable) {
            LogUtil.error(TAG, "getIpcCostTime: $e")
        }
        return 0L
    }

    /**
     * Common path for prepare, infer and process. Each rejection notifies the listener, tracks the
     * infer flow with its code and returns that code. The order matters because quota is counted
     * only for calls that are authorized, supported and enabled.
     */
    private fun handleCall(
        paramPackage: ParamPackage?,
        framePackage: FramePackage?,
        commandName: String,
        client: AIClient,
        isSync: Boolean = false
    ): Int {
        Trace.beginSection("Main_handleCall")
        // Returns before any listener can be read, so a null package is reported only through the
        // return value.
        if (paramPackage == null) {
            LogUtil.warn(TAG, "handleCall: paramPackage is null")
            return ErrorCode.kErrorInvalidParam.value()
        } else {
            LogUtil.info(
                TAG,
                "handleCall: commandName = $commandName, " +
                    "client = $client ipc cost = ${getIpcCostTime(paramPackage)} ms"
            )
        }

        // This flow record is sent to the tracking sink only when a step fails, here or in
        // executeTask.
        val unitInferFlow = UnitInferFlowTrack()
        unitInferFlow.callPackageName = paramPackage.getParamStr("package::package_name")
        LogUtil.info(
            TAG,
            "handleCall: UnitInferFlow(unitName=${paramPackage.getParamStr(
                "package::unit_name"
            )}, callPackageName=${unitInferFlow.callPackageName}, commandName=$commandName)"
        )
        val listener = paramPackage.getParamCallback("package::unit_listener")
            as IUnitStatusListener?
        val clientPkg = paramPackage.getParamStr("package::package_name") ?: ""
        val sdkVersion: String = paramPackage.getParamStr("package::sdk_version")
        // Authorization comes first, so an unknown client never reaches the config lookup or the
        // quota counters.
        if (!checkAuthorized(paramPackage)) {
            LogUtil.warn(TAG, "handleCall: authorized failed, client = $clientPkg")
            val errorCode = ErrorCode.kErrorAuthorizeFail.value()
            callOnFailure(listener, errorCode, "authorize failed: $clientPkg")
            trackInferFlow(unitInferFlow, commandName, paramPackage, errorCode)
            Trace.endSection()
            return errorCode
        }
        LogUtil.debug(TAG, "authorize success: client = $clientPkg")

        val oapApi = paramPackage.getParamStr("package::unit_name")
        LogUtil.info(TAG, "handleCall: oapApi = $oapApi")

        // A missing unit name makes oapApi!! throw inside the try, so it is reported as route not
        // found, like any other lookup exception.
        val querySupport = try {
            querySupportedOapInfo(oapApi!!, paramPackage)
        } catch (t: Throwable) {
            LogUtil.errorWithThrowable(TAG, "querySupportedOapInfo exception", t)
            null
        }
        val startTime = paramPackage.getParamStr("package::start_time")?.toLongOrNull() ?: 0L
        if (querySupport == null) {
            val errorCode = ErrorCode.kErrorRouteNotFound.value()
            LogUtil.warn(TAG, "handleCall: oap not found = $oapApi")
            callOnFailure(listener, errorCode, "oap not found for $oapApi")
            trackInferFlow(unitInferFlow, commandName, paramPackage, errorCode)
            Trace.endSection()

            return errorCode
        }
        // The Triple holds the running config, whether it is enabled, and the reason code used
        // when it is not enabled.
        val (unitConfig, isEnabled, errorCodeEnum) = querySupport
        val errorCode = errorCodeEnum.value()
        if (!isEnabled) {
            LogUtil.warn(TAG, "handleCall: oap not available = $oapApi, errorCode = $errorCode")
            callOnFailure(listener, errorCode, "oap not available for $oapApi")
            trackInferFlow(unitInferFlow, commandName, paramPackage, errorCode)
            Trace.endSection()
            return errorCode
        }

        // oapApi is non-null here, because a null value would already have failed the lookup
        // above.
        if (checkQuotaControl(oapApi!!, paramPackage)) {
            LogUtil.warn(TAG, "handleCall: api call quota limit = $oapApi")
            val errorCode = ErrorCode.kErrorRequestLimit.value()
            callOnFailure(listener, errorCode, "api call quota limit for $oapApi")
            trackInferFlow(unitInferFlow, commandName, paramPackage, errorCode)
            Trace.endSection()
            return errorCode
        }

        LogUtil.debug(TAG, "handleCall: unitConfig = $unitConfig")

        // A result that is supported but has no config returns kErrorInvalidParam without
        // notifying the listener or tracking, after quota has already been counted.
        if (unitConfig == null) {
            LogUtil.warn(TAG, "handleCall failed: missing UnitConfig")
            return ErrorCode.kErrorInvalidParam.value()
        }

        val processName = AIRuntimeManager.getServiceSimpleName(unitConfig.detectName)
        val taskInfo = OapTaskInfo(processName, client.clientId, unitConfig, paramPackage, commandName)
        // framePackage is null for prepare and release; executeSyncTask needs it to install its
        // inference callback.
        taskInfo.framePackage = framePackage

        val execStartTime = System.currentTimeMillis()
        val processResult = executeTask(taskInfo, unitInferFlow, isSync)
        val execEndTime = System.currentTimeMillis()
        val totalCost = execEndTime - execStartTime
        LogUtil.info(
            TAG,
            "handleCall: processName = $commandName, code = $processResult," +
                " executeTask cost $totalCost ms"
        )
        Trace.endSection()
        return processResult
    }

    /**
     * Builds a QueryFilter from the request and asks the config manager for the matching config.
     * Extras, when present, replace the package, sdk and api fields entirely. Unreadable ints fall
     * back to 0.
     */
    private fun querySupportedOapInfo(
        oapApi: String,
        paramPackage: ParamPackage
    ): Triple<UnitRunningConfig?, Boolean, ErrorCode>? {
        val detectorExtras = paramPackage.detectorExtras
        var queryFilter: QueryFilter
        if (detectorExtras == null) {
            val clientPkg = paramPackage.getParamStr("package::package_name") ?: ""

            val sdkVersion = try {
                paramPackage.getParamInt("package::sdk_version")
            } catch (t: Throwable) {
                0
            }

            val unitApiLevel = try {
                paramPackage.getParamInt("package::unit_api_level")
            } catch (t: Throwable) {
                0
            }

            // Example: sdk 30 with no api level queries api 30, while an api level of 5 stays 5.
            val finalApiLevel = if (unitApiLevel == 0) sdkVersion else unitApiLevel

            queryFilter = QueryFilter(
                appName = clientPkg,
                sdkVersion = sdkVersion,
                api = finalApiLevel
            )
        } else {
            queryFilter = QueryFilter.buildWithExtras(detectorExtras)
        }

        // A running id other than 0 or -1 is passed to the lookup; both 0 and an unreadable value
        // use the overload without one.
        val runningId = try {
            paramPackage.getParamInt("package::running_id")
        } catch (t: Throwable) {
            0
        }

        return if (runningId != -1 && runningId != 0) {
            unitConfigManager.getSupportOrAvailable(oapApi, queryFilter, true, runningId)
        } else {
            unitConfigManager.getSupportOrAvailable(oapApi, queryFilter, true)
        }
    }

    /**
     * Stamps the time, sdk version name, API and code onto the flow record and hands it to the
     * tracking sink. The API recorded is the command name, not the unit name.
     */
    private fun trackInferFlow(
        data: UnitInferFlowTrack,
        api: String,
        paramPackage: ParamPackage,
        code: Int
    ) {
        data.time()
        data.sdkVersion = paramPackage.getParamStr("package::sdk_version_name")
        data.apiName = api
        data.code = code
        val unitName = paramPackage.getParamStr("package::unit_name")
        LogUtil.debug(
            TAG,
            "trackInferFlow, caller package: ${data.callPackageName}, unitName: $unitName, code: $code"
        )
        dcsTrackManager.trackUnitInferFlow(data)
    }

    /**
     * Records a unit-load outcome and also writes the code to package::error_code. The unit
     * version falls back to the sdk version as text when it is absent or empty; for example, an
     * unreadable sdk version gives "0".
     */
    private fun trackUnitLoad(unitId: Int, param: ParamPackage, code: Int) {
        val sdkVersion = try {
            param.getParamInt("package::sdk_version")
        } catch (t: Throwable) {
            0
        }

        val versionName = sdkVersion.toString()
        val callerPackage = param.getParamStr("package::package_name")
        val unitName = param.getParamStr("package::unit_name") ?: 0L
        val unitVersion = param.getParamStr("package::unit_version").let {
            if (it.isNullOrEmpty()) null else it
        } ?: versionName
        LogUtil.debug(
            TAG,
            "trackUnitLoad, caller package: $callerPackage, unitName: $unitName, code: $code"
        )
        param.setParam("package::error_code", code)
        val data = UnitLoadTrack(
            unitId.toLong(),
            unitVersion,
            callerPackage!!,
            code,
            versionName,
            0
        )
        data.time()
        dcsTrackManager.onTrack(data)
    }

    /**
     * 尝试安装对应的算法库资源包
     * @return 安装成功、已安装或者找不到安装配置 则返回 true
     * 安装失败 为false
     */
    private fun tryInstallUnit(
        unitId: Int,
        detectName: String,
        listener: IUnitStatusListener?
    ): Boolean {
        // A cached id returns at once, without checking again whether the unit is still installed.
        if (unitInstallCached.contains(unitId)) {
            return true
        }

        // With no install config nothing can be installed, so the unit is treated as available but
        // is not cached, and it is queried again on the next call.
        val config = unitConfigManager.queryUnitInstallConfig(unitId)
        if (config != null) {
            var installed = false
            // 插件算法特殊处理
            if (config.isPlugin()) {
                // A plugin is checked only by its own id.
                installed = unitManager.isInstalled(unitId)
            } else if (config.isOap() || config.isDetector()) { // 对于普通OAP或者检测类Detector 如果依赖/孤立算法都已安装 则不需要安装
                LogUtil.debug(TAG, "tryInstallUnit: install unit for $detectName, children: ${config.children.toList()}")
                // Example: unit 7 with children [8, 9] counts as installed only if 7, 8 and 9 are
                // all installed.
                val unitIdList = mutableListOf(unitId)
                unitIdList.addAll(config.children)
                installed = unitIdList.all { unitManager.isInstalled(it) }
            }

            // Configs that are neither plugin, OAP nor detector leave installed false, so they go
            // through checkInstall until they are cached.
            if (!installed) {
                val (success, errCode, msg) = unitManager.checkInstall(config)
                LogUtil.info(TAG, "tryInstallUnit: install unit for $detectName, success: $success msg: $msg")
                if (!success) {
                    // The listener hears the failure here, which is why the callers do not notify
                    // it again.
                    listener?.onFail("install unit for $detectName failed, $msg", errCode.value())
                    return false
                }
            }
            // 加入已安装缓存集合中
            unitInstallCached.addIfAbsent(unitId)
        } else {
            LogUtil.warn(TAG, "tryInstallUnit: find no config for unitId:$unitId detectName:$detectName")
        }

        return true
    }

    /**
     * Reports whether the unit serving the API is running. A lookup miss or a disabled config is
     * tracked as a unit check with method "ia" and answers false, while the running case is not
     * tracked. Exceptions from the unit name or the lookup propagate to the caller.
     */
    fun checkIsActive(paramPackage: ParamPackage): Boolean {
        val oapApi = paramPackage.getParamStr("package::unit_name")
        val callPackageName = paramPackage.getParamStr(
            "package::client_package_name"
        ) ?: "unknown"
        val unitCheck = UnitCheckTrack()
        unitCheck.oapApi = oapApi!!
        unitCheck.callPackageName = callPackageName
        unitCheck.method = "ia"
        LogUtil.info(
            TAG,
            "checkIsActive: UnitCheck(oapApi=$oapApi, callPackageName=${unitCheck.callPackageName}, method=${unitCheck.method})"
        )

        val querySupport = querySupportedOapInfo(oapApi, paramPackage)
        val unitConfig = querySupport?.first
        if (unitConfig == null) {
            unitCheck.time()
            unitCheck.code = ErrorCode.kErrorRouteNotFound.value()
            dcsTrackManager.trackUnitCheck(unitCheck)
            LogUtil.warn(TAG, "checkIsActive: oap not found = $oapApi")
            return false
        } else {
            // The config is known to be non-null here, so its id and version can be added to the
            // check record.
            val (_, isEnabled, errorCodeEnum) = querySupport
            val errorCode = errorCodeEnum.value()
            if (!isEnabled) {
                unitCheck.time()
                unitCheck.unitId = unitConfig.unitId.toLong()
                unitCheck.unitVersion = unitConfig.unitVersion.toString()
                unitCheck.code = errorCode
                dcsTrackManager.trackUnitCheck(unitCheck)
                LogUtil.warn(TAG, "checkIsActive: oap not available = $oapApi, errorCode = $errorCode")
                return false
            } else {
                // An enabled config answers with the unit manager's running state for that unit
                // id.
                return unitManager.isUnitRunning(unitConfig.unitId)
            }
        }
    }

    /**
     * Returns immediately and discards handleCall's code, so errors reach the client only through
     * its listener. Exceptions that escape the coroutine are only logged on completion.
     */
    fun handlePrepare(paramPackage: ParamPackage, client: AIClient) {
        ScheduleThreadScope.SCHEDULE.launch {
            val startTime = System.currentTimeMillis()
            // Handle prepare with "prepare" command name.
            handleCall(paramPackage, null, "prepare", client)
            val costTime = System.currentTimeMillis() - startTime
            LogUtil.info(TAG, "handlePrepare: costTime = $costTime ms")
        }.also {
            // invokeOnCompletion also fires on normal completion, when throwable is null and
            // nothing is logged.
            it.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    LogUtil.errorWithThrowable(TAG, "handlePrepare: exception = $throwable", throwable)
                }
            }
        }
    }

    /**
     * Synchronous drive entry. It authorizes with the Binder caller identity read directly, which
     * is the real caller only on the incoming binder thread. It then resolves and checks the
     * config, installs if needed, and blocks in executeDriveTask for up to a minute. Any exception
     * yields null.
     */
    fun handleDrive(paramPackage: ParamPackage): IUnit? {
        return try {
            Trace.beginSection("Main_drive")
            val clientPid = Binder.getCallingPid()
            val clientUid = Binder.getCallingUid()
            var clientPkg: String? = paramPackage.getParamStr("package::package_name")
            // An empty package name is treated as absent so that the uid lookup applies.
            if (clientPkg.isNullOrEmpty()) {
                clientPkg = null
            }
            clientPkg = clientPkg ?: context.packageManager.getNameForUid(clientUid)
            val client = clientPkg?.let {
                clientManager.clients[Utils.buildProcessKey(clientPid, clientUid, it)]
            }
            val unitName = paramPackage.getParamStr("package::unit_name")
            LogUtil.info(TAG, "drive $unitName by $client $clientPkg")

            val listener = paramPackage.getParamCallback("package::unit_listener")
                as IUnitStatusListener?
            if (client == null || !client.isValid() ||
                !clientManager.onStatus(clientUid, clientPkg!!)
            ) {
                Trace.endSection()
                // Authorization failure is tracked with unit id 0 because no config has been
                // resolved yet.
                listener?.onFail("authorize failed: $clientPkg", ErrorCode.kErrorAuthorizeFail.value())
                trackUnitLoad(0, paramPackage, ErrorCode.kErrorAuthorizeFail.value())
                LogUtil.error(TAG, "drive authorize failed for: $clientPkg")
                return null
            }

            val sdkVersion = try {
                paramPackage.getParamInt("package::sdk_version")
            } catch (t: Throwable) {
                0
            }

            // without an sdk version, fall back to the client protocol version
            val finalSdkVersion = if (sdkVersion > 0) {
                sdkVersion
            } else {
                try {
                    paramPackage.getParamInt("ai::key::client_protocol")
                } catch (t: Throwable) {
                    0
                }
            }

            val unitApiLevel = try {
                paramPackage.getParamInt("package::unit_api_level")
            } catch (t: Throwable) {
                0
            }

            // Example: sdk version 0 with client protocol 3 gives finalSdkVersion 3, and with no
            // api level the filter's api is also 3.
            val finalApiLevel = if (unitApiLevel == 0) finalSdkVersion else unitApiLevel

            val detectorExtras = paramPackage.detectorExtras
            var queryFilter: QueryFilter
            if (detectorExtras == null) {
                queryFilter = QueryFilter(
                    appName = clientPkg,
                    sdkVersion = finalSdkVersion,
                    api = finalApiLevel
                )
            } else {
                queryFilter = QueryFilter.buildWithExtras(detectorExtras)
            }

            // Unlike querySupportedOapInfo, no running id is passed here, and this path applies no
            // quota check.
            val querySupport = unitConfigManager.getSupportOrAvailable(
                unitName!!,
                queryFilter,
                true
            )

            val unitConfig = querySupport?.first
            if (unitConfig == null) {
                Trace.endSection()
                listener?.onFail(
                    "no matched detectName: $unitName",
                    ErrorCode.kErrorRouteNotFound.value()
                )
                trackUnitLoad(0, paramPackage, ErrorCode.kErrorRouteNotFound.value())
                LogUtil.error(TAG, "drive no matched unitName for: $unitName")
                return null
            }

            val unitId = unitConfig.unitId
            val (_, isEnabled, errorCodeEnum) = querySupport
            LogUtil.info(TAG, "drive: isEnabled = $isEnabled, errorCode = $errorCodeEnum")
            if (!isEnabled) {
                Trace.endSection()
                listener?.onFail(
                    "disabled unitName: $unitName",
                    errorCodeEnum.value()
                )
                trackUnitLoad(unitId, paramPackage, errorCodeEnum.value())
                LogUtil.error(TAG, "drive disabled unitName: $unitName")
                return null
            }

            // tryInstallUnit has already notified the listener on failure, so the method returns
            // null silently.
            if (!tryInstallUnit(unitId, unitName, listener)) {
                return null
            }

            val startTime = System.currentTimeMillis()
            // checkAuthorized reads client_pid and client_uid before falling back to the Binder
            // identity, so a package carrying them keeps the original caller.
            paramPackage.setParam("package::client_pid", clientPid)
            paramPackage.setParam("package::client_uid", clientUid)
            paramPackage.setParam("package::client_package_name", clientPkg)

            LogUtil.debug(TAG, "handleDrive: unitConfig = $unitConfig")

            val processName = AIRuntimeManager.getServiceSimpleName(unitConfig.detectName)
            val taskInfo = OapTaskInfo(
                processName,
                client.clientId,
                unitConfig,
                paramPackage,
                "drive"
            )
            LogUtil.info(TAG, "handleDrive: need to execute drive task for $unitName")
            // Blocks until the unit reports back or MAX_SYNC_AWAIT_TIME passes, so the cost logged
            // below includes that wait.
            val unit = executeDriveTask(taskInfo)
            val costTime = System.currentTimeMillis() - startTime
            LogUtil.info(TAG, "drive handleDrive: costTime = $costTime ms")
            Trace.endSection()
            return unit
        } catch (e: Throwable) {
            LogUtil.error(TAG, "drive handleDrive: error = $e")
            null
        }
    }

    /**
     * Asynchronous infer, following the same pattern as handlePrepare but passing the frame. The
     * trace section is closed in finally even if handleCall throws.
     */
    fun handleInfer(framePackage: FramePackage, client: AIClient) {
        ScheduleThreadScope.SCHEDULE.launch(
            block = {
                Trace.beginSection("Main_handleInfer")
                try {
                    LogUtil.info(TAG, "trace_log, start handleInfer")
                    val startTime = System.currentTimeMillis()
                    // Handle infer with "infer" command name.
                    handleCall(framePackage.paramPackage, framePackage, "infer", client)
                    val costTime = System.currentTimeMillis() - startTime
                    LogUtil.info(TAG, "handleInfer: costTime = $costTime ms")
                } finally {
                    Trace.endSection()
                }
            }
        ).also {
                coroutine ->
            coroutine.invokeOnCompletion { error ->
                if (error != null) LogUtil.errorWithThrowable(TAG, "handleInfer: exception = $error", error)
            }
        }
    }

    /**
     * 该接口为同步阻塞方法，需注意使用
     */
    fun handleProcess(framePackage: FramePackage, client: AIClient): Int {
        // Blocks the binder thread for all the checks and the executeSyncTask wait, up to
        // MAX_SYNC_AWAIT_TIME. HANDLE_PROCESS_FAIL (1101) is returned only when handleCall throws;
        // otherwise handleCall's own code is returned.
        var result: Int = HANDLE_PROCESS_FAIL
        try {
            val startTime = System.currentTimeMillis()
            // Handle infer with "infer" command name.
            result = handleCall(framePackage.paramPackage, framePackage, "infer", client, true)
            val costTime = System.currentTimeMillis() - startTime
            LogUtil.info(TAG, "handleProcess: costTime = $costTime ms")
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "handleProcess: exception = $e", e)
        }
        return result
    }

    /**
     * Follows the same fire-and-forget pattern as handlePrepare, with the command name release and
     * no frame.
     */
    fun handleRelease(paramPackage: ParamPackage, client: AIClient) {
        ScheduleThreadScope.SCHEDULE.launch {
            val startTime = System.currentTimeMillis()
            // Handle release with "release" command name.
            handleCall(paramPackage, null, "release", client)
            val costTime = System.currentTimeMillis() - startTime
            LogUtil.info(TAG, "handleRelease: costTime = $costTime ms")
        }.also {
            it.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    LogUtil.errorWithThrowable(TAG, "handleRelease: exception = $throwable", throwable)
                }
            }
        }
    }
}
