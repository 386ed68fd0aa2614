/*
 * Sends content as a signed POST to uploadHost followed by the app id, e.g. host H and app 42 give
 * H/42. Query parameters carry the inherited app key, when non-empty, and a timestamp in seconds.
 * The signature is computed over those parameters before sign is added to a copy, so it never
 * covers itself. OkHttpClientNetworkControl performs the call, and its TrackResponse is returned
 * unchanged.
 */
package app.track.balance

import app.track.net.TrackRequest
import app.track.net.TrackResponse
import com.garberex.appcompat.animation.g
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.upload.net.control.OkHttpClientNetworkControl
import com.oplus.nearx.track.internal.utils.LogUtil
import java.security.SecureRandom

class DebugUploadRequest(appId: Long): BalanceRequestBase(appId) {

    fun sendRequest(uploadHost: String, content: String): TrackResponse {

        val nonceBytes = ByteArray(20)
        SecureRandom().nextBytes(nonceBytes)

        val appKey = getAppKey()

        // Unix seconds: 12,345,678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()

        val params = hashMapOf<String, String>()
        if (appKey.isNotEmpty()) {
            params["app_key"] = appKey
        }
        params["timestamp"] = timestamp

        // sign = hash(signString + content + appSecret)
        val contentBytes = content.toByteArray(Charsets.UTF_8)
        val appSecret = getAppSecret()
        val signBytes = g.a(
            g.a(buildSignString(params)!!.toByteArray(Charsets.UTF_8), contentBytes),
            appSecret.toByteArray(Charsets.UTF_8)
        )
        // A null result from m1.o leaves sign empty rather than failing.
        val sign = m1.o(signBytes) ?: ""

        val newParams = HashMap<String, String>()
        newParams.putAll(params)
        newParams["sign"] = sign

        // Logs the signature and the full parameter map at debug level.
        LogUtil.logger.d("DebugModeUploadRequest", "sendRequest appId[${this.appId}] sign[$sign] newParams=[$newParams]", null)

        val request = TrackRequest(
            "$uploadHost/${this.appId}",
            mutableMapOf(
                "Content-Encoding" to "gzip",
                "Content-Type" to "text/json; charset=UTF-8"
            ),
            mutableMapOf<String, String>().also { it.putAll(newParams) },
            mapOf(
                "CONNECT_TIME_OUT" to 5000,
                "READ_TIME_OUT" to 5000,
                "WRITE_TIME_OUT" to 5000
            ),
            with(m1) { content.compress() },
            "POST",
            sign
        )

        val control = OkHttpClientNetworkControl(this.appId, request)
        return control.sendRequest()
    }

    companion object {
    }
}
