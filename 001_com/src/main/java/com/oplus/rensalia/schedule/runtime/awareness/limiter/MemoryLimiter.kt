/*
 * Maps system memory events onto a per-unit limit policy. onEvents takes the first MemoryEvent of
 * a batch, stamps lastQueryTime and passes the event to applyEventToOaps from ConfigLimiter.
 * evaluatePolicy then decides for one unit whether its configured policy applies. isLimitEnabled
 * screens a RunningInfo up front, and createInitialEvent builds a MemoryEvent from the running
 * process so a policy can be evaluated before any real event arrives.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import android.app.Application
import android.os.Process
import android.os.SystemClock
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import kotlin.math.max
import dratelin.event.MemoryEvent
import dratelin.event.ProcessMemory

class MemoryLimiter : ConfigLimiter() {
    private val name = "MemoryLimiter"
    override fun isEnabled() = true

    override fun getQueryInterval() = 20000L

    override fun getLimiterName() = name

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.MEMORY)
    }

    override fun onEvents(events: List<AIEvent>) {
        // Only the first event of a batch is used; an empty list does nothing and any later events
        // are dropped.
        val event = events.firstOrNull() ?: return
        if (event is MemoryEvent) {
            LogUtil.info(name, "onEvents: memory")
            lastQueryTime = SystemClock.elapsedRealtime()
            applyEventToOaps(event)
        }
    }

    override fun createInitialEvent(context: Application): AIEvent? {
        // 生个假的 event 用于配置初始化
        val array = Utils.getMemInfoByProc() ?: return null
        // Only sharedMemory and currentProcess are filled and systemMemory stays unset, so
        // evaluatePolicy judges this event on sharedMemory alone.
        val memEvent = MemoryEvent()
        memEvent.sharedMemory = array
        val processName = Process.myProcessName()
        val pid = Process.myPid()
        memEvent.currentProcess = ProcessMemory(
            processName,
            pid,
            Utils.getProcessPss(context)
        )
        return memEvent
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val memoryConfig = runningInfo.memory
        // A policy below 1 counts as disabled here even when enable is true, whereas
        // evaluatePolicy checks only enable.
        return memoryConfig != null && memoryConfig.enable && memoryConfig.policy >= 1
    }

    /**
     * 可用内存大于配置值时不限制, 否则返回配置的策略
     */
    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val config = unitConfig.runningInfo?.memory
        if (config == null || !config.enable) {
            LogUtil.warn(name, "limit: oapName=$oapName memoryConfig=$config, ignore")
            return -1
        }
        if (event !is MemoryEvent) {
            LogUtil.warn(name, "limit: oapName=$oapName not memory event, ignore")
            return -1
        }
        // Takes the larger of the two available-memory readings, and a missing reading counts as
        // 0. If both are missing the value is 0, so any non-negative threshold triggers the
        // policy.
        val curAvailableMem = max(
            event.systemMemory?.availMem ?: 0L,
            event.sharedMemory?.availMem ?: 0L
        )
        val curAvailAMem = event.systemMemory?.availMem ?: 0L
        val curAvailSMem = event.sharedMemory?.availMem ?: 0L
        val configAvailMem = config.minSysMemWhenProcess
        // Scales the configured figure by 1024 three times. For example, minSysMemWhenProcess = 2
        // gives 2147483648, so an available maximum of 1500000000 returns config.policy, while
        // 3000000000 returns -1, which means no limit.
        val configProcessMem = configAvailMem * 1024L * 1024L * 1024L
        val policy =
            if (configProcessMem >= curAvailableMem) config.policy else -1
        LogUtil.info(
            name,
            "limit: oapName=$oapName curAvailMem=$curAvailableMem curAvailAMem=$curAvailAMem curAvailSMem=$curAvailSMem" +
                    "configProcessMem=$configProcessMem policy=$policy"
        )
        return policy
    }

    companion object
}
