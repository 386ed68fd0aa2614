/*
 * Base class for a bound Android service that subclasses give a log tag and service type. Binding
 * hands out one lazily built ServiceProcessBinder, and onCreate registers the injected
 * ClientManager as a callback on its taskHub and publishes this instance as
 * ProcessForegroundHelper.currentService. Start commands read intent extras and either enter the
 * foreground through the helper or ask to leave it, tracked in the volatile foregroundState.
 * Timeout and destroy force the registered service out of the foreground, and destroy also
 * notifies the client manager and dispatches a FreezeEvent through the injected EventScheduler.
 */
package com.oplus.rensalia.schedule.runtime.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.schedule.client.AIClient
import com.oplus.aiunit.schedule.runtime.service.ProcessForegroundHelper
import com.oplus.aiunit.schedule.runtime.service.ServiceProcessBinder
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.FreezeEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseServiceProcess : Service(), KoinComponent {

    private val clientManagerLazy: ClientManager by inject()

    val clientManager: ClientManager
        get() = clientManagerLazy

    private val drateLinLazy: EventScheduler by inject()

    abstract val logTag: String

    abstract fun getServiceType(): Int

    /**
     * Built on first bind, so every later onBind returns the same binder instance.
     */
    private val serviceProcessBinder: ServiceProcessBinder by lazy {
        ServiceProcessBinder()
    }

    // 1 means the service is not running in the foreground
    @Volatile
    var foregroundState: Int = 1

    override fun onBind(intent: Intent?): IBinder {
        LogUtil.i(logTag, "onBind: intent = ${intent}")
        LogUtil.d("ClientManager", "onServiceBind " + AIClient.fromIntent(intent))
        return serviceProcessBinder
    }

    override fun onCreate() {
        super.onCreate()
        val manager = clientManager
        LogUtil.d("ClientManager", "onServiceCreate")
        manager.taskHub.registerCallback(manager)
        // Holds the instance that onCreate ran on last, and ensureStopForeground acts on it rather
        // than on this.
        ProcessForegroundHelper.currentService = this
        LogUtil.i(logTag, "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.i(logTag, "onDestroy")
        clientManager.onServiceDestroy()
        ensureStopForeground()
        // Sent only after the client manager is notified and the foreground state is cleared.
        drateLinLazy.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val foregroundInfo = getForegroundTriggerInfo(intent)
        if (foregroundInfo.first) {
            ProcessForegroundHelper.startForegroundService(this, foregroundInfo.second)
        } else {
            // A start intent without the update flag also lands here, with trigger type 0.
            handleRequestStopForeground(foregroundInfo.second)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        LogUtil.i(logTag, "onTimeout, trigger stop foreground, startId ${startId}")
        ensureStopForeground()
    }

    // Drops the foreground state of the service registered with ProcessForegroundHelper
    private fun ensureStopForeground() {
        val service = ProcessForegroundHelper.currentService
        // The check skips the stopForeground call when the registered service is already out of
        // the foreground.
        if (service != null && service.foregroundState != 1) {
            LogUtil.i(service.logTag, "ensureStopForeground, force stop foreground")
            service.stopForeground(STOP_FOREGROUND_REMOVE)
            service.foregroundState = 1
        }
    }

    /**
     * The update flag set with is_foreground false and type 2 yields (false, 2), while a null
     * intent or a missing flag yields (false, 0).
     */
    private fun getForegroundTriggerInfo(intent: Intent?): Pair<Boolean, Int> {
        return if (intent?.getBooleanExtra("key_trigger_foreground_update", false) == true) {
            val isForeground = intent.getBooleanExtra("key_is_foreground", false)
            val triggerType = intent.getIntExtra("key_foreground_trigger_type", 0)
            isForeground to triggerType
        } else {
            false to 0
        }
    }

    private fun handleRequestStopForeground(triggerType: Int) {
        if (foregroundState != 1) {
            // trigger types 1 and 2 only stop their matching foreground state, any other type always stops
            val shouldStop = when (triggerType) {
                // For example, with foregroundState 4 a type 1 request leaves the state unchanged,
                // while type 0 resets it to 1.
                1 -> foregroundState == 3
                2 -> foregroundState == 4
                else -> true
            }
            if (shouldStop) {
                LogUtil.i(logTag, "stop service foreground, triggerType: $triggerType")
                stopForeground(STOP_FOREGROUND_REMOVE)
                foregroundState = 1
            }
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        LogUtil.i(logTag, "onUnbind: intent = ${intent}")
        // The client manager sees the unbind before the base Service returns its default result.
        clientManager.onServiceUnbind(intent)
        return super.onUnbind(intent)
    }
}
