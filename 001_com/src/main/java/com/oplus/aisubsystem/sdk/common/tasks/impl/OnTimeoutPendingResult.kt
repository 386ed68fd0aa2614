/*
 * Runs a no-argument timeout listener on a chosen executor once the task's timeout flag is seen
 * during completion dispatch. The flag is checked on the calling thread, while the listener runs
 * wherever the executor places it.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.OnTimeoutListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import java.util.concurrent.Executor

/**
 * 任务超时时在执行器上回调
 *
 */
class OnTimeoutPendingResult<TResult>(private val executor: Executor,
        private val listener: OnTimeoutListener) : PendingResult<TResult> {
    
    override fun onComplete(task: Task<TResult>) {
        if (task.isTimeout) {
            executor.execute {
                notifyTimeout(this@OnTimeoutPendingResult)
            }
        }
    }
    
    companion object {
        private fun notifyTimeout(pendingResult: OnTimeoutPendingResult<*>) {
            pendingResult.listener.onTimeout()
        }
    }
}
