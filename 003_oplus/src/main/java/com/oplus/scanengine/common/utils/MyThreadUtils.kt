package com.oplus.scanengine.common.utils

import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * Returns true only on the main thread. It never throws.
 */
fun assertUIThread() = Looper.myLooper() == Looper.getMainLooper()

/**
 * The first call creates and starts the background HandlerThread.
 */
fun getWorkLoop(): Looper = ThreadUtil.mAsyncHandlerThread.looper

fun io(delayMillis: Long = 0, runnable: () -> Unit) {
    // A delay of zero or less runs as soon as a pool thread is free.
    if (delayMillis > 0) {
        ThreadUtil.mScheduledThread.schedule(
            Runnable(runnable),
            delayMillis,
            TimeUnit.MILLISECONDS
        )
    } else {
        ThreadUtil.mScheduledThread.execute(Runnable(runnable))
    }
}

// Runs on a worker when called from the main thread, otherwise runs in place.
fun runNotUi(delayMillis: Long = 0, runnable: () -> Unit) {
    if (assertUIThread()) {
        io(delayMillis, runnable)
    } else {
        runnable.invoke()
    }
}

fun ui(delayMillis: Long = 0, runnable: () -> Unit) {
    // Always posts, even when already on the main thread, so it never runs in place.
    if (delayMillis > 0) {
        ThreadUtil.mHandler.postDelayed(Runnable(runnable), delayMillis)
    } else {
        ThreadUtil.mHandler.post(Runnable(runnable))
    }
}

// Always hands the action to a worker.
fun runOnIo(action: () -> Unit) {
    io(runnable = action)
}

// Runs in place when already off the main thread, otherwise on a worker.
fun runOnIoNow(action: () -> Unit) {
    runNotUi(runnable = action)
}

// Always posts the action to the main thread.
fun runOnUi(action: () -> Unit) {
    ui(runnable = action)
}

// Runs in place when already on the main thread, otherwise posts it there.
fun runOnUiNow(action: () -> Unit) {
    if (assertUIThread()) {
        action.invoke()
    } else {
        ui(runnable = action)
    }
}
