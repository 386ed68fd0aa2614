/*
 * Sends a TrackRequest through one OkHttpClient shared by every instance and converts the reply
 * into a TrackResponse. The client is built once when the companion object initializes, with
 * optional TLS setup, an HTTP DNS resolver when the needed classes are present, 10-second timeouts
 * and a CloudCtrlUpdateInterceptor. Each instance owns a Request.Builder, which sendRequest fills
 * with the URL from buildUrl and the headers from addHeaders before executing the call
 * synchronously. Failures come back as a 400 response instead of an exception.
 */
package com.oplus.nearx.track.internal.upload.net.control

import android.content.Context
import android.net.SSLSessionCache
import cloudconfig.interceptor.CloudCtrlUpdateInterceptor
import com.google.common.collect.m1
import com.heytap.httpdns.webkit.extension.api.HttpDnsNearX
import com.heytap.nearx.protobuff.wire.b
import com.heytap.taphttp.env.SnakeHost
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.utils.LogUtil
import app.httpdns.HttpDnsResolver
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import app.track.net.TrackRequest
import app.track.net.TrackResponse

internal class OkHttpClientNetworkControl(
    timestamp: Long,
    trackRequest: TrackRequest
) : BaseNetworkControl(trackRequest) {

    private val requestBuilder = Request.Builder()

    companion object {
        // Referencing HttpDnsNearX's class throws if the library is absent at runtime, so this
        // flag records whether it can be used.
        private val isHttpDnsAvailable: Boolean = try {
            HttpDnsNearX::class.java
            true
        } catch (e: Throwable) {
            false
        }

        private val client: OkHttpClient

        init {
            // Same probe for SnakeHost; HttpDnsResolver is installed only when both probes
            // succeed.
            val hasHostEnv: Boolean = try {
                SnakeHost.HOST_RLS
                true
            } catch (e: Throwable) {
                false
            }

            client = OkHttpClient.Builder()
                .apply {
                    val trustManager = b.g()
                    var sslSocketFactory: SSLSocketFactory? =
                        if (trustManager != null) b.c(trustManager, sessionCache) else null
                    val s = SSLContext.getInstance("TLS")
                    s.init(null, null, null)
                    // A custom socket factory is set only when trustManager is non-null. It comes
                    // from b.c with the session cache, or from a default-initialized TLS context
                    // if that gives null.
                    if (trustManager != null) {
                        if (sslSocketFactory == null) {
                            sslSocketFactory = s.socketFactory
                        }
                        if (sslSocketFactory != null) {
                            sslSocketFactory(sslSocketFactory, trustManager)
                        }
                    }
                    if (isHttpDnsAvailable && hasHostEnv) {
                        dns(HttpDnsResolver())
                    }
                }
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .addInterceptor(CloudCtrlUpdateInterceptor())
                .build()
        }

        // It has no backing field, so the init block above can read it even though it is declared
        // later. Each read creates a new cache over the app-private track_sslcache directory, or
        // gives null if that throws.
        private val sessionCache: SSLSessionCache?
            get() {
                return try {
                    SSLSessionCache(AppContextProvider.getContext().getDir("track_sslcache", Context.MODE_PRIVATE))
                } catch (e: Throwable) {
                    null
                }
            }
    }

    /**
     * addHeader appends rather than replaces, so running this twice on one instance repeats every
     * header. A missing sign is sent as an empty value.
     */
    fun addHeaders() {
        request.header.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        requestBuilder.addHeader("sign", request.sign ?: "")
    }

    fun sendRequest(): TrackResponse {
        try {
            val urlConnection = buildUrl()
            m1.n { LogUtil.logger.d("RequestNet_OKHttp", "requestUrl=[$urlConnection]", null) }
            addHeaders()
            // Only the exact string "POST" selects the post branch; any other value, including
            // lowercase "post", sends a GET.
            val requestMethodPost: Boolean = request.requestMethod == "POST"
            val httpRequest = if (requestMethodPost) {
                requestBuilder.url(urlConnection)
                    .apply {
                        request.body?.let { post(RequestBody.create(null, it)) }
                    }.build()
            } else {
                requestBuilder.url(urlConnection).get().build()
            }
            // execute blocks the calling thread until a response or a failure arrives.
            val response = client.newCall(httpRequest).execute()
            return TrackResponse(
                response.code(),
                response.message(),
                response.headers().toMultimap().filter { !it.value.isNullOrEmpty() }.mapValues { it.value.joinToString() }.toMutableMap(),
                response.body()?.bytes() ?: ByteArray(0),
                response.body()?.contentLength() ?: 0L, request.configs)
        } catch (e: Exception) {
            // Any Exception, such as a malformed URL from buildUrl or an I/O failure, is reported
            // as status 400 with the exception message, empty headers and an empty body.
            m1.n { LogUtil.logger.e("OkHttpClientNetwork", "Request error $e, url = ${request.url}") }
            return TrackResponse(
                400,
                e.message ?: "",
                LinkedHashMap<String, String>(),
                ByteArray(0),
                0, request.configs
            )
        }
    }
}
