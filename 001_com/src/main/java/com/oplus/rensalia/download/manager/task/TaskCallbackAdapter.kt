/*
 * Adapts one target object to two callback roles. As a Retrofit Callback it resumes a suspended
 * coroutine with the call's result, and as a TransferListener it forwards group-level download
 * events to a SimpleDownloadTask. The target is cast on every call, so an instance works only in
 * the role that matches its target's type; a mismatch throws ClassCastException.
 */
package com.oplus.rensalia.download.manager.task

import app.callback.TransferListener
import app.unit2.AiModelList
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Invocation
import retrofit2.Response

// Serves both as a download task listener and as a Retrofit callback resuming a coroutine
internal class TaskCallbackAdapter(
    private val target: Any
) : TransferListener, Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        val failedResult = Result.failure<Any>(t)
        (target as CancellableContinuation<Any?>).resumeWith(failedResult)
    }

    /**
     * A 2xx response with a body succeeds; a 2xx with a null body fails with
     * KotlinNullPointerException naming the interface method; any other status fails with
     * HttpException.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val result: Result<Any> = if (response.isSuccessful) {
            val body = response.body()
            if (body != null) Result.success(body) else {
                // The !! throws NullPointerException when the request carries no Invocation tag,
                // and then the continuation is not resumed here.
                val invocation = call.request().tag(Invocation::class.java)!!
                val method = invocation.method()
                Result.failure(
                    KotlinNullPointerException(
                        "Response from ${method.declaringClass.name}.${method.name}" +
                            " was null but response body type was declared as non-null"
                    )
                )
            }
        } else {
            Result.failure(HttpException(response))
        }
        (target as CancellableContinuation<Any>).resumeWith(result)
    }

    override fun onPrepare() {
        val t = target as SimpleDownloadTask
        t.notifyPrepare(t.totalSize, t.downloadedSize)
    }

    override fun onStart() {
        val t = target as SimpleDownloadTask
        t.notifyStart(t.totalSize, t.downloadedSize)
    }

    override fun onProgress(totalSize: Long, downloadedSize: Long, speed: Long) {
        // This bare cast smart-casts the private val target for the lines below; the sizes are
        // stored first so that onPrepare, onStart and onFinish later report the latest values.
        target as SimpleDownloadTask
        target.totalSize = totalSize
        target.downloadedSize = downloadedSize
        target.notifyProgress(totalSize, downloadedSize, speed)
    }

    override fun onFail(resultCode: Int, errorInfo: String?) {
        val t = target as SimpleDownloadTask
        LogUtil.debug("SimpleDownloadTask", "onFail group ${t.groupName} $resultCode")
        // The error code is recorded through SwitchCompat only for groups listed in
        // AiModelList.modelNames, while the fail and status notifications run for every group.
        if (AiModelList.modelNames.contains(t.groupName)) {
            SwitchCompat.setLocalDownloadErrorCode(resultCode, t.groupName)
        }
        t.notifyFail(resultCode)
        t.notifyStatus(7)
    }

    override fun onCancel() {
        val t = target as SimpleDownloadTask
        LogUtil.i("SimpleDownloadTask", "onCancel group ${t.groupName}")
        t.notifyCancel()
        t.notifyStatus(8)
    }

    override fun onFinish() {
        val t = target as SimpleDownloadTask
        t.notifyPrepare(t.totalSize, t.downloadedSize)
    }

    override fun onSuccess() {
        target as SimpleDownloadTask
        LogUtil.i("SimpleDownloadTask", "onSuccess group ${target.groupName}")
    }
}
