/*
 * Handles a server signal carried inside an HTTP 200 response whose parsed body code is 301. The
 * body is parsed with preParseResponse into AcCommonResponse. When its error data holds a
 * non-empty domainConfigMap and a non-empty region, these go to the AcHostConfigCache singleton
 * under a key made from the request's scheme and host. The first response is then closed and the
 * same request is sent again. In every other case the first response is returned.
 */
package com.oplus.account.netrequest.intercepter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.m1;
import com.google.gson.reflect.TypeToken;
import com.oplus.account.netrequest.bean.AcCommonResponse;
import com.oplus.account.netrequest.bean.AcErrorData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import netcore.AcHostConfigCache;

/**
 * 处理返回301逻辑的拦截器
 * 1.1 定义：该拦截器主要负责判断服务器返回的{@link okhttp3.Response} 中的 Code 是否为 301 <br>
 * 1.2 如果Code 为301，则会解析该 Response 获取最新的域名列表，存入缓存 <br>
 * 1.3 已获取的缓存中的域名加密请求合并到当前请求中，返回301，则会在该 {@link AcCode301Interceptor} 中执行重试
 */
public final class AcCode301Interceptor extends BaseInterceptor {

    private static final String TAG = "AcIntercept.Code301";

    public Context context;

    @Nullable
    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (isIgnoreIntercept(originalRequest)) {
            m1.h(TAG, "ignore intercept!");
            return chain.proceed(originalRequest);
        }
        Response response = chain.proceed(originalRequest);
        // Only HTTP 200 is inspected; the 301 checked below is the code inside the parsed body,
        // not the HTTP status.
        if (response != null && HttpURLConnection.HTTP_OK == response.code()) {
            Type responseType = new TypeToken<AcCommonResponse<String>>() { }.getType();
            AcCommonResponse baseResponse = null;
            // A parse failure is caught and leaves baseResponse null, so a malformed body falls
            // through to returning the unchanged response instead of failing the call.
            try {
                baseResponse = preParseResponse(response, responseType);
            } catch (Exception e) {
                m1.h(TAG, "parse CommonResponse in 301 error:" + e.getMessage());
            }
            if (baseResponse != null && baseResponse.error != null
                    && baseResponse.error.errorData != null && 301 == baseResponse.code) {
                // The cache is updated only when the map is non-null and non-empty and the region
                // is non-empty; each failed check returns the first response.
                AcErrorData errorData = (AcErrorData) baseResponse.error.errorData;
                if (errorData == null) {
                    m1.h(TAG, "errorData parse failed return response: " + baseResponse.error.errorData);
                    return response;
                } else if (errorData.domainConfigMap == null || errorData.domainConfigMap.isEmpty()) {
                    m1.h(TAG, "domainConfigMap null or empty return response!");
                    return response;
                } else if (TextUtils.isEmpty(errorData.region)) {
                    m1.h(TAG, "errorData301 empty return response!");
                    return response;
                }
                // Scheme and host are joined with no separator, so scheme "https" and host "h"
                // give "httpsh", the same key form AcHostConfigInterceptor uses for hostConfigMap.
                String originUrl = originalRequest.url().scheme() + originalRequest.url().host();
                m1.h(TAG, "redirect request go to update url by originUrl:" + originUrl);
                AcHostConfigCache.AcHostConfigCacheHolder.INSTANCE.updateHostConfig(context, originUrl,
                        errorData.region, errorData.domainConfigMap);
                // The first response is closed before the retry because its body is never handed
                // back to the caller.
                response.close();
                // The original request is sent again, and whatever comes back is returned without
                // another 301 check here.
                return chain.proceed(originalRequest);
            } else {
                m1.h(TAG, "response or error, errorData null return response! "
                        + ((baseResponse != null) ? baseResponse.code : ""));
                return response;
            }
        } else {
            m1.h(TAG, "response null or code: " + ((response != null) ? response.code() : "")
                    + " return response!");
            return response;
        }
    }
}
