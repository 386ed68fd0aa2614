/*
 * Sends an encrypted config-update request to a cloud server over OkHttp and returns the raw
 * response with timing and retry details. handleRequest first builds encrypted headers from device
 * properties, checks the network, then picks a URL by priority and builds an encrypted JSON body
 * of push keys. The call is then run through retry. The OkHttp client, the update config and the
 * product model are created once on first use and reused by later calls.
 */
package com.oplus.rensalia.update.acdp.configUrl.http

import android.content.Context
import android.os.Build
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.utils.DeviceUtil
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.update.acdp.configUrl.IConfigUrlManager
import com.oplus.rensalia.update.acdp.configUrl.data.RequestException
import com.oplus.rensalia.update.acdp.configUrl.data.RequestResult
import com.oplus.rensalia.update.acdp.configUrl.kms.EncryptUtil
import com.oplus.rensalia.update.acdp.configUrl.model.PushKeyUtils
import com.oplus.rensalia.update.acdp.data.AcdpUpdateConfig
import com.oplus.rensalia.update.acdp.data.ConfigUpdateHighPriorityEvent
import com.oplus.rensalia.update.acdp.data.DiffRequestPushType
import com.oplus.os.OplusBuild
import app.dump.DumpSource
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.delay
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Koin injects frameworkManager, so instances must be created where Koin has been started.
 */
class ConfigUrlHttpClient(private val context: Context) : KoinComponent {

    companion object {
        private const val TAG = "ConfigUrlHttpClient"

        private const val ACDP_UPDATE_CONFIG_NAME = "acdp_update_config"

        /**
         * The release base URL is chosen from the pair below by whether the priority counts as
         * high.
         */
        private const val RELEASE_HIGH_PRIORITY_BASE_URL = "https://config-vip.example/"
        private const val RELEASE_LOW_PRIORITY_BASE_URL = "https://config.example/"

        private const val RELEASE_API_CONFIG_FETCH = "v1/api/config/update"

        private const val DEBUG_BASE_URL = "https://config-test.example/"
        private const val DEBUG_HIGH_PRIORITY_API_CONFIG_FETCH = "vip/v1/api/config/update"
        private const val DEBUG_LOW_PRIORITY_API_CONFIG_FETCH = "v1/api/config/update"

        // timeout when connect to cloud server
        private const val CONNECT_MAX_TIME = 15L

        // timeout when read data from cloud server
        private const val READ_MAX_TIME = 30L

        // timeout when write data to cloud server
        private const val WRITE_MAX_TIME = 15L

        /**
         * At most 2 idle connections are kept, for up to 10 minutes each; responses are cached on
         * disk up to 10 MiB.
         */
        private const val MAX_CONNECTIONS = 2
        private const val MAX_KEEP_ALIVE_DURATION = 10L
        private const val CACHE_SIZE = 10 * 1024 * 1024L // 10MB
    }

    /**
     * Loaded on first access; if no config named acdp_update_config is found, default
     * AcdpUpdateConfig values supply the retry count and interval.
     */
    private val acdpUpdateConfig by lazy {
        ConfigLoaderUtils.getNewestConfig(
            ACDP_UPDATE_CONFIG_NAME,
            AcdpUpdateConfig::class.java
        ) ?: AcdpUpdateConfig()
    }

    private val okHttpClient by lazy { createOkHttpClient() }

    /**
     * Caches the product name after the first non-empty read; if the property reads as empty, it
     * is read again on every call.
     */
    private var model = ""

    private val frameworkManager: DumpSource by inject()

    /**
     * create okHttp
     */
    private fun createOkHttpClient(): OkHttpClient {
        // The HTTP cache lives under the app cache directory.
        val cache = Cache(File(context.cacheDir, "httpCache"), CACHE_SIZE)

        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_MAX_TIME, TimeUnit.SECONDS)
            .readTimeout(READ_MAX_TIME, TimeUnit.SECONDS)
            .writeTimeout(WRITE_MAX_TIME, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectionPool(ConnectionPool(MAX_CONNECTIONS, MAX_KEEP_ALIVE_DURATION, TimeUnit.MINUTES))
            .cache(cache)
            .build()
    }

    /**
     * Runs block up to max(1, maxTryCount) times, waiting delayMs between attempts. Only
     * IOException is caught; any other exception propagates to the caller. For example, with
     * maxTryCount 3 and three ConnectExceptions, attempts 0 and 1 bump retryCount to 1 and 2;
     * attempt 2 hits the last-attempt check and returns null with 3 exceptions and retryCount 2.
     */
    private suspend fun <T> retry(
        maxTryCount: Int,
        delayMs: Long,
        needRetry: (Exception) -> Boolean,
        block: suspend () -> T?,
    ): RetryResult<T> {
        val maxCount = max(1, maxTryCount)
        val requestExceptions = mutableListOf<Exception>()
        var retryCount = 0
        repeat(maxCount) { currentCount ->
            try {
                // A successful attempt returns at once but still carries the exceptions of earlier
                // failed attempts; a block that returns null is also treated as success.
                return RetryResult(block(), requestExceptions, retryCount)
            } catch (e: IOException) {
                requestExceptions.add(e)
                // Stops early on the last attempt, or on an exception the predicate rejects,
                // without waiting.
                if (currentCount >= maxCount - 1 || !needRetry(e)) {
                    LogUtil.errorWithThrowable(TAG, "sendRequest request failed", e)
                    return RetryResult(null, requestExceptions, retryCount)
                }
                retryCount++
                LogUtil.errorWithThrowable(TAG, "request failed, retry $retryCount/${maxCount - 1} after ${delayMs}ms", e)
                delay(delayMs) // suspend delay
            }
        }
        return RetryResult(null, requestExceptions, retryCount)
    }

    /**
     * build the encrypted request body, returns the plain json and the encrypted body
     */
    private fun createEncryptedRequestBody(keys: List<String>): Pair<String, RequestBody> {
        val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        // Produces {"keys":[...]}; an empty list gives {"keys":[]}.
        val jsonBody = JSONObject().apply {
            put("keys", JSONArray(keys))
        }.toString()
        LogUtil.debug(TAG, "createRequestBody $jsonBody")
        // The plain JSON is returned alongside the encrypted body so callers can trace what was
        // sent.
        return Pair(jsonBody, EncryptUtil.encryptKmsRequestBody(jsonBody, jsonMediaType))
    }

    /**
     * build request headers
     */
    private fun createEncryptedRequestHeaders(priority: Int, rangeType: Int): Headers? {
        val duid = DeviceUtil.getDuid(context)
        val region = AppStatusOwner.getRegionCode()

        if (model.isEmpty()) {
            model = SystemPropertiesCompat.get("ro.product.name", "")
        }

        // channel id by product type
        val aipid = when {
            // Checks run in this order, so a product reported as full is channel 0 even if a later
            // check would also match; no match also gives 0.
            AppStatusOwner.isFullProduct() -> 0
            AppStatusOwner.isLightProduct() -> 1
            AppStatusOwner.isLightHighProduct() -> 2
            else -> 0
        }
        val otaVersion = SystemPropertiesCompat.get("ro.build.version.ota", "")
        val otaType = SystemPropertiesCompat.getEnvironment().toString()
        val colorOSVersion = OplusBuild.getOplusOSVERSION().toString()
        val androidVersion = Build.VERSION.SDK_INT.toString()
        val rensaliaVersion = AppStatusOwner.getVersionCode().toString()
        // Joined as name_timestamp from the injected dump source.
        val aiboostVersion = StringBuilder().apply {
            append(frameworkManager.dumpName)
            append("_")
            append(frameworkManager.dumpTimestamp)
        }.toString()
        val memGb = Utils.getTotalMemGb()
        // Unknown or non-positive memory is sent as an empty header value rather than 0.
        val ram = if (memGb > 0) memGb.toString() else ""

        val headers = Headers.Builder()
            .add("duid", duid)
            .add("uregion", region)
            .add("model", model)
            .add("channel-id", aipid.toString())
            .add("ota-version", otaVersion)
            .add("ota-type", otaType)
            .add("coloros-version", colorOSVersion)
            .add("android-version", androidVersion)
            .add("rensalia-version", rensaliaVersion)
            .add("aiboost-version", aiboostVersion)
            .add("ram", ram)
            .add("env", SystemPropertiesCompat.getCloudConfigPreview().toString())
            .add("push-type", rangeType.toString())
            .add("priority", priority.toString())
            .build()

        // Flattened to "duid:v|uregion:v|..." in insertion order before encryption; the encrypted
        // result, not this builder, becomes the request headers.
        val headersStr = headers.joinToString(separator = "|") { header ->
            "${header.first}:${header.second}"
        }

        return EncryptUtil.encryptKmsRequestHeader(headersStr).apply { LogUtil.debug(TAG, "createRequestHeaders $headersStr") }
    }

    /**
     * Only the base URL varies with priority, and the debug.rensalia.acdp.server_url property
     * overrides it when set; the API path is always the release one.
     */
    private fun createRequestUrl(isHighPriority: Int): String {
        val releaseBaseUrl = if (ConfigUpdateHighPriorityEvent.isHighPriority(isHighPriority)) {
            RELEASE_HIGH_PRIORITY_BASE_URL
        } else {
            RELEASE_LOW_PRIORITY_BASE_URL
        }
        val baseUrl = SystemPropertiesCompat.get("debug.rensalia.acdp.server_url", releaseBaseUrl)
        val api = RELEASE_API_CONFIG_FETCH
        LogUtil.debug(TAG, "createRequestUrl api:$api")
        return baseUrl + api
    }

    /**
     * sendRequest remote request
     */
    suspend fun handleRequest(
        priority: Int,
        pushType: Int,
        listener: IConfigUrlManager.RequestListener?,
    ): RequestResult {
        // The start time is taken before headers are built, so the recorded duration includes
        // encryption and key lookup.
        val start = System.currentTimeMillis()
        val headers = createEncryptedRequestHeaders(priority, pushType)
        // Early failures report zero timestamps and zero retries, with a single RequestException
        // explaining the cause.
        if (headers == null) {
            LogUtil.debug(TAG, "sendRequest headers is null")
            return RequestResult(null, 0L, 0L, 0, listOf(RequestException("null request headers")))
        }
        // The network is checked only after headers are built, so header encryption runs even when
        // offline.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtil.debug(TAG, "sendRequest network is unavailable")
            return RequestResult(null, 0L, 0L, 0, listOf(RequestException("network unavailable")))
        }
        val requestUrl = createRequestUrl(priority)
        // a full update sends an empty key list, otherwise all push keys are sent
        val keys = when (pushType) {
            DiffRequestPushType.ALL_UPDATE.updateRange -> emptyList()
            else -> {
                PushKeyUtils.getAllPushKeys(context).map { it.key }
            }
        }
        val (requestJson, encryptBody) = createEncryptedRequestBody(keys)
        // The listener sees the plain JSON before the request is sent, not the encrypted body.
        listener?.onRequestStart(IConfigUrlManager.RequestTraceInfo(requestJson))
        val request = Request.Builder().url(requestUrl).post(encryptBody).headers(headers).build()
        // Only ConnectException and SocketException trigger another attempt. Timeouts raise
        // SocketTimeoutException, which is not a SocketException, so they end the loop at once.
        val retryResult = retry(
            acdpUpdateConfig.networkMaxTryCount,
            acdpUpdateConfig.networkRetryIntervalMs,
            { it is ConnectException || it is SocketException }) {
            // execute blocks the calling thread. HTTP error status codes do not throw, so they
            // count as a successful attempt. The Response is passed to the caller through
            // RequestResult without being closed here.
            okHttpClient.newCall(request).execute()
        }
        // On total failure the value is null and the end timestamp still marks when the last
        // attempt gave up.
        return RequestResult(
            retryResult.value,
            start,
            System.currentTimeMillis(),
            retryResult.retryCount,
            retryResult.exceptions
        )
    }

    /**
     * value is null when every attempt failed; exceptions holds every caught failure in order.
     */
    data class RetryResult<T>(
        val value: T?,
        val exceptions: List<Exception>,
        val retryCount: Int
    )
}
