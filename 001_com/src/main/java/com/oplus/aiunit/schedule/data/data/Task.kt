/*
 * Wraps an OapTaskInfo for execution and keyed lookups. execute launches the work on the schedule
 * coroutine scope and returns at once; any failure is recorded as state 12 through reportFailure
 * and then sent to the client through notifyFailure. Equality and hash delegate to the wrapped
 * info.
 */
package com.oplus.aiunit.schedule.data.data

import com.oplus.rensalia.base.thread.ScheduleThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.data.OapTaskInfo
import kotlinx.coroutines.launch

class Task(val info: OapTaskInfo) {

    companion object

    fun execute() {
        ScheduleThreadScope.SCHEDULE.launch {
            try {
                // With no runtime attached, the task fails with the get-runtime error code instead
                // of running.
                val errorCode = info.runtime?.executeTask(info)
                    ?: ErrorCode.kErrorGetRuntime.value()

                LogUtil.i("Task", "executeTask: errorCode=$errorCode")
                if (errorCode != ErrorCode.kErrorNone.value()) {
                    OapTaskInfo.reportFailure(
                        info,
                        "execute task fail",
                        errorCode, 0x8
                    )
                    info.notifyFailure(errorCode, "execute task fail")
                }
            } catch (e: Throwable) {
                OapTaskInfo.reportFailure(
                    info,
                    "execute task fail",
                    1202, 0x8
                )
                info.notifyFailure(1202, "execute task exception")

                LogUtil.i("Task", "executeTask: exception=$e")
            }
        }
    }

    fun getKey(): String {
        // The key includes the current state, so the same task yields a different key after each
        // state change.
        return "${info.runtimeIdentity}-${info.unitId}-${info.taskId}-${info.state}"
    }

    override fun equals(other: Any?): Boolean {

        var isEq = false

        if (other != null) {
            // Matches either another Task or a bare OapTaskInfo that holds the same info.
            isEq = when (true) {
                (other is Task) -> {
                    info == other.info
                }

                (other is OapTaskInfo) -> {
                    info == other
                }

                else -> {
                    false
                }
            }
        }
        return isEq
    }

    override fun hashCode(): Int {
        return info.hashCode()
    }

    override fun toString(): String {
        return "Task(info=$info)"
    }
}
