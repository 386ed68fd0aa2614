/*
 * Logs uncaught coroutine failures from AIScope coroutines under the AIScope tag.
 */
package com.oplus.rensalia.base.thread

import com.oplus.rensalia.base.utils.LogUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

//捕获向上抛给CoroutineScope未处理的异常, 用于协程入口处捕获异常
class ScopeExceptionHandler(key: CoroutineExceptionHandler.Key, private val scope: AIScope):
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Handling the failure here keeps it from reaching the thread's default uncaught-exception
     * handler for root launches.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtil.e("AIScope", "catch exception", exception)
    }
}
