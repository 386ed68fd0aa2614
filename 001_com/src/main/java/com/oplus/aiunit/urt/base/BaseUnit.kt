package com.oplus.aiunit.urt.base

import android.content.Context
import android.os.RemoteException
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.IUnit
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.callback.IAIMessenger
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.unit.data.IRensaLia
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.SystemStateProvider
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 算法Unit基类: the unit a driver launches for a task. Clients attach their ConfigPackage under a
 * config uuid, frames run through process, which checks the running conditions first and hands
 * the frame to processInner of the subclass.
 *
 * state: STATE_IDLE (destroyed or never launched), STATE_ACTIVE (launched by its driver),
 * STATE_RUNNING (a frame is being processed).
 */
abstract class BaseUnit(taskConfig: OapTaskConfig) : IUnit.Stub(), IRensaLia, KoinComponent {

    companion object {
        const val STATE_IDLE = 0
        const val STATE_ACTIVE = 1
        const val STATE_RUNNING = 2

        private const val KEY_CONFIG_UUID = "package::config_uuid"
        private const val KEY_ERROR_CODE = "package::error_code"
        private const val KEY_ERROR_MSG = "ai::key::custom_plugin_error_msg"

        // process checks the conditions with stage 1, preLoad with stage 0
        private const val STAGE_PROCESS = 1
        // 2: 开关关闭
        private const val USER_PREFERENCE_CLOSE = 2
    }

    /**
     * The task this unit currently serves; drivers replace it when the unit is reused.
     */
    var taskConfig: OapTaskConfig = taskConfig

    val runningConfig: UnitRunningConfig
        get() = taskConfig.runningConfig

    val name: String
        get() = runningConfig.unitName

    val tag: String = javaClass.simpleName

    val context: Context
        get() = BaseApplication.getApplication()

    @Volatile
    var state: Int = STATE_IDLE

    /**
     * Client configs by config uuid.
     */
    val mConfigMap = ConcurrentHashMap<String, ClientConfig>()

    private val systemState: SystemStateProvider by inject()

    val isIdle: Boolean
        get() = state == STATE_IDLE

    val isRunning: Boolean
        get() = state == STATE_RUNNING

    /**
     * Idle, or no client has a config attached any more.
     */
    val isIdleOrNone: Boolean
        get() = isIdle || mConfigMap.isEmpty()

    /**
     * Active while a frame is processed; subclasses widen this.
     */
    open fun isActive(): Boolean {
        return isRunning
    }

    /**
     * Stopped means the caller's config must be attached (again) before the next frame.
     */
    override fun isStopped(param: ParamPackage): Boolean {
        val uuid = param.getParamStr(KEY_CONFIG_UUID)
        return !isActive() || uuid == null || !mConfigMap.containsKey(uuid)
    }

    override fun preLoad(paramPackage: ParamPackage?): ErrorCode {
        LogUtil.debug(tag, "preLoad $name ${runningConfig.unitId}")
        return ErrorCode.kErrorNone
    }

    /**
     * Checks the running conditions of the unit in the order the scheduler uses (switch, power
     * save, memory, battery, temperature, load); the first failing check gives the code.
     */
    open fun preCheck(framePackage: FramePackage, stage: Int): ErrorCode {
        val config = runningConfig
        val runningInfo = config.runningInfo
        val ret = if (config.isLocalExactly() &&
            UnitTool.queryUserPreference(config.detectName) == USER_PREFERENCE_CLOSE) {
            ErrorCode.kErrorSwitchClose
        } else if (!systemState.isPowerSaveAvailable(runningInfo?.power)) {
            ErrorCode.kErrorLowPowerSaveModel
        } else if (!isMemoryAvailable(stage)) {
            ErrorCode.kErrorLowMemory
        } else if (!systemState.isBatteryAvailable(runningInfo?.battery)) {
            ErrorCode.kErrorLowBattery
        } else if (!systemState.isTemperatureAvailable(runningInfo?.temperature)) {
            ErrorCode.kErrorHighTemperature
        } else if (!systemState.isSystemLoadAvailable(runningInfo?.overloadApp, runningInfo?.game)) {
            ErrorCode.kErrorOverload
        } else {
            ErrorCode.kErrorNone
        }
        if (ret != ErrorCode.kErrorNone) {
            LogUtil.warn(tag, "preCheck ${config.unitName} stage $stage fail: $ret")
        }
        return ret
    }

    open fun isMemoryAvailable(stage: Int): Boolean {
        return systemState.isMemoryAvailable(runningConfig.runningInfo?.memory, stage)
    }

    /**
     * Asks the system to free memory for this unit and waits for it.
     */
    fun clearMemSync(): Boolean {
        return RuntimeUtils.clearMemoryForUnitRunningBlock(runningConfig)
    }

    override fun attach(configPackage: ConfigPackage?): Int {
        val uuid = configPackage?.paramPackage?.getParamStr(KEY_CONFIG_UUID)
        if (configPackage == null || uuid == null) {
            LogUtil.warn(tag, "attach $name without config uuid")
            return ErrorCode.kErrorConfigInvalid.value()
        }
        mConfigMap[uuid] = ClientConfig(taskConfig.clientId, configPackage)
        LogUtil.debug(tag, "attach $name [$uuid - ${taskConfig.clientId}] size = ${mConfigMap.size}")
        return ErrorCode.kErrorNone.value()
    }

    override fun detach(configUuid: String?): Int {
        val removed = configUuid?.let { mConfigMap.remove(it) }
        LogUtil.debug(tag, "detach $name [$configUuid] removed = ${removed != null}")
        return ErrorCode.kErrorNone.value()
    }

    /**
     * Drops every config the client attached.
     */
    fun close(clientId: String) {
        val iterator = mConfigMap.entries.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().value.clientId == clientId) {
                iterator.remove()
            }
        }
    }

    /**
     * Gives the frame the params of the config its client attached.
     */
    open fun attachConfigPackage(framePackage: FramePackage): Int {
        val uuid = framePackage.getParamStr(KEY_CONFIG_UUID) ?: return ErrorCode.kErrorNone.value()
        mConfigMap[uuid]?.let { framePackage.attachConfigPackage(it.config) }
        return ErrorCode.kErrorNone.value()
    }

    override fun process(framePackage: FramePackage): Int {
        val checkCode = preCheck(framePackage, STAGE_PROCESS)
        if (checkCode != ErrorCode.kErrorNone) {
            framePackage.setErrorCode(checkCode)
            clearBinderBitmap(framePackage)
            return checkCode.value()
        }
        val attachCode = attachConfigPackage(framePackage)
        if (attachCode != ErrorCode.kErrorNone.value()) {
            framePackage.setParam(KEY_ERROR_CODE, attachCode)
            clearBinderBitmap(framePackage)
            return attachCode
        }
        state = STATE_RUNNING
        val result = try {
            processInner(framePackage)
        } finally {
            // A unit destroyed meanwhile stays idle.
            if (state == STATE_RUNNING) state = STATE_ACTIVE
            clearBinderBitmap(framePackage)
        }
        framePackage.setParam(KEY_ERROR_CODE, result.errCode)
        // The detail a subclass put together goes back to the client with the frame.
        result.detail?.let { framePackage.setParam(KEY_ERROR_MSG, it) }
        LogUtil.debug(tag, "process $name result = ${result.errCode}")
        return result.errCode
    }

    abstract fun processInner(framePackage: FramePackage): ProcessResult

    /**
     * @param closeShMem true when the unit is dropped for good, so the client configs go too;
     * false keeps them for the relaunch.
     */
    open fun destroy(closeShMem: Boolean) {
        LogUtil.debug(tag, "destroy $name closeShMem = $closeShMem")
        state = STATE_IDLE
        if (closeShMem) {
            mConfigMap.clear()
        }
    }

    /**
     * Sends a frame to the client's messenger; a missing or dead messenger is only logged.
     */
    fun send(messenger: IAIMessenger?, framePackage: FramePackage) {
        if (messenger == null) {
            LogUtil.warn(tag, "send $name without messenger")
            return
        }
        try {
            messenger.send(framePackage)
        } catch (e: RemoteException) {
            LogUtil.error(tag, "send $name err. ${e.message}")
        }
    }

    /**
     * 清理可能存在的Bitmap
     */
    fun clearBinderBitmap(framePackage: FramePackage) {
        try {
            framePackage.frameUnitList?.forEach { frameUnit ->
                frameUnit.clear(true)
            }
        } catch (e: Throwable) {
            LogUtil.w(tag, "clearBinderBitmap err. $e")
        }
    }

    override fun toString(): String {
        return "${javaClass.simpleName}[${runningConfig.unitId}, ${runningConfig.unitVersion}, $name, $state]"
    }
}
