/*
 * Decides when a periodic full update is due and records its completion, keeping the timestamp and
 * a debug flag in AllUpdateStore. Construction seeds the first timestamp and registers two dumpsys
 * commands: one forces the flag and one prints status. Callers poll isExpired, which checks the
 * flag, a disabled interval, first run, elapsed interval and night window in that order. After a
 * full update, callers invoke onAllUpdateSuccess to restart the interval and clear the flag.
 */
package com.oplus.rensalia.update.acdp.allUpdate

import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dump.DebugTag
import com.oplus.rensalia.dump.DumpTags
import com.oplus.rensalia.update.acdp.data.AllUpdateConfig
import dump.registry.DumpRegistry
import scene.PendingSceneUtil
import java.util.Calendar

/**
 * 全量更新管理类，自行处理全量更新的状态判断和时间戳维护
 */
internal class AllUpdateManager(
    private val allUpdateConfig: AllUpdateConfig,
    private val store: AllUpdateStore = AllUpdateStore()
) {
    companion object {
        private const val TAG = "AllUpdateManager"
    }

    /**
     * Seeding runs before any check, so with the random offset enabled a fresh install is not seen
     * as a first run. Each new instance also performs the dump registration.
     */
    init {
        // 初始化随机偏移（仅首次）
        store.ensureInitialized(allUpdateConfig.intervalHours, allUpdateConfig.enableRandomInitialOffset)
        registerDumpsysCommands()
    }

    /**
     * 判断是否需要全量更新
     *
     * 判断条件：
     * 1. dumpsys 设置了假值标识位 -> 返回 true
     * 2. 配置的间隔为0 -> 返回 false（功能禁用）
     * 3. 第一次运行 -> 返回 true
     * 4. 超过间隔时间 -> 需要判断夜间窗口
     * 5. 不在夜间窗口 -> 返回 false
     * 6. 所有条件满足 -> 返回 true
     */
    private fun checkExpired(): Boolean {
        // 1. 最高优先级：dumpsys 设置了假值标识位
        if (store.isAllUpdateFlagSet()) {
            // The flag overrides every check below, including an interval of zero and the night
            // window.
            LogUtil.info(TAG, "isExpired: dumpsys flag set, trigger all update")
            return true
        }

        // 2. 配置的间隔为0，代表功能关闭
        if (allUpdateConfig.intervalHours <= 0) {
            LogUtil.debug(TAG, "isExpired: function disabled (interval = 0)")
            return false
        }

        // Zero is the store's default and means no time was ever recorded.
        val lastAllUpdateTime = store.getLastAllUpdateTime()

        // 3. 第一次运行，需要全量更新
        if (lastAllUpdateTime == 0L) {
            LogUtil.info(TAG, "isExpired: first run, need all update")
            return true
        }
        val timeInterval = System.currentTimeMillis() - lastAllUpdateTime
        // Example: intervalHours 24 gives 24 × 3,600,000 = 86,400,000 ms.
        val targetInterval: Long = allUpdateConfig.intervalHours * 3600_000 // 转换为毫秒

        // A negative gap means the clock now reads earlier than the stored time. isExpired catches
        // this and resets the stored time to now.
        if (timeInterval < 0) {
            throw AbnormalTimeStampException("time adjusted backward, timeInterval=$timeInterval")
        }

        // 4. 检查是否超过配置的间隔时间
        if (timeInterval < targetInterval) {
            LogUtil.debug(
                TAG, "isExpired: interval not reached, " +
                    "need wait ${PendingSceneUtil.formatDuration(targetInterval - timeInterval)}"
            )
            return false
        }

        // 5. 间隔已到，检查是否在夜间窗口
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        // 使用 Float 类型计算当前时间的小时数(精度为分钟,即0-60 -> 0-1.0)
        val currentTimeAsHours: Float = currentHour + currentMinute / 60f

        val nightStart: Float = allUpdateConfig.nightStartHour
        val nightEnd: Float = allUpdateConfig.nightEndHour

        // Start is inclusive and end is exclusive. With 22 and 6, the times 23.5 and 5.9 pass
        // while 6.0 fails. Equal start and end fall to the else branch, where every time passes.
        val isNightTime: Boolean = if (nightStart < nightEnd) {
            // 同一天，例如 0-6
            (currentTimeAsHours >= nightStart && currentTimeAsHours < nightEnd)
        } else {
            // 跨越午夜，例如 22 - 6
            (currentTimeAsHours >= nightStart || currentTimeAsHours < nightEnd)
        }

        if (!isNightTime) {
            LogUtil.debug(
                TAG, "isExpired: not in night time (current: $currentTimeAsHours, " +
                    "night: $nightStart-$nightEnd)"
            )
            return false
        }

        // 6. 所有条件满足，需要全量更新
        LogUtil.info(TAG, "isExpired: conditions met, trigger all update")
        return true
    }

    /**
     * 全量更新成功后调用
     *
     * 更新时间戳，并清空dumpsys设置的标识位
     */
    fun onAllUpdateSuccess() {
        // Writing the current time restarts the interval, so the next expiry needs a full interval
        // plus a time inside the night window.
        store.setLastAllUpdateTime(System.currentTimeMillis())
        // 清空dumpsys设置的标识位
        if (store.isAllUpdateFlagSet()) {
            store.clearAllUpdateFlag()
            LogUtil.info(TAG, "onAllUpdateSuccess: all update completed, flag cleared")
        }
    }

    /**
     * 注册 dumpsys 命令
     */
    private fun registerDumpsysCommands() {
        // The set command writes the flag to storage, so it survives restarts. Until
        // onAllUpdateSuccess clears it, isExpired returns true on every call.
        DumpRegistry.subRegistryFor(DumpTags.DEBUG)
            .register(DebugTag.SET_ALL_UPDATE_FLAG) { writer, _ ->
                store.setAllUpdateFlag()
                writer.increaseIndent()
                writer.println("All update flag has been set.")
                writer.println("Next config update check will trigger all update if all conditions are met.")
                writer.decreaseIndent()
            }

        DumpRegistry.subRegistryFor(DumpTags.DEBUG)
            .register(DebugTag.GET_ALL_UPDATE_STATUS) { writer, _ ->
                dumpAllUpdateStatus(writer)
            }
    }

    /**
     * 打印全量更新状态
     */
    private fun dumpAllUpdateStatus(writer: IndentingPrintWriter) {
        val lastAllUpdateTime = store.getLastAllUpdateTime()
        val isAllUpdateFlagSet = store.isAllUpdateFlagSet()
        val currentTime = System.currentTimeMillis()
        // A zero timestamp shows as N/A here and as Never below.
        val timeSinceLastUpdate = if (lastAllUpdateTime > 0) {
            PendingSceneUtil.formatDuration(currentTime - lastAllUpdateTime)
        } else {
            "N/A"
        }
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH)
        writer.increaseIndent()
        writer.println("All Update Status:")
        writer.println("  Flag Set: $isAllUpdateFlagSet")
        writer.println("  Last All Update Time: ${if (lastAllUpdateTime > 0) dateFormat.format(java.util.Date(lastAllUpdateTime)) else "Never"}")
        writer.println("  Time Since Last Update: $timeSinceLastUpdate")
        writer.println("  Config Interval Hours: ${allUpdateConfig.intervalHours}")
        writer.println("  Night Time Range: ${allUpdateConfig.nightStartHour} - ${allUpdateConfig.nightEndHour}")
        writer.println("  Function Enabled: ${allUpdateConfig.intervalHours > 0}")
        writer.decreaseIndent()
    }

    /**
     * 判断是否处于需要全量更新的状态
     */
    fun isExpired(): Boolean {
        // Only the backward-clock exception is caught. Once the stored time is reset to now, the
        // next full update waits at least one whole interval.
        return try {
            checkExpired()
        } catch (e: AbnormalTimeStampException) {
            fixAbnormalTimeStamp(e)
            false // 异常时间戳不触发全量
        }
    }

    /**
     * Overwriting with the current time rather than zero keeps the value nonzero, so the next
     * check does not treat the device as a first run.
     */
    private fun fixAbnormalTimeStamp(e: AbnormalTimeStampException) {
        val currentTime = System.currentTimeMillis()
        store.setLastAllUpdateTime(currentTime)
        LogUtil.warn(TAG, "fixAbnormalTimeStamp: ${e.message}, reset lastAllUpdateTime to $currentTime")
    }

    class AbnormalTimeStampException(message: String) : Exception(message)

}
