/*
 * Tracks the system setting deep_sleep_enter_ts and reacts to it. onRegister starts a
 * HandlerThread, registers a SleepStateObserver on that setting's URI, then reads the current
 * value. Every observed change stores the value in the shared deepSleepEnterTs, publishes a
 * SleepStateEvent and runs scheduleStartUpCleanse. That method cancels three scheduler jobs when
 * the value is non-zero.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.AbsPublisher
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.SleepStateEvent
import org.koin.core.component.inject

class SleepStatePublisher(val context: Context) : AbsPublisher() {
    companion object {
        /**
         * Volatile because the observer's handler thread writes it. 0 is both the default when the
         * setting is absent and the value that skips the job cancelling.
         */
        @Volatile
        var deepSleepEnterTs = 0L
    }

    private val scheduler: EventScheduler by inject()
    private lateinit var contentObserver: SleepStateObserver

    class SleepStateObserver(handler: Handler, val publisher: SleepStatePublisher) : ContentObserver(handler) {
        /**
         * Any failure while reading the setting, publishing or cancelling is logged and swallowed,
         * so the observer stays registered.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            try {
                deepSleepEnterTs = Settings.System.getLong(publisher.context.contentResolver,
                        "deep_sleep_enter_ts", 0L)
                publisher.publishEvent(SleepStateEvent(deepSleepEnterTs))
                LogUtil.info("SleepStatePublisher", "SleepStatePublisher, sleepState change: $deepSleepEnterTs")
                publisher.scheduleStartUpCleanse()
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable("SleepStatePublisher", "SleepStatePublisher ContentObserver onChange err, ", e)
            }
        }
    }

    private var handlerThread: HandlerThread? = null

    override fun onRegister() {
        super.onRegister()
        // A live thread means an earlier registration already set up the observer, so a second
        // onRegister creates no duplicate thread or observer.
        if (handlerThread != null && handlerThread!!.isAlive) {
            return
        }
        handlerThread = HandlerThread("SleepStatePublisher")
        handlerThread!!.start()
        val looper = handlerThread!!.looper
        // If the looper is null, no observer is registered, yet the initial read below still runs.
        if (looper != null) {
            val handler = Handler(looper)
            contentObserver = SleepStateObserver(handler, this)
            context.contentResolver.registerContentObserver(
                    Settings.System.getUriFor("deep_sleep_enter_ts"),
                    false,
                    contentObserver
            )
        }
        // The initial read only stores, logs and schedules; unlike onChange, it publishes no
        // SleepStateEvent.
        try {
            deepSleepEnterTs = Settings.System.getLong(context.contentResolver,
                    "deep_sleep_enter_ts", 0L)
            LogUtil.info("SleepStatePublisher", "SleepStatePublisher, sleepState: $deepSleepEnterTs")
            scheduleStartUpCleanse()
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable("SleepStatePublisher", "SleepStatePublisher get sleep state err, ", e)
        }
    }

    private fun scheduleStartUpCleanse() {
        // 存在深度睡眠进入时间时取消相关任务
        if (deepSleepEnterTs != 0L) {
            LogUtil.debug("SleepStatePublisher", "scheduleStartUpCleanse")
            // Runs on registration and after each change, so the same job ids may be cancelled
            // again each time while the value stays non-zero.
            scheduler.cancelJob(2000)
            scheduler.cancelJob(2001)
            scheduler.cancelJob(2003)
        }
    }
}
