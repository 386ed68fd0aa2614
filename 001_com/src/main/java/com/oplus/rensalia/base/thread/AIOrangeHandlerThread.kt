/*
 * Lazily starts one shared background HandlerThread; touching handler or looper first starts it,
 * then wraps its looper.
 */
package com.oplus.rensalia.base.thread

import android.os.Handler
import android.os.HandlerThread

internal object AIOrangeHandlerThread {
    val handlerThread by lazy {
        HandlerThread("AI-orange").apply {
            start()
        }
    }

    val looper by lazy {
        handlerThread.looper
    }

    val handler by lazy {
        Handler(looper)
    }
}
