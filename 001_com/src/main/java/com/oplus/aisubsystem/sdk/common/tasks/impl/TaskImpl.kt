/*
 * Holds the outcome of one asynchronous operation and fans it out to listeners. Producers call
 * setResult, setException, setErrorInfo, cancelTask or triggerTimeout; each marks the task
 * complete under a reentrant lock and runs dispatchPendingResults. That method offers the task to
 * every queued PendingResult wrapper, and each wrapper checks its own predicate and, on a match,
 * posts its listener onto an executor. That executor is the default from TaskExecutors unless the
 * caller supplied another. Listeners added after completion are offered the task at once instead
 * of being queued.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import com.oplus.aisubsystem.sdk.common.tasks.ITask
import com.oplus.aisubsystem.sdk.common.tasks.OnCanceledListener
import com.oplus.aisubsystem.sdk.common.tasks.OnCompleteListener
import com.oplus.aisubsystem.sdk.common.tasks.OnExceptionListener
import com.oplus.aisubsystem.sdk.common.tasks.OnFailureListener
import com.oplus.aisubsystem.sdk.common.tasks.OnSuccessListener
import com.oplus.aisubsystem.sdk.common.tasks.OnTimeoutListener
import com.oplus.aisubsystem.sdk.common.tasks.PendingResult
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.TaskExecutors
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock

/**
 * errorCode starts at -1, which isFailure treats as no code. The fields are volatile, yet every
 * read goes through the lock, so isFailure sees a code and message written together by one
 * setErrorInfo call, never a mix from two calls.
 */
class TaskImpl<TResult> : Task<TResult>() {
    /**
     * 是否完成
     */
    @Volatile
    private var complete = false
    
    /**
     * 是否取消
     */
    @Volatile
    private var canceled = false
    
    /**
     * 是否超时
     */
    @Volatile
    private var timedOut = false
    
    /**
     * result
     */
    @Volatile
    private var result: TResult? = null
    
    /**
     * result exception
     */
    @Volatile
    private var exception: Exception? = null
    
    /**
     * error message
     */
    @Volatile
    private var errorMessage: String? = null
    
    /**
     * lock
     */
    private val lock = ReentrantLock()
    
    /**
     * error code
     */
    @Volatile
    private var errorCode = -1
    
    /**
     * 处理[Task]的任务结果
     */
    private val pendingResults = ArrayList<PendingResult<TResult>>()
    
    /**
     * Overloads without an executor use TaskExecutors.instance.executor, and every add method
     * returns this task so calls can be chained.
     */
    override fun addOnCanceledListener(listener: OnCanceledListener): ITask<TResult> {
        val backgroundExecutor = TaskExecutors.instance.executor
        return addPendingResult(OnCanceledPendingResult(backgroundExecutor, listener))
    }
    
    override fun addOnCanceledListener(executor: Executor,
            listener: OnCanceledListener): ITask<TResult> {
        return addPendingResult(OnCanceledPendingResult(executor, listener))
    }
    
    override fun addOnCompleteListener(listener: OnCompleteListener<TResult>): ITask<TResult> {
        val backgroundExecutor = TaskExecutors.instance.executor
        return addPendingResult(OnCompletePendingResult(backgroundExecutor, listener))
    }
    
    override fun addOnCompleteListener(executor: Executor,
            listener: OnCompleteListener<TResult>): ITask<TResult> {
        return addPendingResult(OnCompletePendingResult(executor, listener))
    }
    
    override fun addOnExceptionListener(listener: OnExceptionListener): ITask<TResult> {
        val backgroundExecutor = TaskExecutors.instance.executor
        return addPendingResult(OnExceptionPendingResult(backgroundExecutor, listener))
    }
    
    override fun addOnExceptionListener(executor: Executor,
            listener: OnExceptionListener): ITask<TResult> {
        return addPendingResult(OnExceptionPendingResult(executor, listener))
    }
    
    override fun addOnFailureListener(listener: OnFailureListener): ITask<TResult> {
        val backgroundExecutor = TaskExecutors.instance.executor
        return addPendingResult(OnFailurePendingResult(backgroundExecutor, listener))
    }
    
    override fun addOnFailureListener(executor: Executor,
            listener: OnFailureListener): ITask<TResult> {
        return addPendingResult(OnFailurePendingResult(executor, listener))
    }
    
    override fun addOnSuccessListener(listener: OnSuccessListener<TResult>): ITask<TResult> {
        val backgroundExecutor = TaskExecutors.instance.executor
        return addPendingResult(OnSuccessPendingResult(backgroundExecutor, listener))
    }
    
    override fun addOnSuccessListener(executor: Executor,
            listener: OnSuccessListener<TResult>): ITask<TResult> {
        return addPendingResult(OnSuccessPendingResult(executor, listener))
    }
    
    override fun addOnTimeoutListener(listener: OnTimeoutListener): ITask<TResult> {
        val backgroundExecutor = TaskExecutors.instance.executor
        return addPendingResult(OnTimeoutPendingResult(backgroundExecutor, listener))
    }
    
    override fun addOnTimeoutListener(executor: Executor,
            listener: OnTimeoutListener): ITask<TResult> {
        return addPendingResult(OnTimeoutPendingResult(executor, listener))
    }
    
    /**
     * Returns false only when the task was already canceled. A task that already succeeded or
     * failed can still be canceled; that sets complete and canceled and dispatches again, after
     * which isSuccessful reports false.
     */
    override fun cancelTask(): Boolean {
        var result = true
        lock.lock()
        try {
            if (canceled) {
                result = false
            } else {
                complete = true
                canceled = true
                dispatchPendingResults()
            }
        } finally {
            lock.unlock()
        }
        return result
    }
    
    /**
     * Getters take the lock even though the fields are volatile, so they wait for any setter in
     * progress to finish its writes and dispatch.
     */
    override fun getErrorCode(): Int {
        lock.lock()
        try {
            return errorCode
        } finally {
            lock.unlock()
        }
    }
    
    override fun getErrorMessage(): String? {
        lock.lock()
        try {
            return errorMessage
        } finally {
            lock.unlock()
        }
    }
    
    override fun getException(): Exception? {
        lock.lock()
        try {
            return exception
        } finally {
            lock.unlock()
        }
    }
    
    override fun getResult(): TResult? {
        lock.lock()
        try {
            return result
        } finally {
            lock.unlock()
        }
    }
    
    override fun isCanceled(): Boolean {
        lock.lock()
        try {
            return canceled
        } finally {
            lock.unlock()
        }
    }
    
    override fun isComplete(): Boolean {
        lock.lock()
        try {
            return complete
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * An exception counts only once the task is complete; setException sets both under one lock.
     */
    override fun isException(): Boolean {
        lock.lock()
        try {
            return complete && this.exception != null
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * Example: errorCode -1 with a null message is not a failure, while setErrorInfo(-1, "busy")
     * or setErrorInfo(3, null) is.
     */
    override fun isFailure(): Boolean {
        lock.lock()
        try {
            if (complete) {
                return errorCode != -1 || errorMessage != null
            }
            return false
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * isFailure and isException take the lock again from this thread, which the reentrant lock
     * permits. A canceled or timed-out task is never successful, even if setResult ran.
     */
    override fun isSuccessful(): Boolean {
        lock.lock()
        try {
            return complete && !isFailure && !isException && !canceled && !timedOut
        } finally {
            lock.unlock()
        }
    }
    
    override fun isTimeout(): Boolean {
        lock.lock()
        try {
            return timedOut
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * Setters do not check whether the task is already complete. A second call overwrites the
     * fields and dispatches again to whatever listeners remain queued.
     */
    override fun setErrorInfo(errorCode: Int, errorMessage: String?) {
        lock.lock()
        try {
            complete = true
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            dispatchPendingResults()
        } finally {
            lock.unlock()
        }
    }
    
    override fun setException(exception: Exception) {
        lock.lock()
        try {
            complete = true
            this.exception = exception
            dispatchPendingResults()
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * A null result still counts as success, but OnSuccessPendingResult then skips its listener.
     */
    override fun setResult(result: TResult) {
        lock.lock()
        try {
            complete = true
            this.result = result
            dispatchPendingResults()
        } finally {
            lock.unlock()
        }
    }
    
    /**
     * Like cancelTask, this returns false only on a repeat timeout, and the first call marks the
     * task complete even after another outcome.
     */
    override fun triggerTimeout(): Boolean {
        var result = true
        lock.lock()
        try {
            if (timedOut) {
                result = false
            } else {
                complete = true
                timedOut = true
                dispatchPendingResults()
            }
        } finally {
            lock.unlock()
        }
        return result
    }
    
    /**
     * Queues the wrapper under the lock, but if the task is already complete it calls onComplete
     * after releasing the lock instead. The wrapper's own predicate then decides at once whether
     * to post, and such a wrapper is never stored.
     */
    private fun addPendingResult(result: PendingResult<TResult>): TaskImpl<TResult> {
        var shouldControlDispatch = false
        lock.lock()
        try {
            if (!complete) {
                pendingResults.add(result)
            } else {
                shouldControlDispatch = true
            }
        } finally {
            lock.unlock()
        }
        if (shouldControlDispatch) {
            result.onComplete(this)
        }
        return this
    }
    
    /**
     * A listener whose outcome has been reached is removed after dispatch, so it fires once; the
     * others stay queued for a later setter (for example a timeout after an exception).
     */
    private fun dispatchPendingResults() {
        // Callers already hold the lock, and the reentrant lock lets this nested acquire succeed.
        // Wrappers are offered the task while the lock is held, so a listener posted to an
        // executor that runs tasks directly runs inside it.
        lock.lock()
        try {
            for (result: PendingResult<TResult> in pendingResults) {
                result.onComplete(this)
            }
            // OnCompletePendingResult and any other wrapper type fall to the else branch and are
            // removed after their first dispatch. Example: after setException, the success,
            // failure, timeout and canceled wrappers stay queued, while the exception and complete
            // wrappers are dropped.
            pendingResults.removeAll {
                when (it) {
                    is OnSuccessPendingResult<*> -> isSuccessful
                    is OnFailurePendingResult<*> -> isFailure
                    is OnExceptionPendingResult<*> -> isException
                    is OnTimeoutPendingResult<*> -> timedOut
                    is OnCanceledPendingResult<*> -> canceled
                    else -> true
                }
            }
        } finally {
            lock.unlock()
        }
    }
}
