/*
 * Carries one oap task's ids, command, running config, parameter and frame packages and
 * state-callback binder as a Parcelable. oapName and oapApi read through to the running config.
 * toTaskInfo copies the fields the executor needs into an OapTaskInfo.
 */
package com.oplus.aiunit.schedule.data

import android.os.IBinder
import android.os.Parcelable
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.ParamPackage
import com.oplus.rensalia.schedule.data.IOapStateCallback
import kotlinx.parcelize.Parcelize

/**
 * 封装oap 任务相关的一些信息
 */
@Parcelize
class OapTaskConfig(
    var taskId: String,
    private var taskName: String,
    private val runtimeIdentity: String,
    var commandName: String,
    var runningConfig: UnitRunningConfig,
    var paramPackage: ParamPackage,
    var framePackage: FramePackage?,
    var clientId: String,
    private val stateCallback: IBinder?
) : Parcelable {

    val oapName: String
        get() = runningConfig.unitName

    val oapApi: String
        get() = runningConfig.detectName

    val oapStateCallback: IOapStateCallback?
        get() {
            // The binder is wrapped again on each read; a null binder yields a null callback.
            return stateCallback?.let {
                IOapStateCallback.Stub.asInterface(it)
            }
        }

    override fun toString(): String {
        return "OapTaskConfig(taskId='$taskId', taskName='$taskName', runtimeIdentity='$runtimeIdentity', commandName='$commandName' unitName=${runningConfig.unitName},  clientId=$clientId"
    }

    fun toTaskInfo(): OapTaskInfo {
        // taskId, taskName, framePackage and the callback are not carried over into the task info.
        return OapTaskInfo(runtimeIdentity, clientId, runningConfig, paramPackage, commandName)
    }
}
