package com.oplus.rensalia.update.acdp.utils

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * One shared client for the config downloads.
 */
object OkHttpClientFactory {
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    fun getDefaultClient(): OkHttpClient = client

    /**
     * Suspends until the call answers; a failed call throws its IOException. The caller bounds the
     * wait with its own timeout, and cancelling the coroutine cancels the call.
     */
    suspend fun awaitResponseWithTimeout(call: Call): Response? = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                cont.resume(response)
            }
        })
    }
}
