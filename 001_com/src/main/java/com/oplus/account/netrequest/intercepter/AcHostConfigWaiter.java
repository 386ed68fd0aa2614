/*
 * Links a waiting request thread to the config load in AcHostConfigInterceptor: the thread creates
 * it with a one-count latch, adds it to refreshListeners and awaits the latch until onRefresh
 * counts it down.
 */
package com.oplus.account.netrequest.intercepter;

import com.google.common.collect.m1;

import java.util.concurrent.CountDownLatch;

/**
 * 获取域名配置的回调监听
 */
public final class AcHostConfigWaiter implements AcHostConfigInterceptor.RefreshListener {

    private static final String TAG = "AcIntercept.Init";
    public final CountDownLatch latch;

    public AcHostConfigWaiter(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void onRefresh(boolean isGetHostConfigSuccess) {
        m1.h(TAG, Thread.currentThread() + " other request, in callback to countdown:"
                + isGetHostConfigSuccess);
        // 取消注册
        AcHostConfigInterceptor.refreshListeners.remove(this);
        latch.countDown();
    }
}
