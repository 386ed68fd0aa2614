package com.oplus.aisubsystem.sdk.common.tasks;

import java.util.concurrent.Executor;

/**
 * An asynchronous result: its state (success, failure with code and message, exception, timeout,
 * cancel), the means to settle it, and listeners told once it is settled. Listeners added without
 * an executor run on the background executor of {@link TaskExecutors}.
 */
public interface ITask<TResult> {
    boolean isSuccessful();

    boolean isComplete();

    boolean isCanceled();

    boolean isTimeout();

    boolean isFailure();

    boolean isException();

    TResult getResult();

    Exception getException();

    int getErrorCode();

    String getErrorMessage();

    boolean cancelTask();

    boolean triggerTimeout();

    void setException(Exception exception);

    void setErrorInfo(int errorCode, String errorMessage);

    void setResult(TResult result);

    ITask<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener);

    ITask<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<TResult> listener);

    ITask<TResult> addOnFailureListener(OnFailureListener listener);

    ITask<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    ITask<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    ITask<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

    ITask<TResult> addOnCanceledListener(OnCanceledListener listener);

    ITask<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener);

    ITask<TResult> addOnTimeoutListener(OnTimeoutListener listener);

    ITask<TResult> addOnTimeoutListener(Executor executor, OnTimeoutListener listener);

    ITask<TResult> addOnExceptionListener(OnExceptionListener listener);

    ITask<TResult> addOnExceptionListener(Executor executor, OnExceptionListener listener);
}
