/*
 * Reports a task's exception to a listener on a chosen executor. onComplete posts only when
 * isException holds. The public companion helper then reads the exception again and passes it on;
 * the kind-0 branch of TaskCallbackRunnable also calls this helper.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.OnExceptionListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import java.util.concurrent.Executor

/**
 * 任务异常时在执行器上回调
 *
 */
class OnExceptionPendingResult<TResult>(private val executor: Executor,
        private val listener: OnExceptionListener) : PendingResult<TResult> {
    override fun onComplete(task: Task<TResult>) {
        if (task.isException) {
            executor.execute {
                notifyException(task, this@OnExceptionPendingResult)
            }
        }
    }
    
    companion object {
        fun <TResult> notifyException(task: Task<TResult>,
                pendingResult: OnExceptionPendingResult<TResult>) {
            // The exception is read again at run time, and a null exception skips the listener.
            val exception = task.exception
            if (exception != null) {
                pendingResult.listener.onException(exception)
            }
        }
    }
}
