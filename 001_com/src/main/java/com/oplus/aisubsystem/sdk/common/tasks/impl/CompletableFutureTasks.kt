/*
 * Bridges a Supplier to a Task. Each function creates a TaskCompletionSource and starts the
 * supplier, either through CompletableFuture on an Executor or in a coroutine launched in a
 * CoroutineScope. It returns tcs.task before the work finishes. When the work ends, a completion
 * callback maps the outcome onto the source: an Exception goes to setException, a non-null value
 * to setResult, and null to setErrorInfo with code -1. The timed variants also call triggerTimeout
 * when their limit expires.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import android.annotation.SuppressLint
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.TaskCompletionSource
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Supplier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

internal object CompletableFutureTasks {
  /** [Executor] 执行异步任务 */
  fun <TResult> execute(executor: Executor, supplier: Supplier<TResult>): Task<TResult> {
    val tcs = TaskCompletionSource<TResult>()

    // whenComplete runs on success and failure alike. A failed supplier sets only the exception,
    // wrapped in CompletionException by supplyAsync. A supplier that returns null is reported as
    // error -1, not as success.
    CompletableFuture.supplyAsync(supplier, executor).whenComplete { result, throwable ->
      if (throwable is Exception) {
        tcs.setException(throwable)
      } else if (result != null) {
        tcs.setResult(result)
      } else {
        tcs.setErrorInfo(-1, "result is null")
      }
    }

    return tcs.task
  }

  /** [Executor] 限时执行异步任务 */
  @SuppressLint("NewApi")
  fun <TResult> execute(
    executor: Executor,
    supplier: Supplier<TResult>,
    timeout: Long,
    unit: TimeUnit,
  ): Task<TResult> {
    val tcs = TaskCompletionSource<TResult>()

    // orTimeout completes this same future with TimeoutException once the limit has passed, for
    // example timeout 500 with MILLISECONDS. A supplier finishing later cannot replace that
    // outcome, since a CompletableFuture completes only once.
    CompletableFuture.supplyAsync(supplier, executor).orTimeout(timeout, unit).whenComplete { result, throwable ->
      if (throwable is Exception) {
        tcs.setException(throwable)
      } else if (result != null) {
        tcs.setResult(result)
      } else {
        tcs.setErrorInfo(-1, "result is null")
      }

      // The timeout arrives unwrapped, so it first goes to setException and then also triggers the
      // timeout state. A failure thrown by the supplier arrives wrapped in CompletionException and
      // never takes this branch.
      if (throwable is TimeoutException) {
        tcs.triggerTimeout()
      }
    }

    return tcs.task
  }

  /** [CoroutineScope] 执行异步任务 */
  fun <TResult> execute(coroutine: CoroutineScope, supplier: Supplier<TResult>): Task<TResult> {
    val tcs = TaskCompletionSource<TResult>()

    coroutine.launch(
      object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        // Only Exception subclasses are recorded; any other Throwable reaching this handler is not
        // passed to tcs at all.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
          (exception as? Exception)?.let { tcs.setException(it) }
        }
      }
    ) { supplier.get()?.let(tcs::setResult) ?: tcs.setErrorInfo(-1, null) }

    return tcs.task
  }

  /** [CoroutineScope] 限时执行异步任务 */
  fun <TResult> execute(
    coroutine: CoroutineScope,
    supplier: Supplier<TResult>,
    timeMillis: Long,
  ): Task<TResult> {
    val tcs = TaskCompletionSource<TResult>()

    coroutine.launch(
      object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
          (exception as? Exception)?.let { tcs.setException(it) }
          if (exception is TimeoutCancellationException) {
            tcs.triggerTimeout()
          }
        }
      }
    ) {
      // runInterruptible interrupts the supplier's thread when the time limit expires.
      try {
        // withTimeout throws TimeoutCancellationException out of its block when timeMillis
        // elapses. Catching it here lets the coroutine complete normally, so this catch reports
        // the timeout rather than the handler above.
        withTimeout(timeMillis) { runInterruptible { supplier.get() } }?.let(tcs::setResult) ?: tcs.setErrorInfo(-1, null)
      } catch (e: TimeoutCancellationException) {
        tcs.setException(e)
        tcs.triggerTimeout()
      }
    }

    return tcs.task
  }
}
