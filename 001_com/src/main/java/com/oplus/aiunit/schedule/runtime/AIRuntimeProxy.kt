/*
 * Turns scheduled tasks into unit lifecycle operations. prepare, infer, release and drive each
 * take an OapTaskConfig, read caller data from its ParamPackage, get a unit from the injected
 * IUnitManager, and return a RuntimeResult whose runtimeExtra bundle carries error_code,
 * call_time, cost_time and total_duration. Before touching the unit, prepare, infer and drive
 * register or update the calling client through createOrUpdateClient. Outcomes go to the caller's
 * IUnitStatusListener through callOnStart and callOnFailure, and failures in prepare, infer and
 * release are recorded by trackInferFlow. The proxy registers itself as a TaskCallback when
 * constructed, and forwards task failure, attach and destroy events to unitStateCallback and to
 * each task's own state callback.
 */
package com.oplus.aiunit.schedule.runtime

import android.os.Bundle
import android.os.RemoteException
import android.os.Trace
import app.unit.schedule.TaskCallback
import app.unit.schedule.IUnitManager
import callback.RunningConfigListener
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.IUnit
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.callback.IInferenceCallback
import com.oplus.aiunit.core.callback.IUnitStatusListener
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.protocol.common.ErrorCode.kErrorInvalidParam
import com.oplus.aiunit.core.protocol.common.ErrorCode.kErrorNone
import com.oplus.aiunit.core.protocol.common.ErrorCode.kErrorNotInit
import com.oplus.aiunit.core.protocol.common.ErrorCode.kErrorUnitNotFound
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.rensalia.third.dcs.data.UnitInferFlowTrack
import com.oplus.aiunit.unit.data.IRensaLia
import com.oplus.aiunit.urt.base.BaseUnit
import okhttp3.internal.toLongOrDefault
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import runtime.result.RuntimeResult
import tracking.TrackDataSink

/**
 * AIRuntime proxy
 */
class AIRuntimeProxy : KoinComponent, TaskCallback {

    /**
     * Read on every TaskCallback event; when it is null, that notification is skipped and the
     * task's own oapStateCallback is still called.
     */
    var unitStateCallback: RunningConfigListener? = null

    private val clientManager: ClientManager by inject()
    /**
     * Lazily injected, but the init block reads it first, so it is resolved during construction.
     */
    val unitManager: IUnitManager by inject()
    private val flowTracker: TrackDataSink by inject()

    init {
        // Reading unitManager here resolves the lazy Koin injection while the object is being
        // built. IUnitManager must therefore be resolvable in Koin before this proxy is
        // constructed.
        unitManager.registerCallback(this)
    }

    /**
     * Every task is reported ready; taskConfig is not inspected.
     */
    override fun isTaskReady(taskConfig: OapTaskConfig): Boolean = true

    /**
     * runCatching makes any exception from either listener only logged, so it never propagates
     * back into the unit manager's callback dispatch.
     */
    override fun onTaskFailed(taskConfig: OapTaskConfig, errorCode: Int, errorMessage: String?) {
        runCatching {
            val runningConfig = taskConfig.runningConfig
            LogUtil.w(TAG, "onFail: unitName=${runningConfig.unitName} err=$errorCode msg=$errorMessage")
            // Both notifications share one runCatching block, so if unitStateCallback throws here,
            // the task's oapStateCallback on the next line is not called.
            unitStateCallback?.onStateChanged(runningConfig, 2)
            taskConfig.oapStateCallback?.onOapStateChanged(runningConfig.unitName, 2, Bundle())
        }.onFailure { throwable ->
            LogUtil.w(TAG, "onFail, unitStateCallback error：${throwable.message}")
        }
    }

    /**
     * On attach, the running config is pushed to unitStateCallback as an update rather than as a
     * state change, and the task's callback gets state 1 with an empty Bundle.
     */
    override fun onUnitAttached(unit: BaseUnit, taskConfig: OapTaskConfig) {
        runCatching {
            val runningConfig = taskConfig.runningConfig
            unitStateCallback?.onConfigUpdated(runningConfig)
            taskConfig.oapStateCallback?.onOapStateChanged(runningConfig.unitName, 1, Bundle())
        }.onFailure { throwable ->
            LogUtil.w(TAG, "onCreate, unitStateCallback error：${throwable.message}")
        }
    }

    /**
     * Only destroy transitions are forwarded; a call with isDestroy false does nothing.
     */
    override fun onTaskStateChanged(taskConfig: OapTaskConfig, isDestroy: Boolean) {
        runCatching {
            val runningConfig = taskConfig.runningConfig
            if (isDestroy) {
                unitStateCallback?.onStateChanged(runningConfig, 3)
                taskConfig.oapStateCallback?.onOapStateChanged(runningConfig.unitName, 3, Bundle())
            }
        }.onFailure { throwable ->
            LogUtil.w(TAG, "onDestroy, unitStateCallback error：${throwable.message}")
        }
    }

    /**
     * Prepare unit
     */
    fun prepare(taskConfig: OapTaskConfig): RuntimeResult {
        // Drives the unit for the task, attaches its ConfigPackage only when the unit reports
        // itself stopped, notifies the listener and returns timing extras; the trace section spans
        // this whole sequence.
        Trace.beginSection("Sub_prepare")
        val unitConfig = taskConfig.runningConfig
        val paramPackage = taskConfig.paramPackage
        // The listener comes from the caller's params; a null entry casts to null, and callOnStart
        // and callOnFailure then skip the call.
        val unitStatusListener = paramPackage.getParamCallback("package::unit_listener") as IUnitStatusListener?

        val unitName = unitConfig.unitName
        val unitId = unitConfig.unitId

        // The client is registered before driving, so the unit id is recorded against the caller
        // even if driving fails; withListener false keeps the client's stored listener unchanged.
        createOrUpdateClient(unitConfig, paramPackage, withListener = false)

        val inferFlow = UnitInferFlowTrack()
        inferFlow.callPackageName = paramPackage.getParamStr("package::package_name")
        inferFlow.unitId = unitId.toLong()
        inferFlow.apiName = "prepare"
        LogUtil.i(
            TAG,
            "prepareImpl: UnitInferFlow(unitId=${inferFlow.unitId}, callPackageName=${inferFlow.callPackageName}, apiName=${inferFlow.apiName})"
        )

        // Read before getUnitForTask, so it shows whether the unit was installed before this call;
        // prepare only logs it.
        val hasDrove = unitManager.isUnitInstalled(unitId)

        // 1. drive
        val unit = unitManager.getUnitForTask(taskConfig)
        // A null unit does not return here; the attach step below turns it into kErrorUnitNotFound
        // or carries through the drive error.
        if (unit == null) {
            LogUtil.w(TAG, "prepareImpl: drive unit failed, oapName = $unitName")
        }
        val prepareTime = System.currentTimeMillis()

        // The drive outcome is read back from the ParamPackage under package::error_code, not from
        // getUnitForTask's return value.
        val driveCode = paramPackage.getParamInt("package::error_code")
        // A missing unit counts as stopped, so with a clean driveCode the attach branch runs and
        // its elvis operator yields kErrorUnitNotFound.
        val isStopped = unit == null || unit.isStopped(paramPackage)
        LogUtil.i(TAG, "prepareImpl: driveCode = $driveCode, isStopped = $isStopped")

        // 2. attach config
        val attachCode = if (driveCode != kErrorNone.value()) {
            driveCode
        } else {
            if (isStopped) {
                LogUtil.i(TAG, "prepareImpl: need to attach for oapName = $unitName")
                val configPackage = paramPackage.getParamParcelable("package::config_package", ConfigPackage::class.java)
                if (configPackage == null) {
                    LogUtil.w(TAG, "prepareImpl: ConfigPackage not found for $unitName")
                }
                // A null configPackage is still passed to attach; the warning above is the only
                // sign of it.
                unit?.attach(configPackage) ?: kErrorUnitNotFound.value()
            } else {
                LogUtil.i(TAG, "prepareImpl: no need to attach for oapName = $unitName")
                kErrorNone.value()
            }
        }

        LogUtil.i(TAG, "prepareImpl: hasDrove = $hasDrove, driveCode = $driveCode, attachCode = $attachCode")

        // 3. report state
        val resultPackage = if (unit == null || attachCode != kErrorNone.value()) {
            callOnFailure(unitStatusListener, unitConfig, attachCode, "prepare $unitName failed")
            LogUtil.w(TAG, "prepareImpl: TRACK, attach error")
            trackInferFlow(inferFlow, paramPackage, attachCode)
            RuntimeResult(runtimeState = 12, runtimeErrorCode = attachCode, runtimeReason = "prepare $unitName failed")
        } else {
            callOnStart(unitStatusListener, unit, unitName)
            RuntimeResult(runtimeState = 12, runtimeErrorCode = attachCode, runtimeReason = "prepare $unitName success")
        }

        // The extra error_code mirrors runtimeErrorCode: attachCode on failure, kErrorNone on
        // success.
        if (unit == null || attachCode != kErrorNone.value()) {
            resultPackage.runtimeExtra.putInt("error_code", attachCode)
        } else {
            resultPackage.runtimeExtra.putInt("error_code", kErrorNone.value())
        }
        val endTime = System.currentTimeMillis()
        // A missing or non-numeric start_time becomes 0, so total_duration is then the whole
        // current epoch time in milliseconds, not an elapsed span.
        val startTime = paramPackage.getParamStr("package::start_time")?.toLongOrNull() ?: 0L
        Trace.endSection()

        // call_time is taken right after driving, so cost_time covers attach and notification
        // only, while total_duration runs from the caller-supplied start_time.
        resultPackage.runtimeExtra.putLong("call_time", prepareTime)
        resultPackage.runtimeExtra.putLong("cost_time", endTime - prepareTime)
        resultPackage.runtimeExtra.putLong("total_duration", endTime - startTime)

        return resultPackage
    }

    /**
     * Run inference
     */
    fun infer(taskConfig: OapTaskConfig): RuntimeResult {
        // Follows prepare's drive-and-attach steps but reuses a unit that is already running, then
        // runs process on the frame package and hands the frame to an optional inference callback.
        val unitConfig = taskConfig.runningConfig
        val paramPackage = taskConfig.paramPackage

        val inferFlow = UnitInferFlowTrack()
        inferFlow.callPackageName = paramPackage.getParamStr("package::package_name")
        inferFlow.unitId = unitConfig.unitId.toLong()
        inferFlow.apiName = "infer"
        LogUtil.i(
            TAG,
            "inferImpl: UnitInferFlow(unitId=${inferFlow.unitId}, callPackageName=${inferFlow.callPackageName}, apiName=${inferFlow.apiName})"
        )

        val framePackage = taskConfig.framePackage
        // A missing frame package is rejected before the trace section opens or a client is
        // registered, so this early return needs no endSection.
        if (framePackage == null) {
            LogUtil.w(TAG, "inferImpl: TRACK, framePackage is null")
            val errorCode = kErrorInvalidParam.value()
            trackInferFlow(inferFlow, paramPackage, errorCode)
            return RuntimeResult(runtimeState = 12, runtimeErrorCode = errorCode, runtimeReason = "invalid frame package")
        }
        Trace.beginSection("Sub_infer")
        val unitStatusListener = paramPackage.getParamCallback("package::unit_listener") as IUnitStatusListener?

        val unitName = unitConfig.unitName
        val unitId = unitConfig.unitId

        createOrUpdateClient(unitConfig, paramPackage, withListener = false)

        // Used below so that the listener gets onStart only when the unit was not installed before
        // this call.
        val hasDrove = unitManager.isUnitInstalled(unitId)

        // 1. drive
        val unit: IRensaLia? = if (unitManager.isUnitRunning(unitId)) {
            // 1.1 running unit
            unitManager.getUnit(unitId)
        } else {
            // 1.2 new unit
            LogUtil.i(TAG, "inferImpl: need to drive $unitName")
            // Reached only when the unit is not running; a running unit is fetched by id without
            // going through the task config.
            unitManager.getUnitForTask(taskConfig)
        }
        if (unit == null) {
            LogUtil.w(TAG, "inferImpl: drive unit failed, oapName = $unitName")
        }

        val driveCode = paramPackage.getParamInt("package::error_code")
        // Same rule as prepare: no unit counts as stopped, so a clean drive leads to
        // kErrorUnitNotFound from the attach step.
        val isStopped = unit?.isStopped(paramPackage) ?: true
        LogUtil.i(TAG, "inferImpl: driveCode = $driveCode, isStopped = $isStopped")

        // 2. attach config
        val attachCode = if (driveCode != kErrorNone.value()) {
            driveCode
        } else {
            if (isStopped) {
                LogUtil.i(TAG, "inferImpl: need to attach for oapName = $unitName")
                val configPackage = paramPackage.getParamParcelable("package::config_package", ConfigPackage::class.java)
                if (configPackage == null) {
                    LogUtil.w(TAG, "inferImpl: ConfigPackage not found for $unitName")
                }
                unit?.attach(configPackage) ?: kErrorUnitNotFound.value()
            } else {
                LogUtil.i(TAG, "inferImpl: no need to attach for oapName = $unitName")
                kErrorNone.value()
            }
        }

        LogUtil.i(TAG, "inferImpl: hasDrove = $hasDrove, driveCode = $driveCode, attachCode = $attachCode")

        // 3. report drive state
        if (attachCode != kErrorNone.value()) {
            // This early return closes the trace section itself before handing back the attach
            // failure.
            callOnFailure(unitStatusListener, unitConfig, attachCode, "attach config failed")
            LogUtil.w(TAG, "inferImpl: TRACK, attach error")
            trackInferFlow(inferFlow, paramPackage, attachCode)
            Trace.endSection()
            return RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = attachCode,
                runtimeReason = "attach config failed"
            )
        } else {
            // A unit that was already installed gets no repeated onStart on each inference.
            if (unit != null && !hasDrove) {
                callOnStart(unitStatusListener, unit, unitName)
            }
        }

        // Taken after attach, so cost_time measures process plus the inference callback.
        val inferTime = System.currentTimeMillis()
        // 4. run inference
        val startTime = paramPackage.getParamStr("package::start_time")?.toLongOrNull() ?: 0L
        if (unit != null) {
            // A process error is reported and tracked but causes no early return; the inference
            // callback still gets the frame package, and the result carries errorCode.
            val errorCode = unit.process(framePackage)
            LogUtil.i(TAG, "inferImpl: errCode = $errorCode")
            if (errorCode != ErrorCode.kErrorNone.value()) {
                callOnFailure(unitStatusListener, unitConfig, errorCode, "infer $unitName failed")
                LogUtil.w(TAG, "inferImpl: TRACK, process error")
                trackInferFlow(inferFlow, paramPackage, errorCode)
            }
            val inferenceCallback =
                paramPackage.getParamCallback("package::inference_callback") as IInferenceCallback?
            if (inferenceCallback != null) {
                // Only RemoteException is caught and logged; any other exception from the callback
                // propagates out of infer.
                try {
                    inferenceCallback.onInferenceCallback(framePackage)
                } catch (e: RemoteException) {
                    LogUtil.e(TAG, "callOnInferenceCallback: ${e.message}")
                }
            }

            val endTime = System.currentTimeMillis()
            Trace.endSection()
            return RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = errorCode,
                runtimeReason = "infer $unitName success"
            ).apply {
                this.runtimeExtra.putInt("error_code", errorCode)
                this.runtimeExtra.putLong("call_time", inferTime)
                this.runtimeExtra.putLong("cost_time", endTime - inferTime)
                this.runtimeExtra.putLong("total_duration", endTime - startTime)
            }
        } else {
            val endTime = System.currentTimeMillis()
            Trace.endSection()
            val errCode = kErrorUnitNotFound.value()
            callOnFailure(unitStatusListener, unitConfig, errCode, "oap not found for $unitName")
            trackInferFlow(inferFlow, paramPackage, errCode)
            return RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = driveCode,
                runtimeReason = "oap not found"
            ).apply {
                this.runtimeExtra.putInt("error_code", errCode)
                this.runtimeExtra.putLong("call_time", inferTime)
                this.runtimeExtra.putLong("cost_time", endTime - inferTime)
                this.runtimeExtra.putLong("total_duration", endTime - startTime)
            }
        }
    }

    /**
     * Release unit
     */
    fun release(taskConfig: OapTaskConfig): RuntimeResult {
        // Detaches the configuration named by package::config_uuid from the unit and, on success,
        // tells the listener the unit was destroyed; no client is registered here.
        Trace.beginSection("Subsub_release")
        val unitConfig = taskConfig.runningConfig
        val paramPackage = taskConfig.paramPackage
        val unitStatusListener = paramPackage.getParamCallback("package::unit_listener") as IUnitStatusListener?

        val unitName = unitConfig.unitName
        val unitId = unitConfig.unitId
        // May be null; it is passed to detach unchanged.
        val configUuid = paramPackage.getParamStr("package::config_uuid")

        val inferFlow = UnitInferFlowTrack()
        inferFlow.callPackageName = paramPackage.getParamStr("package::package_name")
        inferFlow.unitId = unitId.toLong()
        inferFlow.apiName = "release"
        LogUtil.i(
            TAG,
            "releaseImpl: UnitInferFlow(unitId=${inferFlow.unitId}, callPackageName=${inferFlow.callPackageName}, apiName=${inferFlow.apiName})"
        )

        // Only a unit the manager already knows is looked up, and release never drives a new one;
        // an unknown id gives kErrorNotInit.
        val runnableUnit: IUnit? = unitManager.getUnit(unitId)
        val detachCode = runnableUnit?.detach(configUuid) ?: kErrorNotInit.value()
        val releaseTime = System.currentTimeMillis()
        // OkHttp's toLongOrDefault returns 0 for a non-numeric string, which matches the
        // toLongOrNull fallback used in prepare and infer.
        val startTime = paramPackage.getParamStr("package::start_time").toLongOrDefault(0L)
        LogUtil.i(TAG, "releaseImpl: detachCode = $detachCode")
        val resultPackage = if (detachCode != kErrorNone.value()) {
            callOnFailure(unitStatusListener, unitConfig, detachCode, "release $unitName failed")
            LogUtil.w(TAG, "releaseImpl: TRACK, deteach error error")
            trackInferFlow(inferFlow, paramPackage, detachCode)
            RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = detachCode,
                runtimeReason = "release $unitName failed"
            )
        } else {
            // onDestroy is sent only when detach succeeds; a RemoteException from it is logged and
            // the result stays a success.
            try {
                unitStatusListener?.onDestroy(unitConfig.detectName, unitConfig.unitName)
            } catch (e: RemoteException) {
                LogUtil.e(TAG, "callOnDestroy: ${e.message}")
            }
            RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = detachCode,
                runtimeReason = "release $unitName success"
            )
        }

        if (detachCode != kErrorNone.value()) {
            resultPackage.runtimeExtra.putInt("error_code", detachCode)
        } else {
            resultPackage.runtimeExtra.putInt("error_code", kErrorNone.value())
        }
        val endTime = System.currentTimeMillis()
        Trace.endSection()
        // Release has no drive step, so call_time is taken right after detach and cost_time covers
        // only the notification and result building.
        resultPackage.runtimeExtra.putLong("call_time", releaseTime)
        resultPackage.runtimeExtra.putLong("cost_time", endTime - releaseTime)
        resultPackage.runtimeExtra.putLong("total_duration", endTime - startTime)

        return resultPackage
    }

    /**
     * Drive unit
     */
    fun drive(taskConfig: OapTaskConfig): RuntimeResult {
        // Drives or fetches the unit for the task and reports the outcome; unlike prepare and
        // infer it attaches nothing, and it stores the caller's unit listener on the client.
        Trace.beginSection("Sub_drive")
        val unitConfig = taskConfig.runningConfig
        val paramPackage = taskConfig.paramPackage
        // Taken before client registration and driving, so here cost_time includes both, unlike in
        // prepare.
        val driveTime = System.currentTimeMillis()
        // Notifications go to package::inner_unit_listener, while createOrUpdateClient stores
        // package::unit_listener on the client record.
        val unitStatusListener =
            paramPackage.getParamCallback("package::inner_unit_listener") as IUnitStatusListener?

        val unitName = unitConfig.unitName
        val unitId = unitConfig.unitId

        createOrUpdateClient(unitConfig, paramPackage, withListener = true)

        val hasDrove = unitManager.isUnitInstalled(unitId)

        // 1. drive
        val unit = unitManager.getUnitForTask(taskConfig)
        val clientVersionName = paramPackage.getParamInt("package::sdk_version").toString()
        val packageName = paramPackage.getParamStr("package::package_name")
        val driveCode = paramPackage.getParamInt("package::error_code")
        // No unit with a clean driveCode becomes kErrorUnitNotFound; any other driveCode is kept
        // whether or not a unit came back, so a unit with a clean code stays kErrorNone.
        val resultCode = if (unit == null && driveCode == kErrorNone.value()) kErrorUnitNotFound.value() else driveCode
        if (unit == null) {
            LogUtil.w(TAG, "driveImpl: drive unit failed, oapName = $unitName")
        }
        LogUtil.i(TAG, "driveImpl: hasDrove = $hasDrove, driveCode = $driveCode")

        // Success needs both a unit and a clean drive code; a unit returned together with a drive
        // error is still reported as a failure. Failures here skip trackInferFlow, so
        // package::error_code keeps the value read above.
        val resultPackage = if (unit != null && driveCode == kErrorNone.value()) {
            callOnStart(unitStatusListener, unit, unitName)
            RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = driveCode,
                runtimeReason = "drive $unitName success"
            )
        } else {
            callOnFailure(unitStatusListener, unitConfig, resultCode, "drive $unitName failed")
            RuntimeResult(
                runtimeState = 12,
                runtimeErrorCode = resultCode,
                runtimeReason = "drive $unitName failed"
            )
        }
        val endTime = System.currentTimeMillis()
        val startTime = paramPackage.getParamStr("package::start_time").toLongOrDefault(0L)
        Trace.endSection()

        // Written unconditionally as resultCode, which equals driveCode on success.
        resultPackage.runtimeExtra.putInt("error_code", resultCode)
        resultPackage.runtimeExtra.putLong("call_time", driveTime)
        resultPackage.runtimeExtra.putLong("cost_time", endTime - driveTime)
        resultPackage.runtimeExtra.putLong("total_duration", endTime - startTime)

        return resultPackage
    }

    /**
     * Registers the caller with ClientManager using the pid, uid and package name from the params,
     * then adds this unit id to the client's unitIds and refreshes its sdkVersion. clientPackage
     * is asserted non-null, so a missing package::client_package_name throws a
     * NullPointerException out of prepare, infer or drive.
     */
    private fun createOrUpdateClient(
        unitConfig: UnitRunningConfig,
        paramPackage: ParamPackage,
        withListener: Boolean
    ) {
        val clientPid = paramPackage.getParamInt("package::client_pid")
        val clientUid = paramPackage.getParamInt("package::client_uid")
        val clientPackage = paramPackage.getParamStr("package::client_package_name")
        val client = clientManager.registerClient(clientPid, clientUid, clientPackage!!, paramPackage)
        val unitId = unitConfig.unitId
        val sdkVersion = paramPackage.getParamInt("package::sdk_version")
        val unitStatusListener =
            if (withListener) paramPackage.getParamCallback("package::unit_listener") as IUnitStatusListener? else null
        val allUnit = client.unitIds
        LogUtil.i(
            "AIClient",
            "update ${client.toString()}, unitId:${unitId}, infoSize:${allUnit.size}"
        )
        // The client's own collection is changed in place, after its size has been logged above.
        allUnit.add(unitId)
        client.sdkVersion = sdkVersion
        // A null listener, which includes every call with withListener false, leaves the stored
        // listener unchanged rather than clearing it.
        if (unitStatusListener != null) {
            client.statusListener = unitStatusListener
        }
        LogUtil.i(TAG, "createOrUpdateClient: client = $client")
    }

    /**
     * Calls time() on the flow record, sets the SDK version name and code, and writes the code
     * back into package::error_code so later readers of the same ParamPackage see the failure. It
     * then logs a summary and hands the record to the injected TrackDataSink.
     */
    private fun trackInferFlow(
        inferFlow: UnitInferFlowTrack,
        paramPackage: ParamPackage,
        code: Int
    ) {
        inferFlow.time()
        inferFlow.sdkVersion = paramPackage.getParamStr("package::sdk_version_name")
        inferFlow.code = code

        paramPackage.setParam("package::error_code", code)

        val unitName = paramPackage.getParamStr("package::unit_name")
        val builder = StringBuilder()
        builder.append("trackInferFlowExe, caller package: ")
        builder.append(inferFlow.callPackageName)
        builder.append(", unitName: ")
        builder.append(unitName)
        builder.append(", code: ")
        builder.append(code)
        LogUtil.d(TAG, builder.toString())

        flowTracker.trackUnitInferFlow(inferFlow)
    }

    companion object {

        private const val TAG = "AIRuntimeProxy"

        /**
         * A null listener skips the call; a RemoteException is logged and swallowed, so a failing
         * remote listener does not change the RuntimeResult being built.
         */
        private fun callOnStart(unitStatusListener: IUnitStatusListener?, unit: IRensaLia, unitName: String) {
            try {
                unitStatusListener?.onStart(unit, unitName)
            } catch (e: RemoteException) {
                LogUtil.e(TAG, "callOnStart: ${e.message}")
            }
        }

        /**
         * Reports the failure with the running config's detectName and unitName; a RemoteException
         * is swallowed the same way as in callOnStart.
         */
        private fun callOnFailure(
            unitStatusListener: IUnitStatusListener?,
            unitConfig: UnitRunningConfig,
            errCode: Int,
            errMsg: String
        ) {
            try {
                unitStatusListener?.onFailSpec(unitConfig.detectName, unitConfig.unitName, errCode, errMsg)
            } catch (e: RemoteException) {
                LogUtil.e(TAG, "callOnFailure: ${e.message}")
            }
        }
    }
}
