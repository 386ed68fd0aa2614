/*
 * Decides whether a cloud-config update request may go out now and how long to delay it, so that
 * requests spread out over time. Six comma-separated minute values are turned into an
 * IntervalTimeParams in milliseconds. Together with the last check time, these settings are read
 * from SPUtils by initProductTimeParams, which should run before the query methods.
 * isAllowRequestWithLimit and getDiscreteTime both measure elapsed time since lastCheckUpdateTime
 * against these params. The ...WithSP methods change the in-memory state and persist it under the
 * caller's keys.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.text.TextUtils
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.basekit.sp.SPUtils
import kotlin.random.Random
import logging.Logger2

class DiscreteTimeManager(cloudConfigCtrl: CloudConfigCtrl) {

    companion object {
        private const val discreteTimeParamsSize = 6
        private const val TAG_DELAY = "Delay"
        //开关(0/1),请求必须间隔时间下限(分钟),请求必须间隔时间上限(分钟),临界点(分钟),离散时间1(分钟),离散时间2(分钟)
        private const val DEFAULT_INTERVAL_PARAMETER = "1,1440,2880,10080,3,10"
        private const val BLANK_INTERVAL_PARAMETER = "0,0,0,0,0,0"
        /**
         * Holds six zeros, but updateIntervalTimeParams reads only indices 0 to 4, so every field
         * becomes 0 and the switch reads as off.
         */
        private val BLANK_INTERVAL_PARAMETER_LIST = listOf(0L, 0L, 0L, 0L, 0L, 0L)
    }

    /**
     * The interval field is drawn once per parse, so it stays fixed until the params are parsed
     * again.
     */
    private var intervalTimeParams = IntervalTimeParams()
    private var lastCheckUpdateTime: Long = 0L

    private val logger: Logger2 = cloudConfigCtrl.logger

    private fun analyzeParams(timeParams: String): List<Long> {
        return try {
            val list = timeParams.split(",")
            if (list.size != discreteTimeParamsSize) {
                logger.log(TAG_DELAY, message = "服务端设置未配置离散参数或格式不正确", throwable = null)
                return BLANK_INTERVAL_PARAMETER_LIST
            }

            // For the default string, the switch is 1 and the interval is random in
            // 86,400,000..172,800,000 ms. The critical point is 604,800,000 ms and the two
            // discrete times are 180,000 and 600,000 ms. A lower bound above the upper bound makes
            // the range empty, so random() throws. That error, like a non-numeric value, falls
            // into the catch and yields all zeros.
            listOf(
                list[0].toLong(), //开关(0/1)
                (list[1].toLong() * 60 * 1000..list[2].toLong() * 60 * 1000).random(), //请求必须间隔时间(毫秒，上下限之间随机)
                list[3].toLong() * 60 * 1000, //临界点(毫秒)
                list[4].toLong() * 60 * 1000, //离散时间1(毫秒)
                list[5].toLong() * 60 * 1000 //离散时间2(毫秒)
            )
        } catch (e: Exception) {
            logger.log(TAG_DELAY, message = "服务端设置未配置离散参数或格式不正确", throwable = null)
            BLANK_INTERVAL_PARAMETER_LIST
        }
    }

    private fun updateIntervalTimeParams(timeParams: String): Unit {
        intervalTimeParams = IntervalTimeParams().apply {
            val list = analyzeParams(timeParams)
            //开关(0/1)
            decentralizedSwitch = list[0]
            //请求必须间隔时间
            intervalRandom = list[1]
            //临界点
            maxInterval = list[2]
            //离散时间1
            discreteTime1 = list[3]
            //离散时间2
            discreteTime2 = list[4]
        }
    }

    private fun updateLastCheckUpdateTime(lastCheckUpdateTime: Long): Unit {
        this.lastCheckUpdateTime = lastCheckUpdateTime
    }

    /**
     * @comment enableRandomTimeRequest  服务设置的分散开关是否打开
     * @return Boolean 开关打开 true ；开关关闭 false
     */
    fun enableRandomTimeRequest(): Boolean {
        return intervalTimeParams.decentralizedSwitch == 1L
    }

    /**
     * @return Long 时间返回
     * @comment 获取随机请求的间隔时间
     */
    fun getDiscreteTime(): Long {
        val lastCheckUpdateTime = this.lastCheckUpdateTime
        val intervalTimeParams = this.intervalTimeParams
        // The ceiling is discreteTime1 once elapsed time reaches maxInterval, and discreteTime2
        // before that. With the defaults, a gap of 8 days gives a delay drawn uniformly from
        // 0..180,000 ms. A lastCheckUpdateTime of 0 makes the gap huge, so discreteTime1 is used.
        return ((System.currentTimeMillis() - lastCheckUpdateTime).let {
            if (it >= intervalTimeParams.maxInterval) {
                logger.log(
                    TAG_DELAY,
                    message = "离散时间1: ${intervalTimeParams.discreteTime1 / 1000}seconds",
                    throwable = null
                )
                intervalTimeParams.discreteTime1
            } else {
                logger.log(
                    TAG_DELAY,
                    message = "离散时间2: ${intervalTimeParams.discreteTime2 / 1000}seconds",
                    throwable = null
                )
                intervalTimeParams.discreteTime2
            }
        }.let {
            (0L..it).random()
        }).also {
            logger.log(TAG_DELAY, message = "请求延迟时间: ${it / 1000}seconds", throwable = null)
        }
    }

    fun initProductTimeParams(
        enableRandomTimeRequest: Boolean,
        intervalParamsKey: String,
        lastCheckUpdateTimeKey: String
    ) {
        // The stored time is loaded before the params, so both query methods see it.
        updateLastCheckUpdateTime(SPUtils.getSpLong(lastCheckUpdateTimeKey))
        val intervalParameter = SPUtils.getSpString(intervalParamsKey)
        // With nothing stored, the caller's flag picks between the default and the all-zero
        // string.
        if (TextUtils.isEmpty(intervalParameter)) {
            if (enableRandomTimeRequest) {
                updateIntervalTimeParams(DEFAULT_INTERVAL_PARAMETER)
            } else {
                updateIntervalTimeParams(BLANK_INTERVAL_PARAMETER)
            }
        } else {
            intervalParameter?.let { updateIntervalTimeParams(it) }
        }
        logger.log(TAG_DELAY, message = "intervalParameter is $intervalTimeParams", throwable = null)
    }

    /**
     * @comment isAllowRequestWithLimit  相对于上次请求的间隔时间，是否可以随机请求
     * @return Boolean 允许 true ；不允许 false
     */
    fun isAllowRequestWithLimit(): Boolean {
        val lastCheckUpdateTime = this.lastCheckUpdateTime
        val intervalRandom = intervalTimeParams.intervalRandom
        return (System.currentTimeMillis() - lastCheckUpdateTime).let {
            // An interval of 0, as with blank params, always allows the request.
            if (it >= intervalRandom) {
                return true
            } else {
                logger.log(
                    TAG_DELAY,
                    message = "当前时间不满足请求必须间隔时间:${intervalRandom / 1000 / 60}minutes",
                    throwable = null
                )
                return false
            }
        }
    }

    fun updateIntervalTimeParamsWithSP(intervalParamsKey: String, partingProductMinutes: String) {
        // The raw string is persisted rather than the parsed values. A later initProductTimeParams
        // therefore re-parses it and draws a new random interval.
        updateIntervalTimeParams(partingProductMinutes)
        SPUtils.updateSpString(intervalParamsKey, partingProductMinutes)
    }

    fun updateLastCheckUpdateTimeWithSP(
        lastCheckUpdateTimeKey: String,
        lastCheckUpdateTime: Long
    ) {
        // The in-memory value updates immediately, so checks that follow use the new time without
        // reading SPUtils again.
        updateLastCheckUpdateTime(lastCheckUpdateTime)
        SPUtils.updateSpLong(lastCheckUpdateTimeKey, lastCheckUpdateTime)
    }

}
