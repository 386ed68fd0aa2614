/*
 * A deferred action that, when invoked, logs the exception together with the url of the given
 * DefaultNetworkControl's request as an error.
 */
package com.oplus.nearx.track.internal.upload.net.control

import com.oplus.nearx.track.internal.utils.LogUtil
import java.lang.Exception

internal class HttpsRequestErrorLogger(
    private val outer: DefaultNetworkControl,
    private val e: Exception
) : Function0<Unit> {
    override fun invoke() {
        LogUtil.logger.e("TAPHTTP_DEFAULT_NetworkAdapter", "Request error $e, url = ${outer.request.url}")
    }
}
