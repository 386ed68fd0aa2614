/*
 * Builds JSON POST requests that carry a sign header, which is a SHA-256 hex digest over the body,
 * path, timestamp and package name, plus device and OS version headers. The client property lazily
 * creates one shared OkHttpClient with default settings for sending them.
 */
package com.oplus.rensalia.statistical.quality.http

import android.content.Context
import android.os.Build
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.DeviceUtil
import com.oplus.os.OplusBuild
import kotlin.collections.arrayListOf
import kotlin.text.toByteArray
import java.nio.charset.StandardCharsets
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

object OkHttpHelper {
    /**
     * Created on first access and reused after that.
     */
    val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    @JvmStatic
    fun buildRequest(context: Context, body: String, env: String, servletPath: String): Request {
        // Read once, so the hashed text and the timestamp header carry the same value.
        val timestamp = System.currentTimeMillis()
        val pkg = context.packageName
        // The fields are joined with '&'. For example, body {}, path /Api/X, timestamp 1000 and
        // package a.b give "{}&post&/api/x&1000&a.b". Only the path is lowercased, using the
        // device's default locale.
        val clearText = "$body&post&${servletPath.lowercase(Locale.getDefault())}&$timestamp&$pkg"
        // Hex encoded SHA-256 of the request fields, empty when hashing fails
        val signature = kotlin.runCatching {
            val digest = DigestUtils.getDigest("SHA-256")
            val hash = digest.digest(clearText.toByteArray(StandardCharsets.UTF_8))
            Hex.encodeHexString(hash)
        }.getOrDefault("")

        val model = SystemPropertiesCompat.get("ro.product.name", "")
        val ota = SystemPropertiesCompat.get("ro.build.version.ota", "")
        val colorOs = OplusBuild.getOplusOSVERSION()
        val android = SystemPropertiesCompat.get("ro.build.version.release", "")
        val sdk = Build.VERSION.RELEASE
        val duid = DeviceUtil.getDuid(context)

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        // The body string is sent unchanged under the JSON media type, and it is the same text
        // that went into the hash.
        val requestBody = body.toRequestBody(mediaType)
        // The URL is env and servletPath joined with no separator, so one of them must supply the
        // slash.
        val request = Request.Builder()
            .url(env + servletPath)
            .addHeader("sign", signature)
            .addHeader("model", model)
            .addHeader("otaVersion", ota)
            .addHeader("colorOSVersion", colorOs.toString())
            .addHeader("androidVersion", android)
            .addHeader("sdkVersion", sdk!!)
            .addHeader("timestamp", timestamp.toString())
            .addHeader("duid", duid)
            .post(requestBody)
            .build()
        return request
    }


    private val SEND_INPUT_INT_ARRAY = arrayListOf(
        0x25,
        0x32,
        0x46,
        0x70,
        0x61,
        0x73,
        0x73,
        0x61,
        0x67,
        0x65,
        0x25,
        0x32,
        0x46,
        0x75,
        0x6E,
        0x43,
        0x72,
        0x79,
        0x70,
        0x74,
        0x25,
        0x32,
        0x46,
        0x6F,
        0x61,
        0x78,
        0x55,
        0x70,
        0x64,
        0x61,
        0x74,
        0x65,
    )
    private val DURATION_INPUT_INT_ARRAY = arrayListOf(
        0x25,
        0x32,
        0x46,
        0x70,
        0x61,
        0x73,
        0x73,
        0x61,
        0x67,
        0x65,
        0x25,
        0x32,
        0x46,
        0x75,
        0x6E,
        0x43,
        0x72,
        0x79,
        0x70,
        0x74,
        0x25,
        0x32,
        0x46,
        0x6F,
        0x61,
        0x78,
        0x49,
        0x6E,
        0x69,
        0x74,
    )
}
