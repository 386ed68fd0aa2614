/*
 * Registers each incoming OapTaskInfo as a Task in the injected TaskManager, then sends it to one
 * of two places. If the task's runtime reports its oap alive, it goes to the running-task handler;
 * otherwise it goes to the scheduler handler. A listener attached to scheduled tasks calls
 * onTaskFinished on state 12; that unregisters the task, unlinks it from its runtime group's list
 * and posts it to the running-task handler. startProcessForTask is a separate path that matches a
 * runtime and runs the task on it synchronously. The companion's report sends schedule tracking
 * data for failed attempts.
 */
package com.oplus.aiunit.schedule

import android.os.Trace
import com.oplus.rensalia.base.exception.AiSystemException
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.aiunit.schedule.data.RunningTaskController
import com.oplus.aiunit.schedule.data.data.Task
import com.oplus.aiunit.schedule.data.data.TaskManager
import com.oplus.rensalia.schedule.limiter.BatteryLimiter
import com.oplus.rensalia.schedule.limiter.GamingLimiter
import com.oplus.rensalia.schedule.limiter.Limiter
import com.oplus.rensalia.schedule.limiter.NetworkLimiter
import com.oplus.rensalia.schedule.limiter.PowerLimiter
import com.oplus.rensalia.schedule.limiter.TemperatureLimiter
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import track.quality.ScheduleTrackData
import tracking.TrackDataSink

/**
 * 调度管理：登记任务，再交给运行中任务控制器或调度控制器处理。
 */
class UnitScheduleManager : TaskScheduler, KoinComponent {

    companion object : KoinComponent {
        /**
         * 埋点上报
         */
        val metricsReporter: Lazy<TrackDataSink> = inject()

        /**
         * Builds one ScheduleTrackData from the task's package params, start and end times,
         * command name and unit config, and sets the error code after construction.
         */
        fun report(oapTaskInfo: OapTaskInfo, errorCode: Int) {
            // If this yields null, the !! below throws and report fails with it.
            val packageName =
                oapTaskInfo.paramPackage.getParamStr("package::package_name")
            // If getParamStr returns null here, toString turns it into the text "null" rather than
            // failing.
            val sdkVersion =
                oapTaskInfo.paramPackage.getParamStr("package::sdk_version").toString()
            val start = oapTaskInfo.startTime
            val execution = oapTaskInfo.commandName
            val capability = oapTaskInfo.unitConfig.unitId.toLong()
            val type = oapTaskInfo.unitConfig.unitType
            val end = oapTaskInfo.endTime
            val data = ScheduleTrackData(
                start, end, sdkVersion,
                packageName!!, execution,
                capability,
                type
            )
            data.errorCode = errorCode
            metricsReporter.value.trackSchedule(data)
        }
    }



    private val limiters: List<Limiter> = listOf<Limiter>(
        BatteryLimiter(),
        GamingLimiter(),
        NetworkLimiter(),
        PowerLimiter(),
        TemperatureLimiter()
    )

    /**
     * Each dependency is resolved from Koin lazily on first .value, so constructing the manager
     * does not touch them.
     */
    private val schedulerController: Lazy<SchedulerController> = inject()

    private val runningTaskController: Lazy<RunningTaskController> = inject()

    private val taskRegistry: Lazy<TaskManager> = inject()

    private val runtimeManager: Lazy<AIRuntimeManager> = inject()

    /**
     * Only state 12 leads to removal; every other state is ignored.
     */
    private val taskCallback = object : OapTaskInfo.TaskStateListener {
        override fun onStateChanged(task: OapTaskInfo, state: Int) {
            when (state) {
                12 -> {
                    /**
                     * 主动完成标志着Task到达终点, 将此次 task 移除
                     */
                    onTaskFinished(task)
                }
            }
        }
    }

    /**
     * Runs the task synchronously on the runtime picked by matchRuntime, bypassing both handlers.
     * With no match the pair's code is returned; otherwise executeTask's code is returned. Any
     * exception from matching or execution is caught, logged and turned into 1201.
     */
    override fun startProcessForTask(
        taskInfo: OapTaskInfo
    ): Int {
        val result = kotlin.runCatching {
            LogUtil.i("TaskScheduler", "startProcessForTask: ${taskInfo.detectName} ${taskInfo.oapName} false")
            val (svr, code) = runtimeManager.value.matchRuntime(taskInfo)
            if (svr != null) {
                Trace.beginSection("Main_startProcessForTask")
                var errorCode = code
                // The finally keeps the Trace section paired even when executeTask throws; the
                // exception still reaches runCatching.
                try {
                    errorCode = svr.executeTask(taskInfo)
                    LogUtil.i("TaskScheduler", "startProcessForTask: match runtime successfully, executeErrorCode=$errorCode")
                } finally {
                    Trace.endSection()
                }
                errorCode
            } else {
                LogUtil.i("TaskScheduler", "startProcessForTask: match runtime failed, matchErrorCode=$code")
                code
            }
        }
        result.exceptionOrNull()?.let {
            LogUtil.d("TaskScheduler", "startProcessForTask exception = $it")
        }
        return result.getOrDefault(1201)
    }

    /**
     * Returns kErrorNone once the task is handed to a handler, otherwise a failure code.
     */
    override fun scheduleTask(taskInfo: OapTaskInfo): Int {
        // 添加状态监听
        synchronized(taskInfo.listeners) {
            // Added before the duplicate check, so it is attached even when the call is then
            // rejected as a repeat.
            taskInfo.listeners.add(taskCallback)
        }

        val registry = taskRegistry.value
        // Check and insert happen under one lock, so two concurrent calls with an equal
        // OapTaskInfo cannot both register a Task.
        val result: Result<Task> = synchronized(registry.taskTable) {
            if (registry.taskTable.containsKey(taskInfo)) {
                LogUtil.i("TaskScheduler", "[Verbose] {filter duplicate}")
                Result.failure<Task>(AiSystemException(ErrorCode.kErrorRepeatedTask.value(), "", null))
            } else {
                val newTask = Task(taskInfo)
                registry.taskTable[taskInfo] = newTask
                registry.addTask(newTask)
                Result.success(newTask)
            }
        }
        // Stamped even for rejected duplicates, so the report below carries the time of this
        // attempt.
        taskInfo.startTime = System.currentTimeMillis()
        LogUtil.i("TaskScheduler", "scheduleTask, start schedule task")
        // getOrElse is inline, so this return leaves scheduleTask: a duplicate is reported as
        // kErrorNewTask but returns kErrorRepeatedTask's code.
        val task = result.getOrElse {
            report(taskInfo, ErrorCode.kErrorNewTask.value())
            return (it as? AiSystemException)?.code ?: ErrorCode.kErrorScheduleApi.value()
        }
        LogUtil.i("TaskScheduler", "scheduleTask $task")

        // A release is sent to neither handler. If handleRelease returns 1, the task stays
        // registered and 1 is returned; any other code unregisters it first.
        if (taskInfo.commandName == "release") {
            val code = handleRelease(taskInfo)
            if (code != 1) {
                onTaskFinished(taskInfo)
            }
            return code
        }

        // 可以直接交给Runtime处理?
        val oapTaskInfo = task.info
        // A null runtime counts as not alive, so such tasks take the scheduler path.
        val directToRuntime = oapTaskInfo.runtime?.isOapAlive(oapTaskInfo) ?: false
        LogUtil.i("Task", "directToRuntime: refAiRuntime=${oapTaskInfo.runtime} isOapAlive=$directToRuntime")
        val sendResult: Result<Int> = if (directToRuntime) {
            LogUtil.i("TaskScheduler", "scheduleTask: directToRuntime")
            val controller = runningTaskController.value
            // Message 4 carrying the Task is placed at the front of the running-task queue, ahead
            // of waiting messages.
            val message = controller.runningTaskHandler.obtainMessage(4, task)
            if (controller.runningTaskHandler.sendMessageAtFrontOfQueue(message)) {
                Result.success(ErrorCode.kErrorNone.value())
            } else {
                // A false send means nothing was enqueued, so the task is unregistered, reported
                // and apiFailure's code is returned.
                onTaskFinished(taskInfo)
                report(taskInfo, ErrorCode.kErrorScheduleApi.value())
                ScheduleErrors.apiFailure()
            }
        } else {
            LogUtil.i("TaskScheduler", "scheduleTask: addTask")
            val controller = schedulerController.value
            // Message 2 is appended to the scheduler queue; a failed send is handled as on the
            // direct path.
            val message = controller.schedulerHandler.obtainMessage(2, task)
            if (controller.schedulerHandler.sendMessage(message)) {
                Result.success(ErrorCode.kErrorNone.value())
            } else {
                onTaskFinished(taskInfo)
                report(taskInfo, ErrorCode.kErrorScheduleApi.value())
                ScheduleErrors.apiFailure()
            }
        }
        // Success maps to kErrorNone whatever Int it holds; a failure maps to the exception's
        // code, or to kErrorScheduleApi for other throwables.
        return sendResult.fold(
            { ErrorCode.kErrorNone.value() },
            { (it as? AiSystemException)?.code ?: ErrorCode.kErrorScheduleApi.value() }
        )
    }

    /**
     * 处理任务需要释放的情况
     */
    private fun handleRelease(taskInfo: OapTaskInfo): Int {
        // Returns 1 only when the runtime exists and reports the oap alive. Otherwise listeners
        // get notifyFailure and the attempt is reported. The fold then always takes its failure
        // branch, giving the code carried by invalidTaskFailure's exception.
        val runtime = taskInfo.runtime
        if (runtime == null) {
            LogUtil.i("TaskScheduler", "scheduleTask: release, runtime is null, return")
            taskInfo.notifyFailure(ErrorCode.kErrorInvalidTask.value(), "scheduleTask: release, runtime is null")
            report(taskInfo, ErrorCode.kErrorInvalidTask.value())
            return ScheduleErrors.invalidTaskFailure().fold(
                { ErrorCode.kErrorNone.value() },
                { (it as? AiSystemException)?.code ?: ErrorCode.kErrorScheduleApi.value() }
            )
        }
        if (runtime.isOapAlive(taskInfo)) {
            LogUtil.i("TaskScheduler", "scheduleTask: release, oap is alive, directToRuntime")
            return 1
        } else {
            LogUtil.i("TaskScheduler", "scheduleTask: release, oap is not alive, return")
            taskInfo.notifyFailure(ErrorCode.kErrorInvalidTask.value(), "scheduleTask: release, oap is not alive")
            report(taskInfo, ErrorCode.kErrorInvalidTask.value())
            return ScheduleErrors.invalidTaskFailure().fold(
                { ErrorCode.kErrorNone.value() },
                { (it as? AiSystemException)?.code ?: ErrorCode.kErrorScheduleApi.value() }
            )
        }
    }

    /**
     * Unregisters the task and notifies the running-task controller. A second call for the same
     * task finds nothing to remove, so it edits no list and sends no message.
     */
    fun onTaskFinished(taskInfo: OapTaskInfo) {
        LogUtil.i("TaskScheduler", "onTaskFinished $taskInfo")
        val registry = taskRegistry.value
        val task = synchronized(registry.taskTable) {
            // The list edit runs while still holding the taskTable monitor, the same lock
            // scheduleTask uses for insertion.
            val removed = registry.taskTable.remove(taskInfo)
            if (removed != null) {
                // 从所在队列的链表中摘除该任务
                val queue = registry.taskGroups.getOrCreateGroup(removed.info.runtimeIdentity)
                // With a null head the loop does not run, prev stays null and nothing is unlinked.
                var node = queue.head
                var prev = node
                // Walks the singly linked list with prev one step behind, comparing by equals.
                // Example: in A→B→C, removing B stops with prev=A and node=B, then A.next becomes
                // C.
                while (node != null && node.task != removed) {
                    prev = node
                    node = node.next
                }
                // Removing the head just advances it. If the task is absent, node is null and prev
                // is the last node, whose next is already null, so nothing changes.
                if (node != null && node == queue.head) {
                    queue.head = node.next
                } else if (prev != null) {
                    prev.next = node?.next
                }
            }
            removed
        }
        // Message 5 carrying the removed Task is posted only when this call removed it; the send
        // result is not checked.
        if (task != null) {
            val controller = runningTaskController.value
            val message = controller.runningTaskHandler.obtainMessage(5, task)
            controller.runningTaskHandler.sendMessage(message)
            LogUtil.i("SchedulerController", "onTaskFinished: $task")
        }
    }
}
