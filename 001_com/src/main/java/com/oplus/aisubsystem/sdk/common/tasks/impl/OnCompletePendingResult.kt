/*
 * Hands every completed task to a listener on a chosen executor, whatever the outcome was. The
 * whole task is passed along, so the listener itself has to inspect which outcome occurred.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.OnCompleteListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import java.util.concurrent.Executor

/**
 * 任务完成时在执行器上回调
 *
 */
class OnCompletePendingResult<TResult>(private val executor: Executor,
        private val listener: OnCompleteListener<TResult>) : PendingResult<TResult> {
    
    override fun onComplete(task: Task<TResult>) {
        if (task.isComplete) {
            // The listener reads the task's state when this runnable runs, not when it is queued.
            executor.execute {
                notifyCompleted(this@OnCompletePendingResult, task)
            }
        }
    }
    
    companion object {
        private fun <TResult> notifyCompleted(pendingResult: OnCompletePendingResult<TResult>,
                task: Task<TResult>) {
            pendingResult.listener.onComplete(task)
        }
    }
}
