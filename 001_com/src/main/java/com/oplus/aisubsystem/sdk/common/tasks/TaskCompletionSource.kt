package com.oplus.aisubsystem.sdk.common.tasks

import com.oplus.aisubsystem.sdk.common.tasks.impl.TaskImpl

/**
 * The producer side of a task: it settles the task that it hands out to callers.
 */
class TaskCompletionSource<TResult> {
    val task: Task<TResult> = TaskImpl()

    fun setResult(result: TResult) {
        task.setResult(result)
    }

    fun setErrorInfo(errorCode: Int, errorMessage: String?) {
        task.setErrorInfo(errorCode, errorMessage)
    }

    fun setException(exception: Exception) {
        task.setException(exception)
    }

    fun triggerTimeout(): Boolean {
        return task.triggerTimeout()
    }
}
