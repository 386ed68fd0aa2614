/*
 * Base class for an asynchronous result holder that keeps no state of its own: every state query
 * answers false, and every getter, setter, cancel, timeout and listener method throws
 * UnsupportedOperationException until a subclass overrides it. A subclass that records an outcome
 * must override the setters, the matching flag queries and the getters together. Otherwise a
 * setter could succeed while the flags here still answer false, or a flag could report success
 * while the getter still throws.
 */
package com.oplus.aisubsystem.sdk.common.tasks

import java.util.concurrent.Executor

/** 异步任务 */
abstract class Task<TResult> : ITask<TResult> {
  /** 成功标志 */
  override fun isSuccessful() = false

  /** 是否完成 */
  override fun isComplete() = false

  /** 是否取消 */
  override fun isCanceled() = false

  /** 是否超时 */
  override fun isTimeout() = false

  /** 错误标志 */
  override fun isFailure() = false

  /** 是否存在异常 */
  override fun isException() = false

  /** 获取结果 */
  override fun getResult(): TResult? {
    // Declared as TResult?, so an override may return null even when TResult itself is a non-null
    // type.
    throw UnsupportedOperationException("getResult is not implemented")
  }

  /** 获取异常数据 */
  override fun getException(): Exception? {
    throw UnsupportedOperationException("getException is not implemented")
  }

  /** 获取错误码 */
  override fun getErrorCode(): Int {
    // Int cannot be null, so an override needs some value to return when no error was set; this
    // base has none and throws.
    throw UnsupportedOperationException("getErrorCode is not implemented")
  }

  /** 获取错误信息 */
  override fun getErrorMessage(): String? {
    throw UnsupportedOperationException("getErrorMessage is not implemented")
  }

  /** 取消任务 */
  override fun cancelTask(): Boolean {
    // The Boolean result lets an override report whether the cancel took effect; this base never
    // returns normally.
    throw UnsupportedOperationException("cancelTask is not implemented")
  }

  /** 触发超时 */
  override fun triggerTimeout(): Boolean {
    // Same contract as cancelTask: an override reports through the Boolean, and this base always
    // throws.
    throw UnsupportedOperationException("triggerTimeout is not implemented")
  }

  /**
   * The three setters are the three ways a task ends, matching what CompletableFutureTasks passes
   * to a TaskCompletionSource: a thrown Exception, an error code with message, or a non-null
   * result.
   */
  override fun setException(exception: Exception) {
    throw UnsupportedOperationException("setException is not implemented")
  }

  /**
   * errorMessage may be null; CompletableFutureTasks passes null from its coroutine paths and
   * "result is null" from its Executor paths, always with code -1.
   */
  override fun setErrorInfo(
    errorCode: Int,
    errorMessage: String?,
  ) {
    throw UnsupportedOperationException("setErrorInfo is not implemented")
  }

  /**
   * The parameter is TResult, not TResult?, so when TResult is a non-null type a caller cannot
   * store null through this method.
   */
  override fun setResult(result: TResult) {
    throw UnsupportedOperationException("setResult is not implemented")
  }

  /**
   * Each listener kind has a plain overload and an Executor overload, and neither delegates to the
   * other. A subclass must override both, or the one it skips still throws. They return
   * ITask<TResult>, so chained calls lose the non-null result type.
   */
  override fun addOnSuccessListener(listener: OnSuccessListener<TResult>): ITask<TResult> {
    throw UnsupportedOperationException("addOnSuccessListener is not implemented")
  }

  override fun addOnSuccessListener(
    executor: Executor,
    listener: OnSuccessListener<TResult>,
  ): ITask<TResult> {
    throw UnsupportedOperationException("addOnSuccessListener is not implemented")
  }

  override fun addOnFailureListener(listener: OnFailureListener): ITask<TResult> {
    throw UnsupportedOperationException("addOnFailureListener is not implemented")
  }

  override fun addOnFailureListener(
    executor: Executor,
    listener: OnFailureListener,
  ): ITask<TResult> {
    throw UnsupportedOperationException("addOnFailureListener is not implemented")
  }

  override fun addOnCompleteListener(listener: OnCompleteListener<TResult>): ITask<TResult> {
    throw UnsupportedOperationException("addOnCompleteListener is not implemented")
  }

  override fun addOnCompleteListener(
    executor: Executor,
    listener: OnCompleteListener<TResult>,
  ): ITask<TResult> {
    throw UnsupportedOperationException("addOnCompleteListener is not implemented")
  }

  override fun addOnCanceledListener(listener: OnCanceledListener): ITask<TResult> {
    throw UnsupportedOperationException("addOnCanceledListener is not implemented")
  }

  override fun addOnCanceledListener(
    executor: Executor,
    listener: OnCanceledListener,
  ): ITask<TResult> {
    throw UnsupportedOperationException("addOnCanceledListener is not implemented")
  }

  override fun addOnTimeoutListener(listener: OnTimeoutListener): ITask<TResult> {
    throw UnsupportedOperationException("addOnTimeoutListener is not implemented")
  }

  override fun addOnTimeoutListener(
    executor: Executor,
    listener: OnTimeoutListener,
  ): ITask<TResult> {
    throw UnsupportedOperationException("addOnTimeoutListener is not implemented")
  }

  override fun addOnExceptionListener(listener: OnExceptionListener): ITask<TResult> {
    throw UnsupportedOperationException("addOnExceptionListener is not implemented")
  }

  override fun addOnExceptionListener(
    executor: Executor,
    listener: OnExceptionListener,
  ): ITask<TResult> {
    throw UnsupportedOperationException("addOnExceptionListener is not implemented")
  }
}
