/*
 * Rewrites the scheme and host of outgoing requests from the host configuration in NetGlobals,
 * looked up by the request's scheme-plus-host origin. Requests that opt out through NoIntercept or
 * carry NoDynamicHost pass untouched. A request also passes unchanged if no URL is configured for
 * its origin, or if the configured URL cannot yield both a scheme and a host. Path and query of
 * the original request are kept.
 */
package app.account.interceptors;

import android.text.TextUtils;

import com.platform.account.net.NetGlobals;
import com.platform.account.net.app.AppConfig;
import com.platform.account.net.netrequest.annotation.NoDynamicHost;

import java.io.IOException;

import logging.DebugLog;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import crypto3.PushUtils;

public final class CloudReplaceHostInterceptor extends BaseNoInterceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!shouldIntercept(request)) {
            DebugLog.debug("CloudReplaceHostInterceptor", "no need intercept");
            return chain.proceed(request);
        } else if (((NoDynamicHost) PushUtils.getRequestAnnotation(request, NoDynamicHost.class)) == null) {
            HttpUrl url = request.url();
            String httpUrl = new HttpUrl.Builder().host(url.host()).scheme(url.scheme()).build().toString();
            String host = null;
            // With no app config or an empty region, this takes the "default" hostMap entry;
            // otherwise it asks for the current region's host with "default" passed as the
            // fallback key. It is null when no config exists for this origin.
            String hostUrl = NetGlobals.getHostConfig(httpUrl) != null ? (NetGlobals.appConfig == null || TextUtils.isEmpty(NetGlobals.appConfig.getRegion())) ? NetGlobals.getHostConfig(httpUrl) != null ? (String) NetGlobals.getHostConfig(httpUrl).hostMap.get("default") : null : NetGlobals.getHostConfig(httpUrl).getHostForRegion(NetGlobals.appConfig.getRegion(), "default") : null;
            DebugLog.debug("CloudReplaceHostInterceptor", "url = " + hostUrl);
            if (TextUtils.isEmpty(hostUrl)) {
                return chain.proceed(request);
            }
            String scheme = null;
            if (!TextUtils.isEmpty(hostUrl)) {
                AppConfig appConfig = NetGlobals.appConfig;
                // When the app config turns HTTPS off, the scheme is forced to "http"; otherwise
                // the scheme comes from the configured URL itself.
                if (appConfig != null && !appConfig.isHttps()) {
                    scheme = "http";
                } else {
                    try {
                        // HttpUrl.parse returns null for text that is not a full http or https
                        // URL, which leaves the scheme null.
                        HttpUrl parse = HttpUrl.parse(hostUrl);
                        if (parse != null) {
                            scheme = parse.scheme();
                        }
                    } catch (Exception e) {
                        DebugLog.debug("CloudReplaceHostInterceptor", "exception = " + e.getMessage());
                    }
                }
            }
            if (!TextUtils.isEmpty(hostUrl)) {
                try {
                    HttpUrl parsedHostUrl = HttpUrl.parse(hostUrl);
                    if (parsedHostUrl != null) {
                        host = parsedHostUrl.host();
                    }
                } catch (Exception e) {
                    DebugLog.debug("CloudReplaceHostInterceptor", "exception = " + e.getMessage());
                }
            }
            // Both parts are needed, so a configured value without a scheme, such as "api.host",
            // sends the original request.
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
                return chain.proceed(request);
            }
            HttpUrl build = request.url().newBuilder().scheme(scheme).host(host).build();
            DebugLog.debug("CloudReplaceHostInterceptor", "final url = " + build.toString());
            return chain.proceed(request.newBuilder().url(build).build());
        } else {
            DebugLog.info("CloudReplaceHostInterceptor", "not intercept, no need change host");
            return chain.proceed(request);
        }
    }
}
