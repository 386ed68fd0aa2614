/*
 * A deferred action that logs the given request URL at debug level each time it is invoked.
 */
package com.oplus.nearx.track.internal.upload.net.control

import com.oplus.nearx.track.internal.utils.LogUtil
import java.net.URL

internal class HttpsRequestUrlLogger(private val url: URL) : Function0<Unit> {
    override fun invoke() {
        LogUtil.logger.d("RequestNet_HttpConnection", "requestUrl=[$url]", null)
    }
}
