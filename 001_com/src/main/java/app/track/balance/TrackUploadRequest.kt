/*
 * Uploads content to uploadHost/v3_1/track/<appId> as an encrypted, signed POST. The output of
 * content.compress() goes to encryptAes with the app secret; the returned bytes become the body
 * and the returned string the iv parameter. Parameters gather key, brand, iv, nonce, timestamp and
 * SDK version and are signed together with the encrypted bytes, and sign is added only to a copy
 * afterwards. OkHttpClientNetworkControl sends the request, and its TrackResponse is returned.
 */
package app.track.balance

import app.track.net.TrackRequest
import app.track.net.TrackResponse
import com.garberex.appcompat.animation.g
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.upload.net.control.OkHttpClientNetworkControl
import com.oplus.nearx.track.internal.utils.BrandUtils
import com.oplus.nearx.track.internal.utils.LogUtil
import java.security.SecureRandom

class TrackUploadRequest(appId: Long): BalanceRequestBase(appId) {

    fun sendRequest(uploadHost: String, content: String): TrackResponse {
        val contentBytes = with(m1) { content.compress() }

        val encrypt: Pair<ByteArray?, String> = encryptAes(getAppSecret(), contentBytes)
        val iv = encrypt.second

        val random = SecureRandom()
        val nonceBytes = ByteArray(20)
        random.nextBytes(nonceBytes)


        val appKey = getAppKey()
        // nextInt(10000) gives 0..9999, so the nonce ranges from 1000 to 10999, e.g. 0 gives
        // "1000".
        val nonce = (random.nextInt(10000) + 1000).toString()
        val timestamp = (System.currentTimeMillis() / 1000).toString()

        val params = hashMapOf<String, String>()
        if (appKey.isNotEmpty()) {
            params["app_key"] = appKey
        }

        // Brand types 1, 2 and 3 map to short codes; any other value sends "other".
        val brandName = when (BrandUtils.brandType) {
            1 -> "o"
            2 -> "rm"
            3 -> "op"
            else -> "other"
        }

        if (brandName.isNotEmpty()) {
            params["brand"] = brandName
        }

        // Empty iv and app_key values are left out entirely, so they are also absent from the map
        // passed to buildSignString.
        if (iv.isNotEmpty()) {
            params["iv"] = iv
        }

        if (nonce.isNotEmpty()) {
            params["nonce"] = nonce
        }
        params["timestamp"] = timestamp
        params["sdk_version"] = 3042701.toString()


        // sign = hash(signString + encryptedBody + appSecret)
        val appSecret = getAppSecret()
        // A null encryption result is signed as an empty byte array.
        val signBytes = g.a(
            g.a(buildSignString(params)!!.toByteArray(Charsets.UTF_8), encrypt.first ?: ByteArray(0)),
            appSecret.toByteArray(Charsets.UTF_8)
        )
        val sign = m1.o(signBytes) ?: ""

        val newParams = HashMap<String, String>()
        newParams.putAll(params)
        newParams["sign"] = sign

        LogUtil.logger.d("TrackUpload", "TrackUploadRequest sendRequest appId[${this.appId}] sign[$sign] newParams=[$newParams]", null)

        val request = TrackRequest(
            "$uploadHost/v3_1/track/${appId}",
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
            encrypt.first!!,
            "POST",
            sign
        )

        val control = OkHttpClientNetworkControl(this.appId, request)
        return control.sendRequest()
    }
}
