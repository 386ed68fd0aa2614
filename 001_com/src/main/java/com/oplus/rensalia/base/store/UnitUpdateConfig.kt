/*
 * Holds update scheduling settings and decides whether a download should wait, and for how many
 * milliseconds. computeDelayIfNeed is the entry point. With weighted random on, it asks
 * generateRandomDelay for a delay that lands on a following day, inside the preferred window with
 * chance randomWeight and outside it otherwise. With weighted random off, it pushes large daytime
 * downloads into the next night. The generate helpers take the milliseconds left until midnight as
 * their base and add hour offsets from randomSettings.
 */
package com.oplus.rensalia.base.store

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.oplus.rensalia.base.utils.LogUtil
import java.util.Calendar
import kotlin.random.Random

@Keep
class UnitUpdateConfig {

    var version: Int = 0

    var minBattery: Float = 0.0f

    // 最小更新时间间隔
    var minUpdateInterval: Int = 18

    // 最小稀疏更新时间
    var minDiscrete: Int = 0

    // 最大稀疏更新时间
    var maxDiscrete: Int = 12

    // 夜间更新开关
    var nightPriority: Boolean = true

    // 息屏充电检查开关
    var screenChargeEnable: Boolean = true

    // 息屏充电检查延时
    var screenChargeDelay: Int = 5

    // 保活开关
    var appBindEnable: Boolean = true

    // 配置获取失败重试间隔
    var configFailRetryDelay = 5

    // WIFI重试延时
    var wifiRetryDelay = 5
    // 游戏重试延时
    var gameRetryDelay = 60
    // 其他异常重试延时
    var defaultRetryDelay = 15
    // unit文件下载失败重试间隔
    var unitFileRetryDelay = 5
    var maxAutoDownloadOneDay = 2
    var maxAutoUpdateOneDay = 2
    var maxAppCheckUpdateOneDay = 2

    // 超过size大小且在白天(非夜间更新时间)，触发延时下载，延时到第二天夜间
    var minSizeDelayToNight = 1
    var maxTemperature = 0f
    // 游戏模式下禁用更新
    var gameModeDisable = false

    // 其他app启动触发相关配置
    var blackApps: List<String>? = null
    var otherAppStartEnable = false


    // 首次下载限制相关配置
    var firstDownloadLimit = FirstDownloadLimit()

    // 加权随机延时配置
    var randomSettings: RandomSettings = RandomSettings()

    // 业务白名单
    var whiteAppUnits: JsonObject? = null

    /**
     * Used when the window wraps past midnight (start not below end), so the range runs from the
     * start hour of the next day to the end hour of the day after. For example, start 22, end 2
     * and base 9h give [31h, 35h).
     */
    private fun generateCrossingRange(
        settings: RandomSettings,
        base: Long
    ): Long {
        return Random.nextLong(
            base + (settings.randomTimePrefStart * 3600000L).toLong(),
            base + 86400000L + (settings.randomTimePrefEnd * 3600000L).toLong()
        )
    }

    /**
     * With the defaults 1 to 9 and base 9h (called at hour 15), this draws from [10h, 18h), which
     * is 01:00 to 09:00 the next day.
     */
    private fun generateNonCrossingRange(
        settings: RandomSettings,
        base: Long
    ): Long {
        return Random.nextLong(
            base + (settings.randomTimePrefStart * 3600000L).toLong(),
            base + (settings.randomTimePrefEnd * 3600000L).toLong()
        )
    }

    // 偏好区间，前闭后开
    private fun generateOutsideRange(
        settings: RandomSettings,
        base: Long
    ): Long {
        // When start is not above end, the outside part runs from the end hour to the start hour
        // of the following day. For example, 1 to 9 gives [base+9h, base+25h). Otherwise it is the
        // gap between end and start on the next day.
        return if (settings.randomTimePrefStart <= settings.randomTimePrefEnd) {
            Random.nextLong(base + (settings.randomTimePrefEnd * 3600000L).toLong(), base +
                    86400000L + (settings.randomTimePrefStart * 3600000L).toLong())
        } else {
            Random.nextLong(base + (settings.randomTimePrefEnd * 3600000L).toLong(), base +
                    (settings.randomTimePrefStart * 3600000L).toLong())
        }
    }

    private fun generateRandomDelay(): Long {
        // Returning -1 makes computeDelayIfNeed treat the result as no delay.
        if (randomSettings.randomWeight < 0 || randomSettings.randomWeight > 1) {
            LogUtil.warn(TAG, "generateRandomDelay:random weight illegal")
            return -1
        }
        if (randomSettings.randomTimePrefStart < 0 || randomSettings.randomTimePrefEnd < 0 ||
                randomSettings.randomTimePrefStart > 24 || randomSettings.randomTimePrefEnd > 24) {
            LogUtil.warn(TAG, "generateRandomDelay:random pref interval illegal")
            return -1
        }

        // Only the hour is read, so the base counts from the top of the current hour. At 15:40 the
        // base is 9h, and every landing time shifts 40 minutes later.
        val curTime = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).toLong()
        val remainHours = 24 - curTime
        val remainTimeLong = remainHours * 3600000L

        // nextDouble is in [0,1), so randomWeight is the chance of landing inside the preferred
        // window. A window of the whole day (0 to 24) leaves nothing outside, so it always lands
        // inside.
        return if (Random.nextDouble() >= randomSettings.randomWeight &&
                randomSettings.randomTimePrefEnd - randomSettings.randomTimePrefStart < 24) {
            generateOutsideRange(randomSettings, remainTimeLong)
        } else {
            // Equal start and end fall to the crossing branch, which then spans a full 24 hours.
            if (randomSettings.randomTimePrefStart < randomSettings.randomTimePrefEnd) {
                generateNonCrossingRange(randomSettings, remainTimeLong)
            } else {
                generateCrossingRange(randomSettings, remainTimeLong)
            }
        }
    }

    /**
     * Returns whether to delay and the delay in milliseconds. The weighted random path ignores
     * fullSize and nightPriority.
     */
    fun computeDelayIfNeed(fullSize: Long): Pair<Boolean, Long> {
        if (randomSettings.weightRandom) {
            val randomDelay = generateRandomDelay()
            // The -1 returned for invalid settings also lands here, so no delay is applied.
            if (randomDelay <= 0) {
                LogUtil.i(TAG, "computeDelayIfNeed: no need delay")
                return Pair(false, 0)
            } else {
                LogUtil.i(TAG, "computeDelayIfNeed: delay time=${
                    randomDelay.toDouble() / (3600 * 1000)}h")
                return Pair(true, randomDelay)
            }
        } else if (fullSize <= minSizeDelayToNight * 1024L * 1024L || !nightPriority) {
            return Pair(false, 0)
        }
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // 是否处于白天(9-20之间为白天，不更新)
        val inDayTime = 9 <= hour && hour < 20
        if (!inDayTime) {
            return Pair(false, 0)
        }
        // 白天，延时到次日凌晨1-9点之间
        val start = 25 - hour
        val end = 33 - hour
        val delay = Random.nextLong(start.toLong() * 60 * 60 * 1000, end.toLong() * 60 * 60 * 1000)
        LogUtil.i(TAG, "computeDelayIfNeed:" +
                "need download size = $fullSize > ${minSizeDelayToNight * 1024L * 1024L}" +
                ", delay ${delay / (3600 * 1000)} hour")
        return Pair(true, delay)
    }
    companion object {
        private const val TAG = "UnitUpdateConfig"
    }
}
