/*
 * Turns a TrackRequest's url and params into a java.net.URL. Subclasses share the request through
 * the request property and call buildUrl before sending.
 */
package com.oplus.nearx.track.internal.upload.net.control

import com.google.common.collect.m1
import com.oplus.nearx.track.internal.utils.LogUtil
import java.net.URL
import app.track.net.TrackRequest

abstract class BaseNetworkControl(val request: TrackRequest) {

    fun buildUrl(): URL {
        var urlEncodedParams = ""
        var urlStr = request.url
        if (urlStr.contains("?")) {
            urlEncodedParams = ""
        }
        // Each entry is appended as key=value after the current string, in the map's iteration
        // order.
        for ((key, value) in request.params) {
            urlStr += urlEncodedParams + key + "=" + value
            urlEncodedParams = ""
        }
        // A malformed string makes the URL constructor throw MalformedURLException to the caller.
        val url = URL(urlStr)
        m1.n {
            LogUtil.logger.d("TrackUpload", "sendRequest url=[$url]", null)
        }
        return url
    }
}
