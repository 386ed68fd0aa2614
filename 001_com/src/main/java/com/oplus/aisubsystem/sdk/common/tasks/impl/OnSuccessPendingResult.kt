/*
 * Delivers a successful task's result to a listener on a chosen executor. onComplete posts only
 * when isSuccessful holds, and notifySuccess reads the result when the runnable actually executes.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.OnSuccessListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import java.util.concurrent.Executor

/**
 * 只能处理成功
 *
 */
class OnSuccessPendingResult<TResult>(private val executor: Executor,
        private val listener: OnSuccessListener<TResult>) : PendingResult<TResult> {
    override fun onComplete(task: Task<TResult>) {
        if (task.isSuccessful) {
            executor.execute {
                notifySuccess(task, this@OnSuccessPendingResult)
            }
        }
    }
    
    companion object {
        @JvmStatic fun <TResult> notifySuccess(task: Task<TResult>,
                pendingResult: OnSuccessPendingResult<TResult>) {
            val result = task.result
            // A successful task whose result is null never reaches the listener, for example after
            // setResult(null) on a nullable result type.
            if (result != null) {
                pendingResult.listener.onSuccess(result)
            }
        }
    }
}
