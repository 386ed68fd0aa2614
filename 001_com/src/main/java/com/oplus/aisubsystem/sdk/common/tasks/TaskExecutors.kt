package com.oplus.aisubsystem.sdk.common.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The shared places tasks and their listeners run: a background pool, the calling thread, the
 * main thread and a coroutine scope on the IO dispatcher.
 */
class TaskExecutors private constructor() {

    companion object {
        private const val THREAD_NAME = "AiSubSystemTask-"

        @JvmStatic
        val instance: TaskExecutors by lazy { TaskExecutors() }
    }

    private val threadIndex = AtomicInteger()

    val executor: Executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, THREAD_NAME + threadIndex.incrementAndGet())
    }

    val immediateExecutor: Executor = Executor { it.run() }

    private val mainHandler = Handler(Looper.getMainLooper())

    val mainThreadExecutor: Executor = Executor { mainHandler.post(it) }

    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
