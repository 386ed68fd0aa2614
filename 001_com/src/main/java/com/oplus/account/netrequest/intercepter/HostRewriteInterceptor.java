/*
 * Sends each request to a region-specific host when the shared AcHostConfigCache singleton has a
 * URL map for the request's original scheme and host. The original host is recorded in the cache
 * first. Then a URL is picked whose map key contains the cache's region, with the "default" entry
 * as the fallback. Only the scheme, host and port are rewritten, so the path and query stay as
 * they were.
 */
package com.oplus.account.netrequest.intercepter;

import android.text.TextUtils;

import com.google.common.collect.m1;
import com.oplus.account.netrequest.bean.AcHostUrlConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import hostconfig.AcHostConfigCache;

/**
 * Host地址改写
 *
 */
public final class HostRewriteInterceptor extends BaseInterceptor {
    private static final String TAG = "AcIntercept.Host";

    /**
     * 拦截器拦截请求进入入口
     *
     * @param chain 请求队列
     * @return response
     */
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (isIgnoreIntercept(request)) {
            m1.h(TAG, "ignore intercept!");
            return chain.proceed(request);
        }

        HttpUrl uri = request.url();
        //获取当前请求的host
        String originHost = uri.scheme() + uri.host();
        String requestHost = "";
        AcHostConfigCache cache = AcHostConfigCache.AcHostConfigCacheHolder.INSTANCE;
        // currentHost is overwritten on every request that is not ignored, so it holds the last
        // host seen, even when no rewrite follows.
        cache.currentHost = originHost;
        // 按当前区域查找对应的host,未匹配到时使用默认host
        if (cache.hostConfigMap.containsKey(originHost)) {
            AcHostUrlConfig config = cache.hostConfigMap.get(originHost);
            String region = cache.region;
            ConcurrentHashMap urlMap = config.urlMap;
            boolean matched = false;
            Iterator iterator = urlMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                // Matching is a case-insensitive substring test that stops at the first hit in the
                // map's iteration order; an empty region matches any key.
                if (key.toUpperCase(Locale.ROOT).contains(region.toUpperCase(Locale.ROOT))) {
                    requestHost = (String) entry.getValue();
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                // If there is no "default" entry this yields null, which the empty check below
                // treats as no match.
                requestHost = (String) urlMap.get("default");
            }
        }
        // 如果host过滤器中没有拿到对应所属区域的host,则不进行重定向,使用原URL请求
        if (TextUtils.isEmpty(requestHost)) {
            m1.h(TAG, "ignore intercept: global domain empty!");
            return chain.proceed(request);
        }
        // The port comes from the parsed target, so a target with no explicit port gets its
        // scheme's default, for example 443 for https.
        m1.h(TAG, "change host to : " + requestHost);
        //读取request内容，生成新的request
        Request newRequest = request.newBuilder()
                .url(uri.newBuilder()
                        .scheme(HttpUrl.parse(requestHost).scheme())
                        .host(HttpUrl.parse(requestHost).host())
                        .port(HttpUrl.parse(requestHost).port())
                        .build())
                .build();
        //重定向请求
        return chain.proceed(newRequest);
    }
}
