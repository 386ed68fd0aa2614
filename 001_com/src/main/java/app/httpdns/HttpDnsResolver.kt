/*
 * Builds an OkHttp Dns whose constructor sets up the HttpDnsNearX library and whose lookups never
 * use that library. Construction reads region and track environment from AppContextProvider,
 * builds a ConfigNearX around the nested handler, log hook and callback types, then calls
 * HttpDnsNearX.init. Any exception in that setup is logged and swallowed, so creating the resolver
 * does not fail.
 */
package app.httpdns

import com.heytap.httpdns.webkit.extension.api.CallbackNearX
import com.heytap.httpdns.webkit.extension.api.ConfigNearX
import com.heytap.httpdns.webkit.extension.api.HttpDnsNearX
import com.heytap.httpdns.webkit.extension.util.DnsEnv
import com.heytap.httpdns.webkit.extension.util.DnsLogLevel
import com.heytap.httpdns.webkit.extension.util.IDnsLogHook
import com.heytap.httpdns.webkit.extension.util.IHttpHandler
import com.oplus.nearx.track.internal.common.TrackEnv
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.utils.LogUtil
import okhttp3.Dns
import java.net.InetAddress

/**
 * Dns that initializes HttpDnsNearX on creation and resolves host names through the system resolver.
 */
class HttpDnsResolver : Dns {
    companion object {}

    init {
        val logHook = DnsLogHook()
        try {
            val config =
                    ConfigNearX.Builder()
                            .setRequestHandler(HttpRequestHandler())
                            .setRegion(AppContextProvider.getRegion())
                            .setApiEnv(
                                    when (AppContextProvider.trackEnv) {
                                        // Only TrackEnv.TEST selects the test DNS environment;
                                        // every other value falls to RELEASE.
                                        TrackEnv.TEST -> DnsEnv.TEST
                                        else -> DnsEnv.RELEASE
                                    }
                            )
                            .setLogLevel(
                                    when (AppContextProvider.trackEnv) {
                                        // Verbose library logging only in the test environment,
                                        // none otherwise.
                                        TrackEnv.TEST -> DnsLogLevel.LEVEL_VERBOSE
                                        else -> DnsLogLevel.LEVEL_NONE
                                    }
                            )
                            .setLogHook(logHook)
                            .build()

            // Without an application context the built config is simply dropped and init is
            // skipped.
            if(AppContextProvider.getContext().applicationContext != null){
                    HttpDnsNearX.init(AppContextProvider.getContext(), config, HttpDnsCallback())
            }

        } catch (e: Exception) {
            // The instance still exists after a failure, and lookup keeps working because it does
            // not depend on this setup.
            LogUtil.logger.e("OkHttpDns", "httpdns initialize failed..${e.message}", e)
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // Resolution goes to the system resolver, which throws UnknownHostException when a name
        // cannot be resolved.
        return Dns.SYSTEM.lookup(hostname)
    }

    class HttpRequestHandler : IHttpHandler

    class DnsLogHook : IDnsLogHook

    class HttpDnsCallback : CallbackNearX


}
