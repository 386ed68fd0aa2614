/*
 * Adapts a cancellation listener to the task's completion hook. When a completion is reported, it
 * checks the canceled flag, and only if that flag is set does it post the no-argument listener
 * call onto the supplied executor.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.OnCanceledListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import java.util.concurrent.Executor

/**
 * 任务取消时在执行器上回调
 *
 */
class OnCanceledPendingResult<TResult>(private val executor: Executor,
        private val listener: OnCanceledListener) : PendingResult<TResult> {
    
    override fun onComplete(task: Task<TResult>) {
        if (task.isCanceled) {
            executor.execute(Runnable { notifyCanceled(this) })
        }
    }
    
    companion object {
        private fun notifyCanceled(pendingResult: OnCanceledPendingResult<*>) {
            pendingResult.listener.onCanceled()
        }
    }
}
