/*
 * Holds the shared executors behind the thread helpers: a main-thread handler, a scheduled pool
 * sized to processors plus one, and a lazily started background HandlerThread.
 */
package com.oplus.scanengine.common.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object ThreadUtil {

    var mHandler: Handler = Handler(Looper.getMainLooper())

    val mScheduledThread: ScheduledExecutorService =
        Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() + 1)

    val mAsyncHandlerThread: HandlerThread by lazy {
        HandlerThread("Translate_HandlerThread", Process.THREAD_PRIORITY_BACKGROUND).apply {
            start()
        }
    }

    /**
     * Creating this handler starts mAsyncHandlerThread first, because the handler needs that
     * thread's looper.
     */
    val mIOHandler: Handler by lazy { Handler(mAsyncHandlerThread.looper) }

}
