/*
 * Decides which resource limiters must watch the device for the oaps reported by the
 * TaskStateStore, and drives a two-second heartbeat that asks those limiters for fresh events.
 * init passes each reported oap and its online flag to handleOap. handleOap adds the oap to every
 * limiter its running info enables, or removes it again. A limiter joins activeLimiterSet when it
 * first takes an oap and leaves once its relatedOapSet is empty; joining registers it as a
 * subscriber and may start the heartbeat, leaving unregisters it and may stop the heartbeat.
 * HeartbeatHandler runs on the given looper and shares activeLimiterSet with handleOap, so both
 * touch it only while synchronized on that set.
 */
package com.oplus.rensalia.schedule.runtime.awareness

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapInfo
import com.oplus.rensalia.schedule.runtime.awareness.limiter.BatteryLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.ChargingLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.ConfigLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.CpuLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.GameLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.MemoryLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.OverloadAppLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.PowerLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.ScreenLimiter
import com.oplus.rensalia.schedule.runtime.awareness.limiter.TemperatureLimiter
import com.oplus.rensalia.dratelin.EventScheduler
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class AwarenessManager(private val looper: Looper) : KoinComponent {
    companion object {
        private const val TAG = "AwarenessManager"
        /**
         * 2 * 1000L gives 2000 ms between heartbeat runs.
         */
        private const val PERIOD_CHECK_INTERVAL_MILLISECOND = 2 * 1000L
        private const val MSG_HEARTBEAT = 0
    }

    /**
     * Limiters that currently hold oaps; the set is also the lock object for both handleOap and
     * HeartbeatHandler.
     */
    private val activeLimiterSet = mutableSetOf<ConfigLimiter>()
    private val application = BaseApplication.getApplication()
    private val scheduler: TaskStateStore by inject()
    /**
     * Every oap is offered to all of these, but only limiters whose isLimitEnabled accepts the
     * oap's running info take it.
     */
    private val limiters = setOf(
        TemperatureLimiter(),
        BatteryLimiter(),
        ChargingLimiter(),
        CpuLimiter(),
        MemoryLimiter(),
        ScreenLimiter(),
        GameLimiter(),
        OverloadAppLimiter(),
        PowerLimiter()
    )
    /**
     * Created on first use and bound to the constructor's looper, so heartbeat messages are
     * handled on that looper's thread.
     */
    private val workHandler: Handler by lazy { HeartbeatHandler(this, looper) }

    fun init() {
        // An oap without running info is logged and skipped; otherwise its online flag decides
        // between adding and removing.
        scheduler.forEachTask { oapInfo, isOnline ->
            oapInfo.runtimeListener?.unitConfig?.runningInfo?.let {
                handleOap(oapInfo, isOnline, it)
            } ?: LogUtil.warn(TAG, "onOapStateChanged: invalid runningInfo")
        }
    }

    private fun handleOap(oapItem: OapInfo, needAdd: Boolean, runningInfo: RunningInfo) {
        val oapName: String = oapItem.oapName

        LogUtil.info(TAG, "handleOap: oapName=$oapName state=$needAdd")

        synchronized(activeLimiterSet) {
            if (needAdd) {
                for (limiter in limiters) {
                    // A limiter ignores oaps whose running info does not enable it.
                    if (!limiter.isLimitEnabled(runningInfo)) {
                        continue
                    }

                    // addOap returning false means the limiter already tracked this oap, so
                    // nothing else changes.
                    if (!limiter.addOap(oapItem)) {
                        LogUtil.warn(
                            TAG,
                            "handleOap: Add: ${limiter.getLimiterName()} already has $oapName."
                        )
                        continue
                    }

                    // add returns false when the limiter is already active from an earlier oap, so
                    // registration and the heartbeat start happen once per activation.
                    if (activeLimiterSet.add(limiter)) {
                        LogUtil.info(TAG, "handleOap: Add limiter ${limiter.getLimiterName()}")
                        limiter.active = true
                        limiter.dratelinManager.value.registerSubscriber(limiter)
                        // hasMessages keeps a second heartbeat from being queued while one is
                        // pending, and a disabled limiter never starts one.
                        if (!workHandler.hasMessages(MSG_HEARTBEAT) && limiter.isEnabled()) {
                            LogUtil.info(
                                TAG,
                                "handleOap: start period check, activeLimiterSet=$activeLimiterSet"
                            )
                            workHandler.sendEmptyMessageDelayed(
                                MSG_HEARTBEAT, PERIOD_CHECK_INTERVAL_MILLISECOND
                            )
                        }
                    } else {
                        LogUtil.info(
                            TAG,
                            "handleOap: Add:${limiter.getLimiterName()} is already added to activeLimiterSet."
                        )
                    }
                }
            } else {
                // Emptied limiters are collected first and removed afterwards, because removing
                // from activeLimiterSet while this loop iterates it would throw
                // ConcurrentModificationException.
                val limitersToRemove = mutableSetOf<ConfigLimiter>()
                for (limiter in activeLimiterSet) {
                    // Uses the same isLimitEnabled filter as the add path, so only limiters that
                    // could have received this oap are asked to drop it.
                    if (!limiter.isLimitEnabled(runningInfo)) {
                        continue
                    }

                    if (!limiter.removeOap(oapItem)) {
                        LogUtil.warn(
                            TAG,
                            "handleOap: Remove:${limiter.getLimiterName()} not have $oapName."
                        )
                        continue
                    }

                    // Example: a limiter holding oaps A and B stays active when A goes offline and
                    // is queued for removal only once B goes too.
                    if (limiter.relatedOapSet.isEmpty()) {
                        LogUtil.info(
                            TAG,
                            "handleOap: Remove: ${limiter.getLimiterName()} is empty, need to be removed."
                        )
                        limitersToRemove += limiter
                    }
                }

                for (limiter in limitersToRemove) {
                    if (activeLimiterSet.remove(limiter)) {
                        LogUtil.info(TAG, "handleOap: Remove limiter ${limiter.getLimiterName()}")
                        limiter.active = false
                        // Mirrors the registerSubscriber call made when the limiter became active.
                        limiter.dratelinManager.value.unregisterSubscriber(limiter)
                        // Stop the periodic check once no remaining active limiter needs it.
                        if (workHandler.hasMessages(MSG_HEARTBEAT) && activeLimiterSet.all {
                                !it.isEnabled()
                            }) {
                            LogUtil.info(
                                TAG,
                                "handleOap: stop period check, activeLimiterSet=$activeLimiterSet"
                            )
                            workHandler.removeMessages(MSG_HEARTBEAT)
                        }
                    } else {
                        LogUtil.warn(
                            TAG,
                            "handleOap: Remove: activeLimiterSet not have ${limiter.getLimiterName()}."
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles each heartbeat on the manager's looper by querying the enabled active limiters and
     * then re-arming itself.
     */
    private class HeartbeatHandler(
        private val manager: AwarenessManager, looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_HEARTBEAT -> {
                    LogUtil.info(TAG, "handleMessage: MSG_HEARTBEAT")
                    synchronized(manager.activeLimiterSet) {
                        for (limiter in manager.activeLimiterSet) {
                            // A limiter is queried only when it is enabled and its own
                            // isTimeToQuery allows, so a heartbeat may skip it.
                            if (limiter.isEnabled() && limiter.isTimeToQuery()) {
                                val aiEvent = limiter.createInitialEvent(manager.application)
                                // A null event is logged and skipped, and the other limiters are
                                // still queried.
                                if (aiEvent != null) {
                                    manager.get<EventScheduler>().dispatchEvent(aiEvent)
                                } else {
                                    LogUtil.warn(TAG, "handleMessage: query null event.")
                                }
                            }
                        }
                        // Clears any other heartbeat queued in the meantime, such as one sent by
                        // handleOap, so at most one is pending after the reschedule.
                        removeMessages(MSG_HEARTBEAT)
                        // The heartbeat stops by itself once no active limiter is enabled;
                        // handleOap starts it again when a newly active, enabled limiter arrives.
                        if (manager.activeLimiterSet.any { it.isEnabled() }) {
                            sendEmptyMessageDelayed(MSG_HEARTBEAT, PERIOD_CHECK_INTERVAL_MILLISECOND)
                        }
                    }
                }
            }
        }
    }
}
