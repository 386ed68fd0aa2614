/*
 * Makes sure a host configuration is loaded for the request's scheme-plus-host key before the
 * request proceeds. The thread that flips hostConfigRequesting from false to true does the work.
 * If hostConfigMap lacks the key, it reloads the saved config from NetRequestPrefs when the last
 * fetch is within the stored refresh interval; otherwise it calls requestInitHostConfig through
 * Retrofit and stores the result. It then records the outcome in hostConfigSuccess and calls the
 * registered RefreshListeners. Threads arriving while the flag is set register an
 * AcHostConfigWaiter and wait up to 20 seconds. Every path ends by proceeding the original
 * request.
 */
package com.oplus.account.netrequest.intercepter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.common.collect.m1;
import com.oplus.account.netrequest.bean.AcCommonResponse;
import com.oplus.account.netrequest.bean.AcGetInitHostResponse;
import com.oplus.account.netrequest.bean.AcHostUrlConfig;
import com.oplus.account.netrequest.service.AcInnerRequestService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import netcore.AcHostConfigCache;
import netcore.AcRetrofitHolder;

import crypto3.NetRequestPrefs;

import retrofit2.Retrofit;

/**
 * 获取域名动态配置拦截器
 * 1.1 定义：该拦截器尝试从服务器获取域名配置信息 <br>
 * 1.2 画外：域名配置信息即定义了除默认域名之外的其他域名配置 <br>
 * 1.3 逻辑：<br>
 * 1.3.1 针对同时刻并发请求，通过{@link AtomicBoolean} 保证只有第一个请求会执行拉取逻辑，其他请求注册 {@link RefreshListener} 进行回调等待；拉取结束后同步回调通知等待的并发请求 <br>
 * 1.3.2 针对域名配置缓存内容，会检查做缓存时（或尝试新拉取）后台返回该配置的刷新间隔，在刷新间隔内则不会执行拉取，在间隔外才会重新拉取
 */
public final class AcHostConfigInterceptor extends BaseInterceptor {

    private static final String TAG = "AcIntercept.Init";

    /**
     * Holds the listeners of waiting threads; copy-on-write lets a waiter remove itself during the
     * notification loop without disturbing the iteration.
     */
    public static final CopyOnWriteArrayList refreshListeners = new CopyOnWriteArrayList();
    /**
     * True while one thread is loading the config; compareAndSet on it chooses the single loader.
     */
    public static volatile AtomicBoolean hostConfigRequesting = new AtomicBoolean(false);

    /**
     * Outcome of the most recent load, read by waiting threads after they wake.
     */
    public static volatile AtomicBoolean hostConfigSuccess = new AtomicBoolean(false);

    public Context context;

    /**
     * 监控获取域名配置的刷新监听器
     */
    public interface RefreshListener {
        void onRefresh(boolean isGetHostConfigSuccess);
    }

    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (isIgnoreIntercept(originalRequest)) {
            m1.h(TAG, "ignore intercept!");
            return chain.proceed(originalRequest);
        }
        // A thread arriving while another holds the flag goes to the waiting branch, even if the
        // config for its own host is already cached.
        if (hostConfigRequesting.compareAndSet(false, true)) {
            m1.h(TAG, Thread.currentThread() + ", isGetHostConfigRequesting:"
                    + hostConfigRequesting.get());
            // Starts true, so a key already present in hostConfigMap counts as success with no
            // work done.
            boolean isGetHostConfigSuccess = true;
            // 前后域名拼接的Key
            String hostUrl = originalRequest.url().scheme() + originalRequest.url().host();
            // 判断缓存中都没有该链接的配置信息
            AcHostConfigCache cache = AcHostConfigCache.AcHostConfigCacheHolder.INSTANCE;
            if (!cache.hostConfigMap.containsKey(hostUrl)) {
                long lastRequestTimeSpan = NetRequestPrefs.getInstance(context).preferences.getLong(
                        "key_last_fetch_config_time", 0L);
                long refreshInterval = NetRequestPrefs.getInstance(context).preferences.getLong(
                        "key_refresh_config_interval", 0L);
                long diffTime = AcTimeUtil.getCurrentTime() - lastRequestTimeSpan;
                // The saved config is reused only when diffTime is positive and within the
                // interval. Last fetch at 1000 with interval 600 and now 1400 gives diffTime 400
                // and a reload from prefs; now 1700 gives 700 and a network fetch. With nothing
                // saved, both values are 0, so the fetch path runs.
                if (diffTime > 0 && diffTime <= refreshInterval) {
                    NetRequestPrefs prefs = NetRequestPrefs.getInstance(context);
                    // The saved config is read per host key, with an empty default when nothing is
                    // stored.
                    AcHostUrlConfig config = AcHostUrlConfig.parse(
                            prefs.preferences.getString("key_host_config" + hostUrl, ""));
                    cache.hostConfigMap.put(hostUrl, config);
                    cache.region = NetRequestPrefs.getInstance(context).preferences
                            .getString("key_user_region", "");
                } else {
                    // Builds the shared Retrofit on first use and stores it back in the holder for
                    // later calls.
                    AcRetrofitHolder retrofitHolder = AcRetrofitHolder.AcRetrofitHolderInstance.INSTANCE;
                    Retrofit retrofit = retrofitHolder.retrofit;
                    if (retrofit == null) {
                        synchronized (retrofitHolder) {
                            if (retrofit == null) {
                                retrofit = retrofitHolder.createRetrofit();
                                retrofitHolder.retrofit = retrofit;
                            }
                        }
                    }
                    AcInnerRequestService requestService = retrofit.create(AcInnerRequestService.class);
                    try {
                        // execute runs the call synchronously on this thread, so this request is
                        // held until the config fetch returns.
                        retrofit2.Response<AcCommonResponse<AcGetInitHostResponse>> response =
                                requestService.requestInitHostConfig().execute();
                        // Success needs HTTP 200, a body, a body code of 200 and non-null data;
                        // anything else marks the load as failed.
                        if (HttpURLConnection.HTTP_OK == response.raw().code() && response.body() != null
                                && HttpURLConnection.HTTP_OK == response.body().code
                                && response.body().data != null) {
                            AcGetInitHostResponse parseResponse = response.body().data;
                            if (parseResponse.hostUrlMap == null || parseResponse.hostUrlMap.isEmpty()) {
                                isGetHostConfigSuccess = false;
                            } else {
                                // The same host key used for the map lookup above is passed here.
                                cache.updateHostConfig(context, hostUrl, parseResponse.region,
                                        parseResponse.hostUrlMap);
                                SharedPreferences.Editor editor = NetRequestPrefs.getInstance(context).editor;
                                // Saves the server's refresh interval so the next time check
                                // compares against it.
                                editor.putLong("key_refresh_config_interval", parseResponse.refreshInterval);
                                editor.commit();
                            }
                        } else {
                            isGetHostConfigSuccess = false;
                        }
                    } catch (Exception e) {
                        Log.e("AcHostConfigMgr", String.valueOf(e.getMessage()));
                        isGetHostConfigSuccess = false;
                    }
                }
            }

            // Cleared before the listeners run, so a request arriving after this point can start a
            // new load instead of waiting.
            hostConfigRequesting.set(false);
            // Written before the listeners are called, so a waiter that wakes reads this load's
            // result.
            hostConfigSuccess.set(isGetHostConfigSuccess);
            m1.h(TAG, Thread.currentThread() + ", isGetHostConfigSuccess:"
                    + hostConfigSuccess.get());
            boolean isSuccess = hostConfigSuccess.get();
            // A listener exception is caught, so the loader still proceeds with its own request;
            // listeners after the failing one are not called.
            try {
                for (Object listener : refreshListeners) {
                    ((RefreshListener) listener).onRefresh(isSuccess);
                }
            } catch (Throwable t) {
                m1.f(TAG, Thread.currentThread() + " triggerRefreshListener exception " + t.getMessage());
            }
        } else {
            try {
                m1.h(TAG, Thread.currentThread() + " prepare to wait");
                CountDownLatch latch = new CountDownLatch(1);
                // Registered before await, so a notification sent after this add counts the latch
                // down; a waiter added after the loader has finished notifying gets no callback
                // and returns when the 20-second timeout ends.
                refreshListeners.add(new AcHostConfigWaiter(latch));
                // The await result is ignored, so a timeout and a callback lead to the same path.
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                m1.f(TAG, Thread.currentThread() + "get interrupted exception: " + e.getMessage());
                e.printStackTrace();
                // Restores the interrupt flag that await cleared, so later code on this thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
            m1.h(TAG, Thread.currentThread() + " other request, after await, wait size:"
                    + refreshListeners.size() + ", isGetHostConfigSuccess:" + hostConfigSuccess.get());
            // The two branches differ only in their message; the original request proceeds either
            // way.
            if (hostConfigSuccess.get()) {
                m1.h(TAG, Thread.currentThread() + ", other request retry same request");
            } else {
                m1.h(TAG, Thread.currentThread() + ", other request get host config failed, not retry");
            }
        }
        // Every path, loader or waiter, success or failure, sends the unchanged original request.
        return chain.proceed(originalRequest);
    }
}
