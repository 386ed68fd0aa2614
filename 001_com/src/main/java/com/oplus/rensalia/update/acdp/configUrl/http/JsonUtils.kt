package com.oplus.rensalia.update.acdp.configUrl.http

import com.google.gson.Gson
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.update.acdp.configUrl.data.ResponseRetryAfter
import com.oplus.rensalia.update.acdp.data.PushKey
import com.oplus.rensalia.update.acdp.data.ResponseSuccess
import org.json.JSONObject

object JsonUtils {
    private val gson = Gson() // 复用 Gson 实例
    private const val TAG = "JsonUtils"

    /**
     * 将 JSON 字符串解析为 List<PushKey> 对象
     * @param json 输入的 JSON 字符串
     * @return PushKey 列表，解析失败或无数据时返回 null
     */
    @JvmStatic
    fun parsePushKeyJson(json: String): List<PushKey>? {
        // Any exception from Gson, including malformed JSON, becomes null here, as does a missing
        // data or keys. An empty keys array still yields an empty list.
        return runCatching {
            val responseSuccess: ResponseSuccess? = gson.fromJson(json, ResponseSuccess::class.java)
            responseSuccess?.data?.keys?.mapNotNull { item ->
                // 对每个元素进行安全包装
                runCatching {
                    val fileName = item.key.substringBefore("|")
                    PushKey(
                        id = fileName,
                        key = item.key,
                        unitType = item.unitType,
                        url = item.url,
                        fileDownloadPriority = item.fileDownloadPriority
                    )
                }.onFailure {
                    LogUtil.error(TAG, "Failed to parse item: ${item.key}, error: ${it.message}")
                }.getOrNull() // 解析失败的项返回 null，跳过不抛异常
            }
        }.getOrNull() ?: run {
            LogUtil.error(TAG, "parsePushKeyJson error")
            null
        }
    }

    /**
     * 解析 JSON 中的 code 字段值
     * @param json 包含 code 字段的 JSON 字符串
     * @return code 的整数值
     */
    @JvmStatic
    fun parseResponseCode(json: String): Int {
        // A missing or non-numeric code reads as 0, the value callers treat as success. Malformed
        // JSON throws from the JSONObject constructor, since nothing here catches it.
        return JSONObject(json).optInt("code", 0)
    }

    /**
     * 解析 JSON 中的 retryAfter 字段值
     * @param json 输入的 JSON 字符串
     * @return retryAfter 的值，解析失败或无数据时返回 null
     */
    @JvmStatic
    fun parseRetryAfterJson(json: String): String? {
        // Malformed JSON, or a missing data or retryAfter, all return null.
        return runCatching {
            val result: ResponseRetryAfter? = gson.fromJson(json, ResponseRetryAfter::class.java)
            result?.data?.retryAfter
        }.getOrNull() ?: run {
            LogUtil.error(TAG, "parseRetryAfterJson error")
            null
        }
    }
}
