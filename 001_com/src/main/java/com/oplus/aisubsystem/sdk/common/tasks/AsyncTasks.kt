/*
 * Runs a Runnable on a chosen executor or coroutine scope and reports its outcome through a Task.
 * Callers receive the Task at once, and a TaskCompletionSource is completed later from the worker.
 * executeOn is the shared path for the executor variants: it schedules the work with
 * CompletableFuture.runAsync and maps the completion to setResult(Unit) or setException.
 * executeInCoroutine instead launches on a scope with an exception handler that forwards failures
 * to its own source.
 */
package com.oplus.aisubsystem.sdk.common.tasks

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * @className AsyncTasks
 **/
object AsyncTasks {
    /**
     * 使用立即执行器执行，不要添加耗时任务。
     *
     * @param runnable 要执行的任务。
     * @return 调用者获取到的task。
     */
    @JvmStatic
    fun executeImmediately(runnable: Runnable): Task<Unit?> {
        return executeOn(TaskExecutors.instance.immediateExecutor, runnable)
    }

    /**
     * 后台线程执行，请不要加入耗时任务。
     *
     * @param runnable 要执行的任务。
     * @return 调用者获取到的task。
     */
    @JvmStatic
    fun executeInBackground(runnable: Runnable): Task<Unit?> {
        return executeOn(TaskExecutors.instance.executor, runnable)
    }

    /**
     * 后台线程执行，不要加入耗时任务。
     *
     * @param executor 线程池。
     * @param runnable 要执行的任务。
     * @return 执行线程池的task。
     */
    @JvmStatic
    fun executeInBackground(executor: Executor, runnable: Runnable): Task<Unit?> {
        return executeOn(executor, runnable)
    }

    /**
     * 协程中执行，不要加入耗时任务。
     *
     * @param runnable 要执行的任务。
     * @return 执行协程的task。
     */
    @JvmStatic
    fun executeInCoroutine(runnable: Runnable): Task<Unit?> {
        // Uses the shared scope from TaskExecutors.instance; the two-argument overload shows how
        // the task completes.
        return executeInCoroutine(TaskExecutors.instance.coroutineScope, runnable)
    }

    /**
     * 协程中执行，不要加入耗时任务。
     *
     * @param coroutine 协程。
     * @param runnable  要执行的任务。
     * @return 执行协程的task。
     */
    @JvmStatic
    fun executeInCoroutine(coroutine: CoroutineScope, runnable: Runnable): Task<Unit?> {
        val source = TaskCompletionSource<Unit?>()
        coroutine.launch(object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                // Only Exception subtypes reach the task; an Error thrown by runnable leaves the
                // task without a result.
                if (exception is Exception) {
                    source.setException(exception)
                }
            }
        }) {
            // The result is set only after runnable returns normally; if it throws, the next line
            // is skipped and the exception goes to the handler above.
            runnable.run()
            source.setResult(Unit)
        }
        // Returned before the coroutine runs, so the caller must wait on or listen to the task to
        // learn the outcome.
        return source.task
    }

    /**
     * 主线程执行。
     *
     * @param runnable 要执行的任务。
     * @return 主线程的task。
     */
    @JvmStatic
    fun executeInMainThread(runnable: Runnable): Task<Unit?> {
        return executeOn(TaskExecutors.instance.mainThreadExecutor, runnable)
    }

    /**
     * 在特定线程中执行指定任务，并获取Task返回。
     *
     * @param executor 线程池。
     * @param runnable 要执行的任务。
     * @return 结果。
     */
    fun executeOn(executor: Executor, runnable: Runnable): Task<Unit?> {
        val source = TaskCompletionSource<Unit?>()
        // whenComplete gets ex == null on success and the failure otherwise. An Exception fails
        // the task and success sets Unit. Any other Throwable matches neither branch, so the task
        // stays pending.
        CompletableFuture.runAsync(runnable, executor).whenComplete { result, ex ->
            if (ex is Exception) source.setException(ex) else if (ex == null) source.setResult(Unit)
        }
        return source.task
    }

    private class ErrorCallback : (Void?, Throwable?) -> Unit {
        override fun invoke(result: Void?, ex: Throwable?) {
            if (ex is Exception) {
                throw NullPointerException()
            }
            if (ex is TimeoutException) {
                throw NullPointerException()
            }
        }
    }

    /**
     * 超过timeoutMillis后，调用阻塞后不执行任务。
     */
    private suspend fun executeWithTimeout(timeoutMillis: Long, runnable: Runnable) {
        withTimeout(timeoutMillis) { runnable.run() }
    }

    private class TimeoutExceptionHandler(
        key: CoroutineExceptionHandler.Key,
        val source: TaskCompletionSource<Unit>
    ) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (exception is Exception) {
                source.setException(exception)
            }
            // TimeoutCancellationException is itself an Exception, so on a timeout the check above
            // has already called setException before triggerTimeout runs.
            if (exception is TimeoutCancellationException) {
                source.triggerTimeout()
            }
        }
    }
}
