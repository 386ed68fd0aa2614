/*
 * Derives random request delays and a minimum request spacing for one product from a six-field,
 * comma-separated parameter string given in minutes and kept in SP. initProductTimeParams loads
 * the stored string and the last check time. updateIntervalTimeParams turns the string, through
 * analyzeParams, into the IntervalTimeParams object that the other methods read. getDiscreteTime
 * draws a delay and counts its calls in the SP long "$productId-ABSOLUTETIME"; once that count
 * passes 2 it returns 1 and resets the count. isAllowRequestWithLimit allows a request only after
 * enough time has passed since the last check.
 */
package com.heytap.nearx.tangramconfig.datasource

import android.text.TextUtils
import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.util.SPUtils
import log.Logger

class DiscreteTimeManager constructor(cloudConfigCtrl: TangramConfigCtrl) {

    companion object {
        //离散时间参数个数
        private const val discreteTimeParamsSize = 6

        /**
         * 默认离散时间参数
         * [立即拉取标志位],[开始离散时间(分钟)],[结束离散时间(分钟)],
         * [变更后较长时间段(分钟)],[变更后较短时间段(分钟)],[变更后较短阀值(分钟)]
         */
        private const val DEFAULT_INTERVAL_PARAMETER = "1,1440,2880,10080,3,10"
        /**
         * Used when random delay is off. It parses to all zeros, so decentralizedSwitch is 0 and
         * isAllowRequestWithLimit passes whenever the clock is not behind lastCheckUpdateTime.
         */
        private const val BLANK_INTERVAL_PARAMETER = "0,0,0,0,0,0"
        /**
         * Returned by analyzeParams on bad input. It has six entries, but only the first five are
         * read.
         */
        private val BLANK_INTERVAL_PARAMETER_LIST = listOf<Long>(0, 0, 0, 0, 0, 0)
        private const val TAG_DELAY: String = "Delay"
    }

    /**
     * Replaced as a whole by updateIntervalTimeParams, never changed field by field.
     */
    private var intervalTimeParams: IntervalTimeParams = IntervalTimeParams()

    /**
     * Time in milliseconds of the last update check, used by both the delay choice and the request
     * limit.
     */
    private var lastCheckUpdateTime: Long = 0

    private val logger: Logger = cloudConfigCtrl.logger

    /**
     * Set by initProductTimeParams. analyzeParams reads SP under this key as its fallback, so the
     * key stays empty until init runs.
     */
    private var intervalParamsKey: String = ""

    private  val cloudcltrl: TangramConfigCtrl = cloudConfigCtrl

    /**
     * 清空绝对时间戳
     */
    fun clearDiscreteTimes() {
        val productId = cloudcltrl.productId
        // Resetting to 0 restarts the count that weatherAtDiscreteTime compares against 2.
        SPUtils.updateSpLong("$productId-ABSOLUTETIME", 0)
    }

    /**
     * 是否支持加载做随机延时
     *
     * @return true 随机延时 false 立即加载
     */
    fun enableRandomTimeRequest(): Boolean {
        // Only a first field of exactly 1 enables the delay; blank parameters give 0.
        return (intervalTimeParams.decentralizedSwitch == 1L)
    }

    /**
     * 获取离散延时时间
     * 内部逻辑是梯度随机
     * @return 时间间隔(ms)
     */
    fun getDiscreteTime(): Long {
        // Starting from 0, the first three calls see 0, 1 and 2, draw a random delay and raise the
        // count. The fourth call sees 3, returns 1 and resets the count to 0.
        if (weatherAtDiscreteTime()) {
            //离散次数已超过阈值，不再延迟
            logger.info(TAG_DELAY, ("不再请求延迟时间: 1 seconds"), null)
            clearDiscreteTimes()
            return 1
        }
        val discreteTime: Long
        val maxInterval: Long
        val discreteTime1 = intervalTimeParams.discreteTime1
        val discreteTime2 = intervalTimeParams.discreteTime2
        // The local names are crossed: minInterval holds the params' maxInterval threshold, and
        // maxInterval holds lastCheckUpdateTime.
        val minInterval = intervalTimeParams.maxInterval
        maxInterval = lastCheckUpdateTime
        //如果相隔时间较长，则为变更配置时的配置
        //如果相隔的时间较短，则为正常情况
        if ((System.currentTimeMillis() - maxInterval) >= minInterval) {
            //变更后较长时间段
            logger.info(TAG_DELAY, "离散时间1: ${discreteTime1 / 1000}seconds", null)
            // With the default string the threshold is 604,800,000 ms. A last check 10 days ago
            // picks discreteTime1 (180,000 ms); a last check one day ago picks discreteTime2
            // (600,000 ms).
            discreteTime = discreteTime1
        } else {
            //变更后较短时间段
            logger.info(TAG_DELAY, "离散时间2: ${discreteTime2 / 1000}seconds", null)
            discreteTime = discreteTime2
        }
        // The delay is uniform from 0 to discreteTime inclusive, so a zero parameter gives a delay
        // of 0.
        val delay = (0L..discreteTime).random()
        logger.info(TAG_DELAY, "请求延迟时间: ${delay / 1000}seconds", null)
        updateDiscreteTimes()
        return delay
    }

    /**
     * 根据产品初始化对应的间隔时间
     * @param enableRandomTimeRequest 是否执行随机请求
     * @param intervalParamsKey 当前产品离散参数SP存储值key
     * @param lastCheckUpdateTimeKey 当前产品上次检查更新时间SP存储值key
     * @param defaultIntervalParams 当前产品离散参数默认值(用于服务器不立即更新时)
     */
    fun initProductTimeParams(
        enableRandomTimeRequest: Boolean,
        intervalParamsKey: String,
        lastCheckUpdateTimeKey: String,
        defaultIntervalParams: String = DEFAULT_INTERVAL_PARAMETER
    ) {
        val checkUpdateTime = SPUtils.getSpLong(lastCheckUpdateTimeKey)
        val intervalParameter = SPUtils.getSpString(intervalParamsKey)
        // Stored before any parsing, because analyzeParams falls back to SP under this key.
        this.intervalParamsKey = intervalParamsKey
        this.updateLastCheckUpdateTime(checkUpdateTime)
        // An empty default falls back to DEFAULT_INTERVAL_PARAMETER. Spaces are stripped so that
        // toLong can parse each field.
        val tempValue = if (defaultIntervalParams.isNullOrEmpty()) {
            DEFAULT_INTERVAL_PARAMETER
        } else {
            defaultIntervalParams.replace(" ", "")
        }
        //当前产品没有进行过拉去请求，或者首次保存，需要使用默认参数，其他情况由服务器配置和默认值二选一
        if (intervalParameter.isNullOrEmpty()) {
            if (enableRandomTimeRequest) {
                updateIntervalTimeParams(tempValue)
            } else {
                updateIntervalTimeParams(BLANK_INTERVAL_PARAMETER)
            }
        } else {
            if (enableRandomTimeRequest) {
                logger.info(TAG_DELAY, ("intervalParameter is $intervalParameter"), null);
                updateIntervalTimeParams(intervalParameter.replace(" ", ""))
            } else {
                updateIntervalTimeParams(BLANK_INTERVAL_PARAMETER)
            }
        }
        logger.info(TAG_DELAY, ("intervalParameter is $intervalTimeParams"), null)
    }

    /****
     * 是否允许加载配置
     */
    fun isAllowRequestWithLimit(): Boolean {
        val lastCheckUpdateTime = lastCheckUpdateTime
        val limitInterval = intervalTimeParams.intervalRandom
        // intervalRandom is drawn once per parse, between the second and third fields, so the
        // spacing stays fixed until the parameters are parsed again. For example, 100,000,000 ms
        // blocks requests for about 27 hours after the last check.
        if (System.currentTimeMillis() - lastCheckUpdateTime < limitInterval) {
            logger.info(
                TAG_DELAY,
                "当前时间不满足请求必须间隔时间:${limitInterval / 1000 / 60}minutes",
                null
            )
            return false
        }
        return true
    }

    /**
     * 更新离散时间管理
     */
    fun updateDiscreteTimes() {
        val productId = cloudcltrl.productId
        val absoluteTime = SPUtils.getSpLong("$productId-ABSOLUTETIME")
        SPUtils.updateSpLong("$productId-ABSOLUTETIME", absoluteTime + 1)
    }

    /**
     * 设置离散时间参数
     */
    fun updateIntervalTimeParamsWithSP(
        intervalParamsKey: String,
        partingProductMinutes: String,
    ) {
        // Only a string with six comma-separated fields is applied and saved. The field count is
        // the only check, so a non-numeric field passes here and analyzeParams then yields the
        // blank list.
        if (!partingProductMinutes.isNullOrEmpty() && (verifyParamsFormat(
                partingProductMinutes
            ))
        ) {
            val params = partingProductMinutes.replace(" ", "")
            updateIntervalTimeParams(params)
            SPUtils.updateSpString(intervalParamsKey, params)
        }
    }

    /**
     * 更新离散时间拉取时间
     */
    fun updateLastCheckUpdateTimeWithSP(
        lastCheckUpdateTimeKey: String,
        lastCheckUpdateTime: Long,
    ) {
        updateLastCheckUpdateTime(lastCheckUpdateTime)
        // The in-memory value and SP are set together, so a later initProductTimeParams reads the
        // same time.
        SPUtils.updateSpLong(lastCheckUpdateTimeKey, lastCheckUpdateTime)
    }

    /**
     * 校验参数合法性
     */
    fun verifyParamsFormat(
        partingProductMinutes: String
    ): Boolean {
        var result = true
        if (partingProductMinutes.isNullOrEmpty()) {
            result = false
        } else {
            // Fields are counted before any spaces are stripped; an empty string is rejected
            // outright.
            if (partingProductMinutes.split(",").toTypedArray()
                    .size != discreteTimeParamsSize
            ) {
                logger.info(
                    TAG_DELAY,
                    (partingProductMinutes + "服务端设置未配置离散参数或格式不正确"),
                    null
                )
                result = false
            }
        }
        return result
    }

    /**
     * 更新时间分布参数
     * @param timeParams 离散分布参数
     */
    private fun updateIntervalTimeParams(timeParams: String) {
        // Maps the parsed list onto the fields. With the default string, decentralizedSwitch is 1,
        // intervalRandom is a random value from 86,400,000 to 172,800,000 ms, maxInterval is
        // 604,800,000 ms, discreteTime1 is 180,000 ms and discreteTime2 is 600,000 ms.
        val intervalTimeParams = IntervalTimeParams()
        val timeParamsList = analyzeParams(timeParams)
        //随机延时开关
        intervalTimeParams.decentralizedSwitch = timeParamsList[0]
        //X-X分钟间随机拉取模式中的最短时间(ms)
        intervalTimeParams.intervalRandom = timeParamsList[1]
        //变更后短时间的限制(ms)
        intervalTimeParams.maxInterval = timeParamsList[2]
        //变更后较长时间的离散时间(ms)
        intervalTimeParams.discreteTime1 = timeParamsList[3]
        //变更后较短时间的离散时间(ms)
        intervalTimeParams.discreteTime2 = timeParamsList[4]
        this.intervalTimeParams = intervalTimeParams
    }

    /**
     * 更新上次检查更新时间
     *
     * @param lastCheckUpdateTime 参数(ms)
     */
    private fun updateLastCheckUpdateTime(lastCheckUpdateTime: Long) {
        this.lastCheckUpdateTime = lastCheckUpdateTime
    }

    /**
     * 离散次数是否已超过2次
     */
    fun weatherAtDiscreteTime(): Boolean {
        val productId = cloudcltrl.productId
        var absoluteTime = SPUtils.getSpLong("$productId-ABSOLUTETIME")
        // True from the fourth call of getDiscreteTime on, that is, when the count is 3 or more.
        return absoluteTime > 2
    }

    /**
     * 解析参数，如果错误，则返回空参数
     *
     * @return 参数(ms)
     */
    private fun analyzeParams(timeParams: String): List<Long> {
        try {
            var numb = timeParams.split(",").toTypedArray()
            var defaultnumb: Array<String>
            //服务端返回参数错误时，使用本地存储的参数
            if (!verifyParamsFormat(timeParams)) {
                var defaultvalue = SPUtils.getSpString(intervalParamsKey)
                if (TextUtils.isEmpty(defaultvalue) || defaultvalue == null || !verifyParamsFormat(
                        defaultvalue
                    )
                ) {
                    return BLANK_INTERVAL_PARAMETER_LIST
                }
                defaultnumb = defaultvalue.split(",").toTypedArray()
                numb = defaultnumb
            }
            //[立即拉取标志位],[开始离散时间(分钟)],[结束离散时间(分钟)],
            //[变更后较长时间段(分钟)],[变更后较短时间段(分钟)],[变更后较短阀值(分钟)]
            return listOf(
                numb[0].toLong(),
                (numb[1].toLong() * 60 * 1000..numb[2].toLong() * 60 * 1000).random(),
                numb[3].toLong() * 60 * 1000,
                numb[4].toLong() * 60 * 1000,
                numb[5].toLong() * 60 * 1000
            )
        } catch (exception: Exception) {

            // Reached when a field is not a number, or when the second field exceeds the third,
            // since random on an empty range throws. Either way, every value becomes 0.
            logger.info(TAG_DELAY, "analyzeParams 服务端设置未配置离散参数或格式不正确", null)
            logger.error(TAG_DELAY, "analyzeParams $exception")
            return BLANK_INTERVAL_PARAMETER_LIST
        }
    }
}
