package com.oplus.rensalia.update.acdp.configUrl

import android.content.Context
import com.oplus.rensalia.update.acdp.configUrl.data.ResponseResult
import com.oplus.rensalia.update.acdp.configUrl.http.ConfigUrlHttpClient
import com.oplus.rensalia.update.acdp.configUrl.http.ResponseProcessor
import com.oplus.rensalia.update.acdp.configUrl.model.PushKeyUtils
import com.oplus.rensalia.update.acdp.data.PushKey
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Fetches the config download urls from the server and keeps them, with their update state, in
 * the push key table.
 */
class ConfigUrlManager : IConfigUrlManager, KoinComponent {
    private val context: Context by inject()
    private val httpClient by lazy { ConfigUrlHttpClient(context) }
    private val responseProcessor by lazy { ResponseProcessor(context) }

    override suspend fun getConfigUrlResult(
        priority: Int,
        pushType: Int,
        listener: IConfigUrlManager.RequestListener?
    ): ResponseResult {
        val requestResult = httpClient.handleRequest(priority, pushType, listener)
        return responseProcessor.handleResponse(requestResult, pushType).first
    }

    /**
     * A full update takes every stored key, otherwise only those not yet updated (status 0).
     */
    override fun getUpdateConfigUrlList(isFull: Boolean): List<PushKey> {
        return if (isFull) {
            PushKeyUtils.getAllPushKeys(context)
        } else {
            PushKeyUtils.getPushKeysByStatusZero(context)
        }
    }

    override fun setUpdatedConfigUrlList(idList: List<String>) {
        PushKeyUtils.updateStatusOneByIds(context, idList)
    }
}
