/*
 * Turns an HTTP request result into a single outcome and, on success, stores the returned push
 * keys. handleResponse hands the response and its exceptions to emitResponseResult, which returns
 * a cold flow that runs in the caller's coroutine when collected. The flow checks the response
 * step by step: it must exist, have a 2xx status and a body, decrypt to non-empty JSON and parse
 * into PushKey items. Only then is the business code read. handleResponse collects the flow,
 * writes keys to storage for the chosen push type, and returns the final result paired with the
 * business code.
 */
package com.oplus.rensalia.update.acdp.configUrl.http

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.update.acdp.configUrl.data.RequestResult
import com.oplus.rensalia.update.acdp.configUrl.data.ResponseResult
import com.oplus.rensalia.update.acdp.configUrl.kms.EncryptUtil
import com.oplus.rensalia.update.acdp.configUrl.model.PushKeyUtils
import com.oplus.rensalia.update.acdp.data.DiffRequestPushType
import com.oplus.rensalia.update.acdp.data.PushKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Needs a Context only so that PushKeyUtils can write the keys it receives.
 */
class ResponseProcessor(private val context: Context) {
    companion object {
        private const val TAG = "ResponseProcessor"

        /**
         * Error code used when there is no Response object at all; it cannot clash with a real
         * HTTP status.
         */
        private const val NO_RESPONSE_CODE = 1
        private const val RESPONSE_SUCCESS_CODE = 0
        /**
         * Business code that yields a RetryAfter result instead of new keys.
         */
        private const val RESPONSE_RETRY_AFTER_CODE = 300429
    }

    /**
     * Emits at most one pair, and the flow ends after any error. Each error carries null as its
     * business code. The caller's exceptions are only attached in the first three error cases,
     * with a default placed in when the list is empty. The decrypt and parse errors always use
     * their own exception.
     */
    private fun emitResponseResult(response: Response?, exception: List<Exception>): Flow<Pair<ResponseResult, Int?>> =
        flow {
            // 响应为空处理
            if (response == null) {
                LogUtil.error(TAG, "emitResponseResult, empty response")
                emit(
                    Pair(
                        ResponseResult.Error(
                            exceptions = exception.ifEmpty { listOf(Exception("emitResponseResult HTTP 无响应体")) },
                            code = NO_RESPONSE_CODE,
                            errorMessage = "请求无响应"
                        ), null
                    )
                )
                return@flow
            }

            val responseCode = response.code
            LogUtil.debug(TAG, "emitResponseResult, response code: $responseCode, response headers: ${response.headers}")

            // HTTP 请求失败处理
            if (!response.isSuccessful) {
                LogUtil.warn(TAG, "emitResponseResult, response not successful, http code: $responseCode")
                emit(
                    Pair(
                        ResponseResult.Error(
                            exceptions = exception.ifEmpty { listOf(Exception("emitResponseResult HTTP 请求失败")) },
                            code = responseCode,
                            errorMessage = response.message
                        ), null
                    )
                )
                return@flow
            }

            // 获取响应体并处理
            val responseBody: ResponseBody? = response.body
            // A successful status with no body is still reported as an Error, keeping the HTTP
            // code.
            if (responseBody == null) {
                LogUtil.error(TAG, "emitResponseResult, empty response body")
                emit(
                    Pair(
                        ResponseResult.Error(
                            exceptions = exception.ifEmpty { listOf(Exception("emitResponseResult 响应体为空")) },
                            code = responseCode,
                            errorMessage = "请求成功但无响应内容"
                        ), null
                    )
                )
                return@flow
            }

            // A null or empty result counts as a failure. The body is treated as encrypted and is
            // never read as plain JSON.
            val responseBodyJson: String? = EncryptUtil.decryptKmsResponseBody(responseBody)
            if (responseBodyJson.isNullOrEmpty()) {
                LogUtil.error(TAG, "emitResponseResult, decrypt kms response body fail")
                emit(
                    Pair(
                        ResponseResult.Error(
                            exceptions = listOf(Exception("emitResponseResult KMS解密失败")),
                            code = responseCode,
                            errorMessage = response.message
                        ), null
                    )
                )
                return@flow
            }

            // The key list is parsed before the business code is read. A body without data.keys
            // therefore ends here as an Error, whatever code it carries. A list that comes back
            // empty counts as parsed.
            val pushKeys: List<PushKey>? = JsonUtils.parsePushKeyJson(responseBodyJson)
            if (pushKeys == null) {
                LogUtil.error(TAG, "emitResponseResult, parse json fail")
                emit(
                    Pair(
                        ResponseResult.Error(
                            exceptions = listOf(Exception("emitResponseResult 数据结构解析 PushKey 失败")),
                            code = responseCode,
                            errorMessage = "PushKey 解析返回 null"
                        ), null
                    )
                )
                return@flow
            }

            // 处理业务码
            val bizCode = JsonUtils.parseResponseCode(responseBodyJson)
            // parseResponseCode uses optInt with default 0, so a body that has no code field is
            // treated as success.
            LogUtil.info(TAG, "emitResponseResult, response body json parse successful, bizCode: $bizCode")

            // Example: HTTP 200 and a decrypted body with code 300429 gives
            // RetryAfter(code=300429, retryAfter from data.retryAfter) paired with 300429. Any
            // code other than 0 or 300429 emits nothing.
            when (bizCode) {
                RESPONSE_SUCCESS_CODE -> {
                    LogUtil.info(
                        TAG,
                        "emitResponseResult, response handle success, http code: $responseCode, pushKeys: $pushKeys"
                    )
                    // Success carries the HTTP status code, while RetryAfter below carries the
                    // business code.
                    emit(
                        Pair(
                            ResponseResult.Success(
                                code = responseCode,
                                data = pushKeys
                            ), bizCode
                        )
                    )
                }

                RESPONSE_RETRY_AFTER_CODE -> {
                    LogUtil.warn(TAG, "emitResponseResult, limit request, need retry")
                    emit(
                        Pair(
                            ResponseResult.RetryAfter(
                                code = bizCode,
                                retryAfter = JsonUtils.parseRetryAfterJson(responseBodyJson)
                            ), bizCode
                        )
                    )
                }

                else -> {
                    // 其他业务码不发出结果
                }
            }
        }

    /**
     * Suspends until the flow finishes. If nothing is emitted, because the business code is
     * unrecognised, it returns Loading paired with null.
     */
    suspend fun handleResponse(requestResult: RequestResult, pushType: Int): Pair<ResponseResult, Int?> {
        //请求失败兜底
        var bizCode: Int? = null
        // The flow never emits Loading, so this value survives only when nothing is emitted at
        // all.
        var realResult: ResponseResult = ResponseResult.Loading
        emitResponseResult(requestResult.response, requestResult.exceptions).collect { responsePair ->
            val result = responsePair.first
            // Error results overwrite this with the null they carry.
            bizCode = responsePair.second
            when (result) {
                is ResponseResult.Loading -> {
                    // 请求开始
                    LogUtil.debug(TAG, "Request started: emitting Loading")
                }

                is ResponseResult.Success -> {
                    // 请求成功，按推送类型更新推送项
                    LogUtil.debug(TAG, "Request Success pushType: $pushType keysList: ${result.data} bizCode: $bizCode")
                    // Keys are only saved for the full-update and diff-update ranges. Any other
                    // pushType saves nothing but still returns the Success.
                    when (pushType) {
                        // 全量更新
                        DiffRequestPushType.ALL_UPDATE.updateRange -> {
                            // Full update replaces every stored key with this list.
                            PushKeyUtils.replaceAllPushKeys(context, result.data)
                        }
                        // 局部更新
                        DiffRequestPushType.DIFF_UPDATE.updateRange -> {
                            // Diff update hands only the returned keys to replacePartialKeys.
                            PushKeyUtils.replacePartialKeys(context, result.data)
                        }
                    }
                    realResult = result
                }

                is ResponseResult.Error -> {
                    // 请求错误，记录错误结果
                    LogUtil.error(
                        TAG,
                        "Request Error: errorMessage: ${result.errorMessage} errorCode: ${result.code} exceptions: ${result.exceptions}"
                    )
                    realResult = result
                }

                is ResponseResult.RetryAfter -> {
                    LogUtil.debug(TAG, "Request Retry: response Success")
                    realResult = result
                }
            }
        }

        // The caller gets both the result and the business code, which is 0 or 300429 for the
        // results that carry one.
        return realResult to bizCode
    }
}
