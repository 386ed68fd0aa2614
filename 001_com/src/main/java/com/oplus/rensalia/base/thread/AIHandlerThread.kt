/*
 * Lazily starts one HandlerThread named AI-default on first use and exposes its Looper and a
 * Handler that posts onto it.
 */
package com.oplus.rensalia.base.thread

import android.os.Handler
import android.os.HandlerThread

/**
 * 默认的 HandlerThread 及其 Looper、Handler
 */
object AIHandlerThread {

    private val handlerThread by lazy {
        HandlerThread("AI-default").also {
            it.start()
        }
    }
    val looper by lazy {
        handlerThread.looper
    }
    val handler by lazy {
        Handler(looper)
    }

}
