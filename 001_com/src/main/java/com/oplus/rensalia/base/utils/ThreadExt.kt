package com.oplus.rensalia.base.utils

import android.content.Context
import android.os.Binder
import android.os.Looper
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Outside a Binder transaction the calling uid is this process's own.
 */
fun Context.getCallingPkg(): String? = this.packageManager.getNameForUid(Binder.getCallingUid())

/**
 * 是否在主线程
 */
fun isInMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

fun runOnMain(function: suspend () -> Unit) {
    // Launched in GlobalScope, so the job is not cancelled with any caller's lifecycle.
    GlobalScope.launch(Dispatchers.Main) {
        function()
    }
}

fun runOnIO(function: suspend () -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        function()
    }
}

/**
 * 在新建的单线程中运行协程
 */
fun runOnSingleThread(function: suspend () -> Unit) {
    // Each call gets a new thread, so separate calls have no ordering between them. The thread
    // ends once the coroutine completes.
    val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    GlobalScope.launch(dispatcher) {
        function()
    }.invokeOnCompletion { dispatcher.close() }
}
