/*
 * Carries the outcome of a config URL request: a state code, the retry delay, trace info, the
 * response and any exceptions, plus a cost time that can be set later.
 */
package com.oplus.rensalia.update.helper.data

import com.oplus.rensalia.update.acdp.configUrl.IConfigUrlManager
import com.oplus.rensalia.update.acdp.configUrl.data.ResponseResult

// 配置更新url结果
data class UrlUpdateResult(
    val state: Int,
    val retryDelayMs: Long = -1,
    val traceInfo: IConfigUrlManager.RequestTraceInfo? = null,
    val response: ResponseResult? = null,
    val exceptions: List<Exception> = listOf(),
    var costMs: Long = -1
) {

    companion object {
        const val UNKNOWN_ERROR = -3
        const val LIMIT_REQUEST = -2
        const val FAIL = -1
        const val SUCCESS = 0
    }

    /**
     * Only state 0 counts as success; every negative code is a failure.
     */
    val isSuccess: Boolean
        get() = state == UrlUpdateResult.SUCCESS

    override fun toString(): String {
        // Codes other than the three named here, UNKNOWN_ERROR included, print as UNKNOWN.
        val stateStr = when (state) {
            UrlUpdateResult.LIMIT_REQUEST -> "LIMIT_REQUEST"
            UrlUpdateResult.FAIL -> "FAIL"
            UrlUpdateResult.SUCCESS -> "SUCCESS"
            else -> "UNKNOWN"
        }
        return "UrlsUpdateResult(" +
                "state=$stateStr, " +
                "response=$response, " +
                "retryDelayMs=$retryDelayMs, " +
                "traceInfo=$traceInfo, " +
                "exceptions=$exceptions, " +
                "costMs=$costMs)"
    }

}
