/*
 * Process-wide coroutine scope on the default dispatcher, whose exception handler only logs the
 * message of an uncaught failure.
 */
package com.oplus.ai.ui.base.util

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AIScope : CoroutineScope {
    class AIScopeExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.e("AIScope", "catch AIScope exception: ${exception.message}")
        }
    }

    @JvmField
    val exceptionHandler = AIScopeExceptionHandler(CoroutineExceptionHandler)

    /**
     * A getter, so each launch gets a fresh SupervisorJob: launched coroutines share no parent job
     * and cannot be cancelled together through this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Default + exceptionHandler
}
