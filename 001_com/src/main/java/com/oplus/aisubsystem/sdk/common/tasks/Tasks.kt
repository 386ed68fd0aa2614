/*
 * Static entry points that start a Supplier at once, either in a CoroutineScope or on an Executor,
 * and return a Task that the caller observes for the outcome. Each overload without a target
 * argument takes it from the shared TaskExecutors.instance, so every caller of that overload
 * shares one scope or executor. The other overloads accept the caller's own target.
 */
package com.oplus.aisubsystem.sdk.common.tasks

import com.oplus.aisubsystem.sdk.common.tasks.impl.CompletableFutureTasks
import java.util.concurrent.Executor
import java.util.function.Supplier
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope

object Tasks {
  /** [JvmStatic] 将异步任务加入到“协程异步线程”立即执行 */
  @JvmStatic
  fun <TResult> executeInCoroutine(supplier: Supplier<TResult>): Task<TResult> =
    TaskExecutors.instance.coroutineScope.let { CompletableFutureTasks.execute(it, supplier) }

  /** [JvmStatic] 将异步任务加入到指定“协程异步线程”立即执行 */
  @JvmStatic
  fun <TResult> executeInCoroutine(
    coroutine: CoroutineScope,
    supplier: Supplier<TResult>,
  ): Task<TResult> {
    // The supplier runs directly inside the launched coroutine, so a blocking supplier holds a
    // thread of the scope's dispatcher until it returns.
    return CompletableFutureTasks.execute(coroutine, supplier)
  }

  /** [JvmStatic] 将异步任务加入到“线程池”立即执行 */
  @JvmStatic
  fun <TResult> executeInBackground(supplier: Supplier<TResult>): Task<TResult> =
    TaskExecutors.instance.executor.let { CompletableFutureTasks.execute(it, supplier) }

  /** [JvmStatic] 将异步任务加入到指定“线程池”立即执行 */
  @JvmStatic
  fun <TResult> executeInBackground(executor: Executor, supplier: Supplier<TResult>):
    Task<TResult> {
    return CompletableFutureTasks.execute(executor, supplier)
  }

  /** [JvmStatic] 将异步任务加入到“立即执行线程池”立即执行 */
  @JvmStatic
  fun <TResult> executeImmediately(supplier: Supplier<TResult>): Task<TResult> =
    TaskExecutors.instance.immediateExecutor.let {
      CompletableFutureTasks.execute(it, supplier)
    }

  /** [JvmStatic] 将异步任务加入到“主线程”立即执行 */
  @JvmStatic
  fun <TResult> executeInMainThread(supplier: Supplier<TResult>): Task<TResult> =
    TaskExecutors.instance.mainThreadExecutor.let { CompletableFutureTasks.execute(it, supplier) }
}
