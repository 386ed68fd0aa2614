/*
 * Runs a callback after a coroutine delay, logging any error thrown by the delay or the callback
 * instead of rethrowing it.
 */
package com.oplus.rensalia.base.utils

import kotlinx.coroutines.delay

class DelayedJob(
    private val delayTime: Long,
    private val myJob: () -> Unit,
    private val name: String
) {
    suspend fun run() {
        try {
            delay(delayTime)
            myJob()
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable("DelayCoroutineUtil", "job name: $name, ", e)
        }
    }
}
