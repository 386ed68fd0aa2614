/*
 * Adds shared headers to every request that does not opt out. Basic, extended and config headers
 * are merged into one map, followed by the BizHeaderManager's common headers, so later sources
 * overwrite earlier ones on equal keys. Each non-empty pair is then added to the request. A
 * failure while gathering is logged, and the request goes on with whatever headers were added
 * before it.
 */
package app.account.interceptors;

import android.content.Context;
import android.text.TextUtils;

import com.platform.account.net.utils.DeviceUtils;

import common.ConfigHeaders;
import headers.BasicHeaders;
import headers.ExtendedHeaders;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import logging.DebugLog;
import netconfig.BizHeaderManager;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor extends BaseNoInterceptor {
    public final Context context;
    public final BizHeaderManager config;

    public HeaderInterceptor(Context context, BizHeaderManager config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!shouldIntercept(request)) {
            DebugLog.debug("HeaderInterceptor", "no need intercept");
            return chain.proceed(request);
        }
        try {
            HashMap headers = BasicHeaders.collect(this.context, this.config);
            headers.putAll(ExtendedHeaders.collect(this.context, this.config));
            headers.putAll(ConfigHeaders.collect(this.config));
            // Common headers go in last, so they override any collected header with the same key.
            if (!(this.config == null || this.config.getCommonHeader() == null)) {
                headers.putAll(this.config.getCommonHeader());
            }
            if (!headers.isEmpty()) {
                for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // Pairs with a null or empty key or value are skipped.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        // addHeader appends rather than replaces, so a header already present on
                        // the request ends up with two values.
                        request = request.newBuilder().addHeader(key.trim(), DeviceUtils.toHeaderValue(value.trim())).build();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.error("HeaderInterceptor", e.toString());
        }
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            // Any failure from the rest of the chain, including an IOException, is logged and
            // rethrown wrapped in a new IOException, the only checked type intercept may throw.
            DebugLog.error("HeaderInterceptor", e.toString());
            throw new IOException(e);
        }
    }
}
