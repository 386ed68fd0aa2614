/*
 * When invoked, makes the given SSL context's socket factory the process-wide default for
 * HttpsURLConnection instances created afterwards.
 */
package com.oplus.nearx.track.internal.upload.net.control

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

internal class HttpsSslSocketFactoryInstaller(private val sslContext: SSLContext) :
    Function0<Unit> {
    override fun invoke() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }
}
