/*
 * Bundles several small jobs into one Runnable so they can be queued on an executor. taskType
 * picks the job, and target and argument are cast to the types that job needs. The casts are
 * unchecked, so a mismatched pair throws ClassCastException when the task runs, not when it is
 * built.
 */
package com.heytap.mspsdk.executor

import android.content.Context
import android.widget.TextView
import com.oplus.rensalia.dcs.DcsDataManager
import com.oplus.rensalia.settings.widget.CustomProgressButton
import com.oplus.rensalia.third.dcs.data.CallerBindDurationTrack
import com.oplus.statistics.OplusTrack
import com.oplus.statistics.data.PeriodDataBean

class DelegatingRunnable(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val taskType: Int
) : Runnable {

    override fun run() {
        when (taskType) {
            TASK_RUNNABLE_RUN -> (argument as Runnable).run()
            TASK_CALLER_EXECUTOR_BIND_DURATION -> {
                val dcsDataManager = target as DcsDataManager
                val caller = argument as String
                // The session is removed before it is stopped. A second run for the same caller
                // therefore finds null and records nothing twice.
                val session: CallerBindDurationTrack? = dcsDataManager.callerSessions.remove(caller)
                if (session != null) {
                    session.stop()
                    dcsDataManager.sessionStore.record(session)
                }
            }
            TASK_CUSTOM_PROGRESS_BUTTON_ON_GLOBAL_LAYOUT -> {
                // 按 TextView 的宽度刷新按钮
                val view = argument as TextView
                // Width is read when the task runs, so it should be queued after layout has sized
                // the TextView.
                val width = view.width
                with(target as CustomProgressButton) {
                    `setTouchModeWidth`(width)
                    `setWidth`(view.width)
                    invalidate()
                }
            }
            // 其余类型：使用 Context 和 PeriodDataBean 上报统计数据
            else -> OplusTrack.C(
                    target as Context, argument as PeriodDataBean)
        }
    }

    /**
     * Any taskType other than 0, 1 or 2, for example 3, goes to the statistics branch.
     */
    companion object {
        // 移除调用方的绑定时长统计并停止记录。
        const val TASK_CALLER_EXECUTOR_BIND_DURATION: Int = 1

        // 按 TextView 宽度刷新 CustomProgressButton。
        const val TASK_CUSTOM_PROGRESS_BUTTON_ON_GLOBAL_LAYOUT: Int = 2

        // 执行传入的 Runnable。
        const val TASK_RUNNABLE_RUN: Int = 0
    }
}
