/*
 * Runs the scheduler's state machine on the controller's looper through three messages. ADD_INPUT
 * takes a new task and sends it straight on as ADD_TASK when memory headroom covers its weight;
 * otherwise it queues the task in waitingOapTaskMap and notifies the caller that the service is
 * busy. RECHECK first checks the environment conditions for each waiting entry and drops failing
 * entries after notifying their tasks. It then greedily picks entries that fit the headroom and
 * re-posts itself after 30 s if any entry is still waiting. ADD_TASK hands a ready task to
 * RunningTaskController's handler. Because waitingOapTaskMap is changed only inside these
 * messages, handling them one at a time keeps the updates ordered.
 */
package com.oplus.aiunit.schedule

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.data.OapInfo
import com.oplus.aiunit.schedule.data.data.Task

class SchedulerHandler(val controller: SchedulerController, looper: Looper): Handler(looper) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_SCHEDULER_RECHECK -> {
                LogUtil.i(TAG, "recheckWaitingTasks: ")
                val oapEnvPickResult = mutableListOf<OapInfo>()
                val oapEnvFailedResult = mutableListOf<OapInfo>()
                val waitingOapTaskMap = controller.waitingOapTaskMap

                waitingOapTaskMap.forEach { (oapInfo, tasks) ->
                    if (tasks.isNotEmpty()) {
                        // Only the head task's config is checked, but the result is applied to
                        // every task in the entry.
                        val task = tasks.first()
                        val config = task.info.unitConfig
                        // 2: 开关关闭
                        val checkErrorCode = if (config.isLocalExactly()
                                && (UnitTool.queryUserPreference(config.detectName) == 2)) {
                            ErrorCode.kErrorSwitchClose
                        } else if (!controller.systemBoard.isPowerSaveAvailable(config.runningInfo?.power)) {
                            ErrorCode.kErrorLowPowerSaveModel
                        } else if (!controller.systemBoard.isMemoryAvailable(config.runningInfo?.memory, 0)) {
                            ErrorCode.kErrorLowMemory
                        } else if (!controller.systemBoard.isBatteryAvailable(config.runningInfo?.battery)) {
                            ErrorCode.kErrorLowBattery
                        } else if (!controller.systemBoard.isTemperatureAvailable(config.runningInfo?.temperature)) {
                            ErrorCode.kErrorHighTemperature
                        } else {
                            // The overload check runs only after the switch, power-save, memory,
                            // battery and temperature checks pass, and it is the only result that
                            // gets logged.
                            val preCheckCode = if (!controller.systemBoard.isSystemLoadAvailable(
                                    config.runningInfo?.overloadApp, config.runningInfo?.game)) {
                                ErrorCode.kErrorOverload
                            } else {
                                ErrorCode.kErrorNone
                            }
                            LogUtil.i(TAG, "schedulePreCheck: unitName=${config.unitName} checkErrorCode=${preCheckCode} ")
                            preCheckCode
                        }

                        if (checkErrorCode == ErrorCode.kErrorNone) {
                            oapEnvPickResult.add(oapInfo)
                        } else {
                            // A failed entry is dropped whole: each of its tasks gets a failure
                            // callback and a report with the same code.
                            oapEnvFailedResult.add(oapInfo)
                            tasks.forEach { task->
                                task.info.notifyFailure(checkErrorCode.value(), "check pending task failed: $checkErrorCode")
                                UnitScheduleManager.report(task.info, checkErrorCode.value())
                            }
                        }
                    } else {
                        LogUtil.d(TAG, "recheckWaitingTasks: oap $oapInfo has empty entry, remove it.")
                        oapEnvFailedResult.add(oapInfo)
                    }
                }
                // Removal is deferred until after forEach, because removing from a LinkedHashMap
                // while iterating over it throws ConcurrentModificationException.
                oapEnvFailedResult.forEach { oapInfo->
                    waitingOapTaskMap.remove(oapInfo)
                }
                LogUtil.i(TAG,
                    "recheckWaitingTasks: after check ENV waitingOapTaskMap=${waitingOapTaskMap}" +
                            " oapEnvPickResult=${oapEnvPickResult.size} oapEnvFailedResult=${oapEnvFailedResult.size}"
                )

                if (waitingOapTaskMap.isNotEmpty()) {
                    LogUtil.i(TAG, "checkLocalMem: ")
                    val curMemInTheory = controller.getCurrentMemoryLoad()
                    // Example: a limit of 6.0 and a load of 3.55 leave 2.45 of headroom.
                    val availMemInTheory = controller.getTotalMemoryLimit() - curMemInTheory
                    LogUtil.i(TAG, "checkLocalMem: totalMemoryLimit=${controller.getTotalMemoryLimit()} curMemInTheory=$curMemInTheory")

                    // The pick is greedy and follows map insertion order. Example with headroom
                    // 2.45 and weights 3.0, 1.0, 1.2, 0.5: 3.0 is skipped, 1.0 and 1.2 are picked
                    // (sum 2.2), and 0.5 brings the sum to 2.7 and stops the loop. The comparison
                    // is strict, so a sum exactly equal to the headroom also stops it.
                    var accumulateLoadMem = 0.0F
                    val havePickedOapSet = mutableSetOf<OapInfo>()
                    for (oapInfo in oapEnvPickResult) {
                        val oapLoadMem = oapInfo.weight
                        if (oapLoadMem > availMemInTheory) {
                            LogUtil.i(TAG, "checkLocalMem: oapLoadMem=$oapLoadMem > availMemInTheory=$availMemInTheory" + ", ignore")
                            continue
                        }
                        accumulateLoadMem = accumulateLoadMem + oapLoadMem
                        if (accumulateLoadMem < availMemInTheory) {
                            havePickedOapSet.add(oapInfo)
                        } else {
                            break
                        }
                    }
                    LogUtil.i(TAG, "checkLocalMem: after check picked, havePickedOapSet=${havePickedOapSet}")

                    havePickedOapSet.forEach {oapInfo->
                        val tasks = waitingOapTaskMap.remove(oapInfo)
                        tasks?.forEach { task->
                            val pickedMsg = controller.schedulerHandler.obtainMessage(MSG_SCHEDULER_ADD_TASK, task)
                            controller.schedulerHandler.sendMessage(pickedMsg)
                        }
                    }

                    if (waitingOapTaskMap.isNotEmpty()) {// 等待过程中内存被吃满，隔一段时间再次尝试
                        controller.schedulerHandler.run {
                            // Clearing first leaves at most one pending recheck, 30 s out.
                            removeMessages(MSG_SCHEDULER_RECHECK)
                            sendEmptyMessageDelayed(MSG_SCHEDULER_RECHECK, TASK_RECHECK_DELAY)
                        }
                    }
                }
            }
            MSG_SCHEDULER_ADD_INPUT -> {
                // msg.obj must be a Task, because the hard cast throws on anything else.
                val task = msg.obj as Task
                val taskInfo = task.info
                val oapName = taskInfo.oapName
                // A task with no memory info weighs 0, so it schedules whenever the headroom is
                // not negative.
                val inputOapLoadMem : Float = taskInfo.unitConfig.runningInfo?.memory?.availLoadMem ?: 0f
                // The key is built fresh, so it matches an existing entry only if OapInfo equality
                // holds for these fields.
                val key = OapInfo(oapName, taskInfo.detectName).apply {
                    weight = inputOapLoadMem
                    runningConfig = taskInfo.unitConfig
                }
                val waitingTasks: MutableList<Task>? = controller.waitingOapTaskMap.get(key)

                if (waitingTasks != null) {
                    // A non-empty entry means this key is already waiting. The task is queued
                    // behind the others without a memory check and waits for a recheck.
                    if (waitingTasks.isNotEmpty()) {
                        LogUtil.i(TAG, "handleInputTask: oap $oapName has been pending, enqueue task.")
                        waitingTasks.add(task)
                        taskInfo.notifyFailure(ErrorCode.kErrorBusy.value(), "RensaLia busy, task has been stored and will trigger in a few minutes.")
                    } else {
                        LogUtil.d(TAG, "handleInputTask: oap $oapName has empty entry, remove and retry.")
                        // An empty entry is removed and the task is re-posted, so the next pass
                        // takes the memory-check branch.
                        controller.waitingOapTaskMap.remove(key)
                        val msg = controller.schedulerHandler.obtainMessage(MSG_SCHEDULER_ADD_INPUT, task)
                        controller.schedulerHandler.sendMessage(msg)
                    }
                } else {// 查询是否有足够的内存去调度该任务，否则等待
                    val curMemInTheory = controller.getCurrentMemoryLoad()
                    val availMemInTheory = controller.getTotalMemoryLimit() - curMemInTheory
                    LogUtil.i(TAG, "handleInputTask: totalMemoryLimit=${controller.getTotalMemoryLimit()}" +
                            " normalWorkerMemoryLimit=${controller.taskScheduleConfigProvider.taskScheduleConfig?.normalWorkerMemoryLimit}" +
                            " llmWorkerMemoryLimit=${controller.taskScheduleConfigProvider.taskScheduleConfig?.llmWorkerMemoryLimit}" +
                            " scheduleStrategySwitch=${controller.taskScheduleConfigProvider.taskScheduleConfig?.scheduleStrategySwitch}" +
                            " curMemInTheory=$curMemInTheory inputOapLoadMem=${inputOapLoadMem}")
                    // This is an inclusive test, unlike the strict one in RECHECK: headroom 2.45
                    // with input 2.45 is scheduled here.
                    if (availMemInTheory >= inputOapLoadMem) {
                        LogUtil.i(TAG, "handleInputTask: oap $oapName avail mem is enough, schedule task.")
                        val msg = controller.schedulerHandler.obtainMessage(MSG_SCHEDULER_ADD_TASK, task)
                        controller.schedulerHandler.sendMessage(msg)
                    } else {
                        LogUtil.i(TAG, "handleInputTask: oap $oapName avail mem is insufficient, enqueue task.")
                        taskInfo.notifyFailure(ErrorCode.kErrorBusy.value(), "RensaLia busy, task has been stored and will trigger in a few minutes.")
                        // Nothing here posts a recheck. The new entry waits for one from
                        // SchedulerController's state callback or for an already pending delayed
                        // recheck.
                        controller.waitingOapTaskMap[key] = mutableListOf<Task>(task)
                    }
                }
                LogUtil.i(TAG, "handleInputTask: updated waitingOapTaskMap=${controller.waitingOapTaskMap}")
            }
            MSG_SCHEDULER_ADD_TASK -> {
                // This is a safe cast, so a message without a Task is ignored.
                val task = msg.obj as? Task
                task?.let {
                    LogUtil.i(TAG, "[Event] {onTaskReady} {${task.getKey()}}")
                    // 将就绪任务投递给 RunningTaskController 的处理线程
                    val runningTaskController = controller.runningTaskController
                    LogUtil.i("RunningTaskController", "addReadyTask")
                    // The task is passed as obj with what set to 1, and RunningTaskController's
                    // handler processes it on that handler's looper.
                    val readyMsg = runningTaskController.runningTaskHandler.obtainMessage(1, it)
                    runningTaskController.runningTaskHandler.sendMessage(readyMsg)
                }
            }
        }
    }

    companion object {
        const val TAG = SchedulerController.TAG
        const val MSG_SCHEDULER_ADD_TASK = 3
        const val MSG_SCHEDULER_ADD_INPUT = 2
        const val MSG_SCHEDULER_RECHECK =  5
        /**
         * 30 seconds in milliseconds, used only for the RECHECK retry.
         */
        private const val TASK_RECHECK_DELAY : Long = 30 * 1000
    }
}
