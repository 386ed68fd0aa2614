/*
 * Base for limiters that watch one kind of system event and suspend running units whose
 * configuration forbids the current state. A subclass lists the EventIds it observes, receives
 * them in onEvents and calls applyEventToOaps, which runs its evaluatePolicy on every unit in
 * relatedOapSet and hands any positive policy to SuspendController. addOap and removeOap maintain
 * that set. lastQueryTime, stamped by some subclasses on each event, and getQueryInterval drive
 * isTimeToQuery.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import android.app.Application
import android.os.SystemClock
import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.schedule.data.OapInfo
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import schedule.suspend.SuspendController
import kotlin.Lazy

/**
 * Configuration-related limit
 */
abstract class ConfigLimiter : EventSubscriber, KoinComponent {

    /**
     * Only read here by toString; set elsewhere.
     */
    var active = false
    val relatedOapSet = mutableSetOf<OapInfo>()
    /**
     * Stays 0 until a subclass stamps it, so the first isTimeToQuery measures from boot time.
     */
    protected var lastQueryTime = 0L

    val dratelinManager: Lazy<EventScheduler> = inject()

    abstract fun getLimiterName(): String

    /**
     * Defaults to false; among these limiters only TemperatureLimiter returns true.
     */
    internal open fun isEnabled(): Boolean {
        return false
    }

    /**
     * With the default of 0, isTimeToQuery is true as soon as any time has passed since
     * lastQueryTime.
     */
    open fun getQueryInterval(): Long = 0

    fun addOap(oapInfo: OapInfo): Boolean {
        // Set semantics: adding an OapInfo already present returns false and changes nothing.
        val res = relatedOapSet.add(oapInfo)
        LogUtil.info(
            getLimiterName(),
            "addOap: $res oap=${oapInfo.oapName} relatedOapSet=$relatedOapSet"
        )
        return res
    }

    fun removeOap(oapInfo: OapInfo): Boolean {
        // Returns false when the OapInfo was not in the set.
        val res = relatedOapSet.remove(oapInfo)
        LogUtil.info(
            getLimiterName(),
            "removeOap: $res oap=${oapInfo.oapName} relatedOapSet=$relatedOapSet"
        )
        return res
    }

    abstract fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int

    abstract fun isLimitEnabled(runningInfo: RunningInfo): Boolean

    /**
     * Null means there is no current value to apply; subclasses that can read one immediately
     * override this.
     */
    open fun createInitialEvent(context: Application): AIEvent? = null

    override fun observable(): Array<EventId> {
        return emptyArray()
    }

    override fun onEvents(events: List<AIEvent>) {
        // no op
    }

    fun applyEventToOaps(event: AIEvent) {
        // Units whose runtimeListener or unitConfig is null are skipped without evaluation.
        relatedOapSet.forEach { oapInfo ->
            oapInfo.runtimeListener?.unitConfig?.let { unitConfig ->
                val policy = evaluatePolicy(unitConfig, event)
                // evaluatePolicy returns -1 for no limit, so only a positive policy suspends the
                // unit.
                if (policy > 0) {
                    SuspendController.trySuspendOap(oapInfo, policy, 1)
                }
            }
        }
    }

    fun isTimeToQuery(): Boolean {
        val timeInterval = SystemClock.elapsedRealtime() - lastQueryTime
        // Strictly greater: with a 5000 ms interval and lastQueryTime 10000, a clock of 15000
        // gives false and 15001 gives true.
        val res = timeInterval > getQueryInterval()
        LogUtil.info(
            getLimiterName(),
            "timeToQuery: timeInterval=$timeInterval queryInterval=${getQueryInterval()} res=$res"
        )
        return res
    }

    override fun toString(): String {
        return "{${getLimiterName()} active=$active relatedOapSet=$relatedOapSet}"
    }

    companion object
}
