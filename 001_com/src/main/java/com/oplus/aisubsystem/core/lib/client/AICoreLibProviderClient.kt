/*
 * Queries a library provider through an AiClient API whose name is a fixed prefix followed by the
 * library name. Each query creates an input slot and an output slot. It writes a JSON request into
 * the input slot, where the oap_provider_method field picks the operation, then calls process and
 * parses the JSON left in the output slot. When parsing or the action fails, the id becomes -1 and
 * the path becomes null. The async variants run the same blocking calls inside a coroutine task.
 */
package com.oplus.aisubsystem.core.lib.client

import android.content.Context
import com.oplus.aisubsystem.core.client.AiClient
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.Tasks
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.core.utils.AILog
import org.json.JSONObject

/**
 * 通过 OAP API 访问 Lib 提供者的 Client。
 *
 * rensalia_core_lib_provider_<coreLibName> 为统一前缀，用于 Lib 提供者的 OAP API。
 *
 * @param coreLibName Lib 名字，用于区分不同的 Lib。
 */
class AICoreLibProviderClient(context: Context, coreLibName: String) :
    AiClient(context, "rensalia_core_lib_provider_$coreLibName") {

    /**
     * Matches the prefix the constructor adds, so a client built with coreLibName "x" uses the API
     * "rensalia_core_lib_provider_x".
     */
    companion object {
        @JvmStatic
        fun isProviderOAP(oapApi: String) = oapApi.startsWith("rensalia_core_lib_provider_")
    }

    /**
     * Reads oap_id from the provider's JSON reply. A null or empty string, a missing key or any
     * parse error all give -1, so -1 serves as the single "no id" value.
     */
    private fun parseOapId(jsonResult: String?): Int {
        if (jsonResult.isNullOrEmpty()) return -1
        return try {
            JSONObject(jsonResult).run {
                if (has("oap_id")) getInt("oap_id") else -1
            }
        } catch (e: Throwable) {
            AILog.e("AICoreLibProviderClient", "parseOapId", e)
            -1
        }
    }

    /**
     * get(...).toString() accepts any JSON type, so a numeric path 5 comes back as "5". A missing
     * key, empty input or a parse error gives null.
     */
    private fun parsePath(jsonResult: String?): String? {
        if (jsonResult.isNullOrEmpty()) return null
        return try {
            JSONObject(jsonResult).run {
                if (has("path")) get("path").toString() else null
            }
        } catch (e: Throwable) {
            AILog.e("AICoreLibProviderClient", "parsePath", e)
            null
        }
    }

    /**
     * 获取 OAP ID。
     *
     * @return 当前 Lib 提供者的 OAP ID，若未能获取，则返回 -1。
     */
    fun getOapId(): Int = runAction(object : Action<Int> {
        override fun run(): Int {
            val inputSlot = createInputSlot()
            val outputSlot = createOutputSlot()
            val request = JSONObject().apply {
                put("oap_provider_method", "method_get_oap_id")
            }
            inputSlot.setJsonSource(request.toString())
            // The result code is only logged. The returned value comes only from whatever JSON
            // process left in the output slot, so a failing code with an empty slot still yields
            // -1 through parseOapId.
            val result = process(inputSlot, outputSlot)
            AILog.i("AICoreLibProviderClient", "getOapId: result code = $result")
            return parseOapId(outputSlot.jsonResult)
        }

        // This path is taken when runAction reports an error. It returns the same -1 as a parse
        // failure, so callers cannot tell a transport error from a reply without an id.
        override fun failure(code: ErrorCode, msg: String): Int {
            AILog.e("AICoreLibProviderClient", "getPath failure: errCode = $code, errMsg = $msg")
            return -1
        }
    }) ?: -1

    /** @see getOapId */
    fun getOapIdAsync(): Task<Int> = Tasks.executeInCoroutine(supplier = ::getOapId)

    /**
     * 获取 OAP 路径，即结果中的 path 字段。
     *
     * @return 当前 Lib 提供者的 OAP 路径，若未能获取，则返回 null。
     */
    fun getPath(): String? = runAction(object : Action<String?> {
        override fun run(): String? {
            val inputSlot = createInputSlot()
            val outputSlot = createOutputSlot()
            val request = JSONObject().apply {
                put("oap_provider_method", "method_get_path")
            }
            inputSlot.setJsonSource(request.toString())
            val result = process(inputSlot, outputSlot)
            AILog.i("AICoreLibProviderClient", "getPath: result code = $result")
            return parsePath(outputSlot.jsonResult)
        }

        override fun failure(code: ErrorCode, msg: String): String? {
            AILog.e("AICoreLibProviderClient", "getPath failure: errCode = $code, errMsg = $msg")
            return null
        }
    })

    /** @see [getPath] */
    fun getPathAsync(): Task<String?> = Tasks.executeInCoroutine(supplier = ::getPath)
}
