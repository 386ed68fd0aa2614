/*
 * Wraps an IAIEngine proxy as a schedulable unit. Each lifecycle call builds or receives a
 * FramePackage, tags it with the unit id under the detector-type key, passes it to proxy.process
 * and reads the outcome back from the package. preLoad sends a setup or start request after a
 * memory-aware preCheck. beforeRelease sends a stop request and runs on destroy, on detach and,
 * when asked, right after preLoad. processInner runs frames, first rebuilding the proxy through
 * the task handler when it is missing or the unit is idle, and it notifies the handler with
 * submitTask on every call, as attach and detach also do.
 */
package com.oplus.aiunit.urt.engine

import android.os.Trace
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIEngine
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.rensalia.third.dcs.data.ProcErrorTrack
import com.oplus.aiunit.urt.base.BaseUnit
import com.oplus.aiunit.urt.base.ProcessResult
import com.oplus.aiunit.urt.base.UnitTaskHandler
import tracking.TrackDataSink
import org.koin.core.component.inject

open class EngineUnit(
    var proxy: IAIEngine?,
    taskConfig: OapTaskConfig,
    private var callback: UnitTaskHandler?
) : BaseUnit(taskConfig) {

    companion object {
        /**
         * Key that carries the unit id as a string in each package this class sends to the proxy.
         */
        private const val PACKAGE_DETECTOR_TYPE = "package::detector_type"
    }

    /**
     * Returns the final ErrorCode and also writes its int value into the caller's paramPackage
     * under package::error_code. Any throwable raised from the low-memory retry onward becomes
     * kErrorNotInit.
     */
    override fun preLoad(paramPackage: ParamPackage?): ErrorCode {
        super.preLoad(paramPackage)
        val package0 = FramePackage()
        if (paramPackage != null) package0.mergeParam(paramPackage)
        package0.setParam(PACKAGE_DETECTOR_TYPE, runningConfig.unitId.toString())
        // Unless only_setup is 1, the request asks for only_start; a null paramPackage gives null
        // here, so it also gets only_start.
        val onlySetup = paramPackage?.getParamInt("package::only_setup")
        if (onlySetup != 1) {
            package0.setParam("package::only_start", 1)
        }
        var ret = preCheck(package0, 0)
        try {
            // Only a low-memory result gets a retry, and only one, after clearMemSync; any other
            // failure is not retried.
            if (ret == ErrorCode.kErrorLowMemory) {
                LogUtil.warn(tag, "preCheck first fail. clear memory and retry")
                clearMemSync()
                ret = preCheck(package0, 0)
            }
            // With only_setup = 1, a kErrorSwitchClose result is still accepted, so the engine can
            // be set up while its switch is off. For example, only_setup = 1 with
            // kErrorSwitchClose gives isPreLoad = true, and the proxy is called.
            var isPreLoad = (onlySetup == 1 && (ret == ErrorCode.kErrorSwitchClose
                    || ret == ErrorCode.kErrorNone))
            if (ret == ErrorCode.kErrorNone || isPreLoad) {
                // setup or start
                proxy?.process(package0)
                // The stop request uses its own package, so the error code read next is still the
                // one from setup or start.
                val stopAfterSetup = paramPackage?.getParamInt("package::stop_after_setup")
                if(stopAfterSetup==1){
                    beforeRelease()
                }
                val errorCode = package0.errorCode
                LogUtil.warn(tag, "preLoad process result. $errorCode")
                // UNKNOWN means the engine set no code and counts as success; this also replaces
                // an accepted kErrorSwitchClose, so kErrorSwitchClose followed by UNKNOWN returns
                // kErrorNone.
                ret = if (errorCode == ErrorCode.UNKNOWN) ErrorCode.kErrorNone else errorCode
            } else {
                LogUtil.warn(tag, "preLoad check fail. $ret")
                package0.setErrorCode(ret)
            }
            LogUtil.debug(
                tag,
                "preLoad code = $ret " + (proxy != null) + ": $name ${runningConfig.unitId}"
            )
        } catch (e: Throwable) {
            ret = ErrorCode.kErrorNotInit
            LogUtil.error(tag, "preLoad err: $name ${runningConfig.unitId}. ${e.message}")
        }
        paramPackage?.setParam("package::error_code", ret.value())
        return ret
    }


    /**
     * Sends a separate only_stop request and does nothing when proxy is null; failures are logged
     * and swallowed, so destroy and detach still continue.
     */
    private fun beforeRelease() {
        val package0 = FramePackage()
        package0.setParam(PACKAGE_DETECTOR_TYPE, runningConfig.unitId.toString())
        package0.setParam("package::only_stop", 1)
        try {
            proxy?.process(package0)
            LogUtil.debug(
                tag,
                "beforeRelease " + (proxy != null) + ": $name ${runningConfig.unitId}"
            )
        } catch (e: Throwable) {
            LogUtil.error(tag, "beforeRelease fail: $name ${runningConfig.unitId}. ${e.message}")
        }
    }

    /**
     * Parent teardown runs first, then the stop request; clearing proxy afterwards makes a later
     * processInner take the relaunch path.
     */
    override fun destroy(closeShMem: Boolean) {
        super.destroy(closeShMem)
        beforeRelease()
        proxy = null
    }

    override fun attach(configPackage: ConfigPackage?): Int {
        callback?.submitTask(taskConfig)
        return super.attach(configPackage)
    }

    /**
     * Looks up the client config by package::config_uuid; an unknown uuid passes a null config,
     * and a false result maps to kErrorConfigInvalid.
     */
    override fun attachConfigPackage(framePackage: FramePackage): Int {
        val uuid = framePackage.getParamStr("package::config_uuid")
        val clientConfig = mConfigMap[uuid]
        if (!framePackage.attachConfigPackage(clientConfig?.config)) {
            LogUtil.error(
                tag,
                "attachConfigPackage [$uuid - ${clientConfig?.clientId}] failed!"
            )
            return ErrorCode.kErrorConfigInvalid.value()
        }
        return ErrorCode.kErrorNone.value()
    }

    override fun detach(configUuid: String?): Int {
        callback?.submitTask(taskConfig)
        beforeRelease()
        return super.detach(configUuid)
    }

    private val dcsTrackManager: TrackDataSink by inject()

    /**
     * Returns the engine's package::error_code, kErrorEngineNotFound when no proxy exists, or 1302
     * on a throwable, always paired with specific value 2. Because the try is an expression, the
     * trace section closes on every one of these paths.
     */
    override fun processInner(framePackage: FramePackage): ProcessResult {
        Trace.beginSection("engine_processInner")
        callback?.submitTask(taskConfig)
        val ret = try {
            framePackage.setParam(PACKAGE_DETECTOR_TYPE, runningConfig.unitId.toString())
            // Relaunch: the handler builds a fresh unit and its fields are copied in. If
            // createUnit yields null or something other than an EngineUnit, nothing changes and
            // the null check below decides.
            if (proxy == null || isIdle) {
                val unit = callback?.createUnit(taskConfig)?.first as? EngineUnit
                unit?.let { set(it) }
                LogUtil.debug(tag, "processInner relaunch isActive = $state")
            }
            val engine = proxy
            if (engine != null) {
                engine.process(framePackage)
                framePackage.getParamInt("package::error_code")
            } else {
                LogUtil.error(tag, "processInner ${runningConfig} failed for proxy = null")
                ErrorCode.kErrorEngineNotFound.value()
            }
        } catch (e: Throwable) {
            // Reports the throwable to the tracking sink with code 1302 and the message, or an
            // empty message when it is null.
            ProcErrorTrack().apply {
                unitId = runningConfig.unitId.toLong()
                code = 1302
                errorMsg = e.message ?: ""
            }.also {
                LogUtil.info(
                    tag,
                    "processInner: ProcErrorTrack(unitId=${it.unitId}, code=${it.code})"
                )
                dcsTrackManager.trackProcError(it)
            }
            LogUtil.error(tag, "processInner err. ${e.message}")
            1302
        }
        Trace.endSection()
        return ProcessResult(ret, 2)
    }

    /**
     * Adopts another unit's proxy, config, handler and state; processInner uses this to relaunch.
     */
    fun set(rensaLia: EngineUnit) {
        this.proxy = rensaLia.proxy
        this.taskConfig = rensaLia.taskConfig
        this.callback = rensaLia.callback
        this.state = rensaLia.state

    }

    /**
     * Replaces only the proxy and config, keeping the current handler and state.
     */
    fun set(p: IAIEngine, taskConfig: OapTaskConfig) {
        this.proxy = p
        this.taskConfig = taskConfig
    }

}
