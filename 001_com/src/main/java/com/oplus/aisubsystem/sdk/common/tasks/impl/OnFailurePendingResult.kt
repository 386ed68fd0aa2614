/*
 * Sends a failed task's error code and message to a listener on a chosen executor. It posts only
 * when isFailure holds, meaning the task is complete and has a code other than -1 or a non-null
 * message.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.OnFailureListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import java.util.concurrent.Executor

/**
 * 任务失败时在执行器上回调
 *
 */
class OnFailurePendingResult<TResult>(private val executor: Executor,
        private val listener: OnFailureListener) : PendingResult<TResult> {
    override fun onComplete(task: Task<TResult>) {
        if (task.isFailure) {
            executor.execute {
                notifyFailure(this@OnFailurePendingResult, task)
            }
        }
    }
    
    companion object {
        @JvmStatic fun <TResult> notifyFailure(pendingResult: OnFailurePendingResult<TResult>,
                task: Task<TResult>) {
            // The code passed here may still be -1 if only a message was set.
            pendingResult.listener.onFailure(task.errorCode, task.errorMessage)
        }
    }
}
