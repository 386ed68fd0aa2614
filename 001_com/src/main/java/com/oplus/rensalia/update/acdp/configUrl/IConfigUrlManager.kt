/*
 * Defines the contract for fetching a config URL result by priority and push type, listing the
 * push keys that need updating, and marking ids as updated, with an optional listener told the
 * request body when the request starts.
 */
package com.oplus.rensalia.update.acdp.configUrl

import com.oplus.rensalia.update.acdp.configUrl.data.ResponseResult
import com.oplus.rensalia.update.acdp.data.PushKey

interface IConfigUrlManager {

    interface RequestListener {
        fun onRequestStart(traceInfo: RequestTraceInfo)
    }

    suspend fun getConfigUrlResult(priority: Int, pushType: Int, listener: RequestListener? = null): ResponseResult

    fun getUpdateConfigUrlList(isFull: Boolean): List<PushKey>

    fun setUpdatedConfigUrlList(idList: List<String>)

    data class RequestTraceInfo(
        val body: String
    )
}
