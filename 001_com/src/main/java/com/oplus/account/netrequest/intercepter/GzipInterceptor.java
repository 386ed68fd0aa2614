/*
 * Gzips outgoing request bodies through GzipRequestBody and marks them with Content-Encoding:
 * gzip. Ignored requests, requests with no body and requests that already name an encoding are
 * passed on unchanged.
 */
package com.oplus.account.netrequest.intercepter;

import com.google.common.collect.m1;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class GzipInterceptor extends BaseInterceptor {
    private static final String TAG = "AcIntercept.Gzip";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Requests flagged by the base class's isIgnoreIntercept skip compression completely.
        if(isIgnoreIntercept(originalRequest)){
            m1.h(TAG,"ignore intercept!");
            return chain.proceed(originalRequest);
        }
        // Skipping any request that already has Content-Encoding keeps a body from being
        // compressed twice.
        if (originalRequest.body() == null
                || originalRequest.header("Content-Encoding") != null) {
            m1.h(TAG,"not interceptor!");
            return chain.proceed(originalRequest);
        }
        // Both sizes are used only for the log, and under OkHttp's RequestBody contract either one
        // can be -1 when the length isn't known.
        long originalRequestBodySize = originalRequest.body().contentLength();
        // header() replaces any Content-Encoding value, and method() keeps the original verb while
        // swapping in the wrapped body.
        Request compressedRequest =
                originalRequest
                        .newBuilder()
                        .header(
                                "Content-Encoding",
                                "gzip")
                        .method(
                                originalRequest.method(),
                                new GzipRequestBody(originalRequest.body()))
                        .build();
        long compressedRequestBodySize = compressedRequest.body().contentLength();
        m1.h(TAG,"compressed, body size from "
                + originalRequestBodySize
                + ""
                + compressedRequestBodySize);
        return chain.proceed(compressedRequest);
    }

}
