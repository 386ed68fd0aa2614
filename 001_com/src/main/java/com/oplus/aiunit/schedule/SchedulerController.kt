/*
 * Tracks the theoretical memory load of the units that are running and holds the map of tasks
 * waiting for memory, which SchedulerHandler fills and drains on the given looper. The load is the
 * sum of the weights of the tasks reported by the injected TaskStateStore, plus a margin. The
 * limit comes from the schedule config. When the store's callback reports an unchanged state while
 * tasks are waiting, the controller posts a recheck so that waiting tasks can be scheduled.
 */
package com.oplus.aiunit.schedule

import android.os.Looper
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.schedule.data.OapInfo
import com.oplus.aiunit.schedule.data.RunningTaskController
import com.oplus.aiunit.schedule.data.data.Task
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.aiunit.update.ITaskScheduleConfigProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SchedulerController(workLooper: Looper):KoinComponent {
    private val looper:Looper = workLooper
    /**
     * Keyed by OapInfo, and each value is that key's queued tasks in arrival order;
     * SchedulerHandler adds and removes the entries.
     */
    val waitingOapTaskMap = mutableMapOf<OapInfo, MutableList<Task>>()
    private val oapStateManager: TaskStateStore by inject()
    val systemBoard: SystemStateProvider by inject()
    val runningTaskController: RunningTaskController by inject()
    val taskScheduleConfigProvider: ITaskScheduleConfigProvider by inject()

    /**
     * Lazy, so the handler is created on first use and bound to the same looper that processes
     * every scheduler message.
     */
    val schedulerHandler : SchedulerHandler by lazy { SchedulerHandler(this, looper) }

    init {
        oapStateManager.forEachTask { oapInfo, changed->
            if (!changed) {
                if (waitingOapTaskMap.isNotEmpty()) {
                    LogUtil.i(TAG, "onOapStateChanged: oapName=$oapInfo RELEASE")
                    // Removing before sending leaves at most one immediate recheck queued, however
                    // often the callback fires.
                    schedulerHandler.removeMessages(SchedulerHandler.MSG_SCHEDULER_RECHECK)
                    schedulerHandler.sendEmptyMessage(SchedulerHandler.MSG_SCHEDULER_RECHECK)
                }
            }
        }
    }

    /*
    根据当前的任务状态，计算在理论上有获取到内存空间的单元列表的内存消耗weight总和
    */
    fun getCurrentMemoryLoad():Float {
        var sumWeight = 0f
        val tasks = oapStateManager.getTasks()
        // Example: weights 1.5 and 2.0 give 3.5, and 3.55 after the margin.
        tasks.forEach { oapInfo->
            sumWeight += oapInfo.weight
        }
        return sumWeight + 0.05f// 额外预留 0.05 的余量
    }

    fun getTotalMemoryLimit() : Double {
        // Falls back to 6.0 when no config value is available.
        return taskScheduleConfigProvider.taskScheduleConfig?.totalMemoryLimit ?: 6.0
    }

    companion object{
        const val TAG = "SchedulerController"
    }
}
