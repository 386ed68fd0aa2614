/*
 * Before a request proceeds, asks HostConfigLoader to load host configuration for the request's
 * origin, unless the request opts out through NoIntercept or carries NoDynamicHost. The request
 * itself is passed on unchanged in every branch; only the loading side effect differs.
 */
package app.account.interceptors;

import com.platform.account.net.HostConfigLoader;
import com.platform.account.net.netrequest.annotation.NoDynamicHost;

import java.io.IOException;

import logging.DebugLog;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import crypto3.PushUtils;

public final class CloudHostConfigInterceptor extends BaseNoInterceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!shouldIntercept(request)) {
            DebugLog.debug("CloudHostConfigInterceptor", "no need intercept");
            return chain.proceed(request);
        } else if (((NoDynamicHost) PushUtils.getRequestAnnotation(request, NoDynamicHost.class)) == null) {
            // Locking on the class serialises loads across all instances and threads, so
            // concurrent requests wait for one another here.
            synchronized (CloudHostConfigInterceptor.class) {
                HttpUrl url = request.url();
                boolean loadHostConfig = HostConfigLoader.loadHostConfig(new HttpUrl.Builder().host(url.host()).scheme(url.scheme()).build().toString());
                DebugLog.info("CloudHostConfigInterceptor", Thread.currentThread() + ", isSuccess:" + loadHostConfig);
            }
            return chain.proceed(request);
        } else {
            DebugLog.info("CloudHostConfigInterceptor", Thread.currentThread() + "not intercept, no need dynamic host");
            return chain.proceed(request);
        }
    }
}
