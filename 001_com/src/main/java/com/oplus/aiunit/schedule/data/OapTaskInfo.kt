/*
 * Holds one scheduled algorithm call: client, running config, parameters and command, plus a
 * random task id and a mutable state. State changes go through updateState, which stores the
 * message, forwards the change to the attached runtime and then notifies the registered listeners.
 * reportFailure is the failure shortcut that sets state 12, while notifyFailure separately informs
 * the caller's unit listener taken from the parameter package.
 */
package com.oplus.aiunit.schedule.data

import android.os.Bundle
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.callback.IUnitStatusListener
import com.oplus.rensalia.schedule.data.IOapStateCallback
import java.util.UUID

class OapTaskInfo(
    /** 调用算法运行时唯一标识 */
    val runtimeIdentity: String,

    /** 调用端唯一标识 */
    val clientId: String,

    /** OAP配置信息 */
    val unitConfig: UnitRunningConfig,

    /** 任务参数 */
    val paramPackage: ParamPackage,

    val commandName: String
) {
    companion object {
        /** 以状态 12 上报失败；mask 的 0x4 位置位时不传 extraCode */
        @JvmStatic
        fun reportFailure(
            taskInfo: OapTaskInfo,
            msg: String?,
            extraCode: Int?,
            mask: Int
        ) {
            // Example: mask 0x8 gives 0x8 and 0x4 = 0, so extraCode is passed through; mask 0x4 or
            // 0xC drops it, and updateState then reports code 0.
            taskInfo.updateState(
                12,
                msg, if (mask and 0x4 != 0)
                    null
                else
                    extraCode,
                Bundle()
            )
        }
    }
    interface TaskStateListener {
        fun onStateChanged(taskInfo: OapTaskInfo, state: Int)
    }

    var runtime: OapService? = null

    // ================================
    // state
    // ================================
    var state = 0

    fun notifyFailure(code: Int, msg: String) {
        // The listener is looked up in the parameter package; if it is absent nothing is called,
        // and any exception from the lookup, the cast or the call is caught and only logged.
        runCatching {
            LogUtil.i(
                "OapTaskInfo",
                "remoteCallOnFailure: oapApi=$detectName oapName=$oapName errorCode=$code errorMsg=$msg"
            )
            (paramPackage.getParamCallback("package::unit_listener") as IUnitStatusListener?)
                ?.onFailSpec(
                    detectName,
                    oapName,
                    code,
                    msg
                )
        }.onFailure {
            LogUtil.e("OapTaskInfo", "remoteCallOnFailure: info=$this  error=${it.message}")
        }
    }

    /**
     * 更新任务状态并通知监听者
     */
    fun updateState(
        newState: Int,
        msg: String?,
        extraCode: Int?,
        extra: Bundle
    ) {
        // State and message are set before the runtime and listeners are told, so both see the new
        // values; a null msg becomes an empty string and a null extraCode becomes 0.
        state = newState
        message = msg ?: ""
        val code = extraCode ?: 0
        runtime?.updateTaskState(this, newState, message, code, extra)
        // Callbacks run while the list's lock is held, so another thread adding a listener waits
        // until every callback has returned.
        synchronized(listeners) {
            listeners.forEach { it.onStateChanged(this, newState) }
        }
    }

    val listeners = mutableListOf<TaskStateListener>()

    /**
     * A fresh random id per instance; OapTaskInfo does not override equals, so two infos compare
     * equal only when they are the same object.
     */
    val taskId = "task_${UUID.randomUUID()}"

    /** Unit名称 */
    val unitName = unitConfig.unitName

    /** 能力名称 */
    val detectName = unitConfig.detectName

    /** 算法ID */
    val unitId = unitConfig.unitId

    /** OAP名称 */
    val oapName = unitConfig.unitName

    /** 结果帧数据 */
    var framePackage: FramePackage? = null

    /** 任务状态描述 */
    var message: String = ""

    var startTime: Long = -1
    val endTime: Long = -1


    fun toOapTaskConfig(callback: IOapStateCallback?) = OapTaskConfig(
        taskId,
        unitName,
        runtimeIdentity,
        commandName,
        unitConfig,
        paramPackage,
        framePackage,
        clientId,
        callback?.asBinder()
    )

    override fun toString(): String {
        return "$clientId $taskId ${unitConfig.unitId} ${unitConfig.unitName} $runtimeIdentity $runtime"
    }
}
