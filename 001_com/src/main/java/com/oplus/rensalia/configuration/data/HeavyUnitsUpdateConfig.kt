/*
 * Decides whether a heavy unit update should be postponed, and by how many milliseconds, from the
 * current hour and the random settings. computeDelayIfNeed is the public entry. It checks
 * weightRandom first, then nightPriority, and returns a pair of whether to delay and the delay.
 * The other fields are not read here; they hold limits and retry delays.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep

import com.oplus.rensalia.base.utils.LogUtil

import java.util.Calendar

import kotlin.random.Random

@Keep
data class HeavyUnitsUpdateConfig(
    val scenes: Set<String> = emptySet(),//指定的更新scene
    var retryDelayMinute: Int = 15,//失败后重试的时间间隔，单位为分钟
    var needScreenLimit: Boolean = true,//是否需要息屏条件
    var needBatteryLimit: Boolean = true,//是否需要电池电量条件
    var needLLMRunningLimit: Boolean = true,//是否需要LLM运行的限制条件
    var noChargeBatteryLevelLimit: Float = 65.0f,//非充电状态下，电池电量的限制条件
    var chargeBatteryLevelLimit: Float = 30.0f, //充电状态下，电池电量的限制条件
    var maxTemperature: Float = 40.0f,//手机最高温度
    var wifiRetryDelay: Int = 5,//非wifi下，重试的延迟时间
    var nightPriority: Boolean = true,//夜间优先模式，9点至20点之间触发时延迟执行
    var gameModeDisable: Boolean = false,//游戏场景下是否禁用
    var gameRetryDelay: Int = 60, //游戏重试等待时间
    var blackApps: List<String>? = null,//黑名单应用
    var randomSettings: RandomSettings = RandomSettings(),
    var samplingVersion: Set<Int> = emptySet()
) {

    /**
     * Picks a delay inside the preferred window on the next day, counted from delayBase. When
     * start is not below end, the window wraps past midnight, so its end moves a day later: for
     * example, start 22 and end 2 give delayBase plus 22h to 26h.
     */
    private fun generateInPreferenceRange(
        randomSettings: RandomSettings, delayBase: Long
    ): Long {
        return if (randomSettings.randomTimePrefStart < randomSettings.randomTimePrefEnd) {
            Random.nextLong(
                delayBase + (randomSettings.randomTimePrefStart * (3600 * 1000L)).toLong(),
                delayBase + (randomSettings.randomTimePrefEnd * (3600 * 1000L)).toLong()
            )
        } else {
            Random.nextLong(
                delayBase + (randomSettings.randomTimePrefStart * (3600 * 1000L)).toLong(),
                delayBase + 24L * 3600 * 1000 + (randomSettings.randomTimePrefEnd * (3600 * 1000L)).toLong()
            )
        }
    }

    /**
     * Picks a delay in the hours outside the window. Start 2 and end 6 give delayBase plus 6h up
     * to 26h, and a wrapped window from 22 to 2 gives plus 2h up to 22h. Whole-day windows must
     * not reach here, because their bounds would be empty.
     */
    private fun generateOutsidePreferenceRange(
        randomSettings: RandomSettings, delayBase: Long
    ): Long {
        return if (randomSettings.randomTimePrefStart < randomSettings.randomTimePrefEnd) {
            Random.nextLong(
                delayBase + (randomSettings.randomTimePrefEnd * (3600 * 1000L)).toLong(),
                delayBase + 24L * 3600 * 1000 + (randomSettings.randomTimePrefStart * (3600 * 1000L)).toLong(),
            )
        } else {
            Random.nextLong(
                delayBase + (randomSettings.randomTimePrefEnd * (3600 * 1000L)).toLong(),
                delayBase + (randomSettings.randomTimePrefStart * (3600 * 1000L)).toLong()
            )
        }
    }

    private fun generateRandomDelay(): Long {
        val randomSettings = this.randomSettings
        if (randomSettings.randomWeight < 0 || randomSettings.randomWeight > 1) {
            LogUtil.p(TAG, "generateRandomDelay:random weight illegal")
            return -1
        }
        if (randomSettings.randomTimePrefStart < 0 || randomSettings.randomTimePrefEnd < 0 ||
            randomSettings.randomTimePrefStart > 24 || randomSettings.randomTimePrefEnd > 24
        ) {
            LogUtil.p(TAG, "generateRandomDelay:random pref interval illegal")
            return -1
        }

        // Hours left until midnight, ignoring minutes: at 15:40 this is 9h, so the delay is
        // measured as if from 15:00.
        val delayBase = (24 - Calendar.getInstance()
            .get(Calendar.HOUR_OF_DAY)) * 3600 * 1000L
        // The window can cover the whole day, leaving nothing outside it to pick from.
        val prefStartMs = (randomSettings.randomTimePrefStart * (3600 * 1000L)).toLong()
        val prefEndMs = (randomSettings.randomTimePrefEnd * (3600 * 1000L)).toLong()
        // Random.nextLong throws when its bounds are equal, as they would be outside a window from
        // 0 to 24 or with equal ends. Such windows therefore always pick inside.
        val wholeDay = prefStartMs == prefEndMs || prefEndMs - prefStartMs == 24L * 3600 * 1000
        return if (wholeDay || Random.nextDouble() < randomSettings.randomWeight) {
            generateInPreferenceRange(randomSettings, delayBase)
        } else {
            generateOutsidePreferenceRange(randomSettings, delayBase)
        }
    }

    fun computeDelayIfNeed(): Pair<Boolean, Long> {
        if (randomSettings.weightRandom) {
            val delay = generateRandomDelay()
            // This also catches the -1 returned for illegal settings. While weightRandom is on,
            // nightPriority is never reached.
            return if (delay <= 0) {
                LogUtil.i(TAG, "computeDelayIfNeed: no need delay")
                Pair(false, 0)
            } else {
                LogUtil.i(TAG, "computeDelayIfNeed: delay time=${delay * 1.0 / (3600 * 1000L)}h")
                Pair(true, delay)
            }
        }

        if (nightPriority) {
            val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
            // Hours 9 to 19 push the run to roughly 1:00 to 9:00 next morning: at hour 14 the
            // delay is 11h to 19h.
            if (hour in 9..19) {
                val delay = Random.nextLong(
                    (25 - hour) * 3600 * 1000L, (33 - hour) * 3600 * 1000L
                )
                LogUtil.i(TAG, "computeDelayIfNeed:delay ${delay / 3600 / 1000} hour")
                return Pair(true, delay)
            }
        }
        return Pair(false, 0)
    }

    companion object {
        const val HEAVY_UNITS_UPDATE_CONFIG = "heavy_units_update_config"
        private const val TAG = "HeavyUnitsUpdateConfig"
    }
}
