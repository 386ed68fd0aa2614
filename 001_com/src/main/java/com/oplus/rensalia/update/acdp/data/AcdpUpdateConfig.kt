/*
 * Mutable settings for update checks, with defaults for per-interval limits, retryable response
 * codes, network retries and nested sub-configs. Keep stops shrinking from removing or renaming
 * its members.
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep

@Keep
data class AcdpUpdateConfig(
    var updateInterval: Long = 86400000L,
    var maxAutoUpdateNumInUpdateInterval: Int = 2,
    var maxAppCheckUpdateNumInUpdateInterval: Int = 2,
    var responseErrorRetryCodes: Set<Int> = setOf(
        ErrorCode.REQUEST_CLIENT_DATA_INVALID.code,
        ErrorCode.REQUEST_CLIENT_TOO_FREQUENT.code,
        ErrorCode.REQUEST_SERVER_ERROR.code,
        ErrorCode.REQUEST_SERVER_UNAVAILABLE.code,
        ErrorCode.REQUEST_SERVER_TIME_OUT.code,
    ),
    var retryIntervalMin: Int = 15,
    var maxRetryCnt: Int = 3,

    var networkMaxTryCount: Int = 2, // 默认重试2次
    var networkRetryIntervalMs: Long = 1000L, // 默认重试间隔1秒
    var dnsProbeConfig: DnsProbeConfig = DnsProbeConfig(),
    var reportGrayConfig: ReportGrayConfig? = ReportGrayConfig(),
    var randomIntervalConfig: RandomIntervalConfig = RandomIntervalConfig(),
    var allUpdateConfig: AllUpdateConfig = AllUpdateConfig()
) {
    /**
     * Reads the nested config on each call, so assigning a new randomIntervalConfig changes the
     * result.
     */
    fun getRandomInterval(): Long = randomIntervalConfig.randomInterval
}
