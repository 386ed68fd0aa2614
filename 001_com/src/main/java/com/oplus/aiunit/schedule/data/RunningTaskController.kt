/*
 * Moves tasks through a message pipeline on the given looper. An added task is re-posted as a
 * try-run. A coroutine on SCHEDULE then resolves a runtime, using the task's own or a matched one.
 * On success it posts an execute message; otherwise it notifies failure and reports the error.
 * Execute records the task in runningTasks and remove drops it, so the handler changes this
 * unsynchronized ArrayList only on the looper's thread.
 */
package com.oplus.aiunit.schedule.data

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.oplus.rensalia.base.thread.ScheduleThreadScope.Companion.SCHEDULE
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.UnitScheduleManager
import com.oplus.aiunit.schedule.data.data.Task
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RunningTaskController(val workLooper: Looper) : KoinComponent {

    companion object {
        private const val TAG = "RunningTaskController"

        /**
         * ADD leads to TRY_RUN_READY. Both try-run codes lead to EXEC_TASK when a runtime is
         * found, and REMOVE takes a task out of runningTasks.
         */
        const val MSG_ADD_TASK = 1
        const val MSG_TRY_RUN_READY = 2
        const val MSG_TRY_RUN_NON_VIP = 3
        const val MSG_EXEC_TASK = 4
        const val MSG_REMOVE_TASK = 5
    }

    /**
     * Holds tasks that have passed MSG_EXEC_TASK and not yet been removed.
     */
    val runningTasks = arrayListOf<Task>()

    val runtimeManager: AIRuntimeManager by inject()

    /**
     * Created on first use and bound to workLooper, so every message below is handled on that
     * looper's thread.
     */
    val runningTaskHandler by lazy {
        RunningTaskHandler(workLooper)
    }

    inner class RunningTaskHandler(backgroundLooper: Looper) : Handler(backgroundLooper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_ADD_TASK -> {
                    // A message whose obj is not a Task is dropped without logging.
                    val task = msg.obj as? Task
                    task?.also {
                        LogUtil.i(TAG, "addTask")
                        LogUtil.i(TAG, "MSG_TRY_RUN_READY")
                        // The task is not run here; it goes to the back of the queue as a try-run
                        // message.
                        val mes = runningTaskHandler.obtainMessage(MSG_TRY_RUN_READY, task)
                        runningTaskHandler.sendMessage(mes)
                        logEvent(task, "Add Task to Run.")
                        // Try get runtime, run task
                    }
                }
                MSG_TRY_RUN_READY -> {
                    val task = msg.obj as? Task
                    task?.also {
                        LogUtil.i(TAG, "tryRunReadyTask step: 1")
                        // Runtime lookup runs in a coroutine off the looper. Success comes back as
                        // a message, so execution and list changes return to the looper thread.
                        SCHEDULE.launch {
                            logVerbose("try get execute delegate.")
                            // A runtime already set on the task wins; otherwise the first
                            // component of matchRuntime's result is used. The value is only tested
                            // for null and is not stored on the task here.
                            val runtime = it.info.runtime ?: runtimeManager.matchRuntime(it.info).first
                            // 2. check if runtime exist
                            if (runtime != null) {
                                logVerbose("get runtime ")
                                // 3. send task to run
                                val mes = runningTaskHandler.obtainMessage(MSG_EXEC_TASK, task)
                                runningTaskHandler.sendMessage(mes)
                            } else {
                                logVerbose("get runtime FAILED")
                                // On failure the task gets code 2 and kErrorGetRuntime is
                                // reported; the task never reaches runningTasks.
                                task.info.notifyFailure(
                                    2, "Can not get runtime"
                                )
                                UnitScheduleManager.report(
                                    task.info, ErrorCode.kErrorGetRuntime.value()
                                )
                            }
                        }
                    }
                }
                MSG_TRY_RUN_NON_VIP -> {
                    val task = msg.obj as? Task
                    task?.also {
                        LogUtil.i(TAG, "tryRunVip step: 1")
                        SCHEDULE.launch {
                            val runtime = it.info.runtime ?: runtimeManager.matchRuntime(it.info).first
                            // 2. check if runtime exist
                            if (runtime != null) {
                                // 3. send task to run
                                val mes = runningTaskHandler.obtainMessage(MSG_EXEC_TASK, task)
                                // Unlike the ready path, the execute message goes to the front of
                                // the queue, ahead of any pending adds or try-runs.
                                runningTaskHandler.sendMessageAtFrontOfQueue(mes)

                            } else {
                                task.info.notifyFailure(
                                    2, "Can not get runtime"
                                )
                                UnitScheduleManager.report(
                                    task.info, ErrorCode.kErrorGetRuntime.value()
                                )
                            }
                        }
                    }
                }
                MSG_EXEC_TASK -> {
                    val task = msg.obj as? Task
                    task?.also {
                        // The task is listed and success is reported before execute runs.
                        runningTasks.add(task)
                        UnitScheduleManager.report(
                            task.info, ErrorCode.kErrorNone.value()
                        )
                        task.execute()
                        logEvent(task, "execute task")
                    }
                }
                MSG_REMOVE_TASK -> {
                    val task = msg.obj as? Task
                    // remove task
                    task?.also {
                        // Removal matches by equality and does nothing if the task is not in the
                        // list.
                        runningTasks.remove(task)
                        LogUtil.i(TAG, "removeRunningTask: $task runningTasks.size=${runningTasks.size}")
                    }
                }
                else -> {}
            }
        }
    }

    fun logVerbose(msg: String) {
        LogUtil.i(TAG, "[Verbose] {$msg}")
    }

    fun logEvent(task: Task, event: String) {
        LogUtil.i(TAG, "[Event] {$event} {${task.getKey()}}")
    }
}
