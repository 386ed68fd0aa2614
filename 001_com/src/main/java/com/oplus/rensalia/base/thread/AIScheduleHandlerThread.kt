/*
 * Shared "AI-schedule" HandlerThread, started lazily the first time handler, getLooper or
 * handlerThread is read.
 */
package com.oplus.rensalia.base.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

class AIScheduleHandlerThread {
    companion object {
        val handlerThread by lazy {
            HandlerThread("AI-schedule").apply {
                start()
            }
        }

        /**
         * Renaming the generated getter avoids a JVM signature clash with the explicit getLooper
         * function below.
         */
        @get:JvmName("readLooper")
        private val looper by lazy {
            handlerThread.looper
        }

        val handler by lazy {
            Handler(getLooper())
        }
        fun getLooper(): Looper {
            return looper
        }
    }
}
