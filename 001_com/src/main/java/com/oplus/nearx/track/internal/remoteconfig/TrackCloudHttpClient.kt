/*
 * Turns a cloud-config request into a TrackRequest, sends it through OkHttpClientNetworkControl
 * under the given appId, and wraps the reply as c_2. Headers come from the request's b and c maps,
 * body entries come from d, and the method is always GET.
 */
package com.oplus.nearx.track.internal.remoteconfig

import com.heytap.nearx.net.ICloudHttpClient
import com.heytap.nearx.net.b
import com.heytap.nearx.net.c_2
import com.oplus.nearx.track.internal.upload.net.control.OkHttpClientNetworkControl
import com.oplus.nearx.track.internal.utils.LogUtil
import app.track.net.TrackRequest

class TrackCloudHttpClient(val appId: Long) : ICloudHttpClient {

    override fun a(request: b): c_2 {
        val headerMap = mutableMapOf<String, String>()
        val otherHeaderMap = mutableMapOf<String, String>()
        val bodyMap = mutableMapOf<String, String>()

        // Cloud config requests are always sent with GET
        val requestMethod = "GET"
        // Only POST and GET are accepted; any other method value would throw here before a request
        // is built.
        if (requestMethod != "POST" && requestMethod != "GET") {
            throw IllegalArgumentException("You should set requestMethod 'POST' or 'GET'")
        }

        // Each value is converted with toString, so the body map holds only strings.
        request.d.forEach { (key, value) ->
            bodyMap[key] = value.toString()
        }

        request.b.forEach { (key, value) ->
            headerMap[key] = value
        }

        otherHeaderMap.putAll(request.c)
        val trackRequest = TrackRequest(
            request.a,
            headerMap,
            otherHeaderMap,
            bodyMap,
            null,
            requestMethod,
            null
        )

        val response = OkHttpClientNetworkControl(appId, trackRequest).sendRequest()
        LogUtil.logger.d("CloudHttpClient", "body=[${response.body}]", null)
        // Body and content length are passed as lambdas that read from the response when they are
        // called, and the last map starts empty.
        return c_2(
            response.code,
            response.message,
            response.header,
            { response.body },
            { response.contentLength },
            mutableMapOf<String, Any>()
        )
    }

}
