/*
 * Stand-in for the core of the vendor IPC framework Epona, which no registry serves: components of
 * this process register by name and calls run through the project's interceptors. It compiles with
 * 001_com because it holds the project's own registry, tracker and transfer classes.
 */
package com.oplus.epona;

import android.app.Application;
import android.content.Context;

import com.oplus.epona.interceptor.ComponentCallInterceptor;
import com.oplus.epona.interceptor.IpcCallInterceptor;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.ActivityTracker;
import app.core.InterceptorChain;
import app.core.ProviderRegistry;
import ipc.transfer.DefaultTransferController;

/**
 * The process-wide IPC core that EponaProvider sets up. Components register by name; a call first
 * looks for a component of this process, then for a remote transfer, and otherwise ends in an
 * error response.
 */
public final class Epona {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static final Epona INSTANCE = new Epona();

    public Context context;
    public Application application;
    public final ActivityTracker activityTracker = new ActivityTracker();
    public final ProviderRegistry providerRegistry = new ProviderRegistry();
    public final DefaultTransferController transferController = new DefaultTransferController();
    public final ConcurrentHashMap<String, Object> serviceMap = new ConcurrentHashMap<>();

    private Epona() {
    }

    public static Epona getInstance() {
        return INSTANCE;
    }

    public static void register(ComponentHandler handler) {
        INSTANCE.providerRegistry.handlers.put(handler.getName(), handler);
    }

    public static Call newCall(Request request) {
        return new RealCall(request);
    }

    private static final class RealCall implements Call {
        private final Request request;

        RealCall(Request request) {
            this.request = request;
        }

        @Override
        public Response execute() {
            // Every interceptor answers synchronously on this path, so the holder is filled
            // before proceed() returns.
            Response[] holder = new Response[1];
            proceed(response -> holder[0] = response, false);
            return holder[0];
        }

        @Override
        public void asyncExecute(Call.Callback callback) {
            proceed(callback, true);
        }

        private void proceed(Call.Callback callback, boolean async) {
            ArrayList<Interceptor> interceptors = new ArrayList<>();
            interceptors.add(new ComponentCallInterceptor());
            interceptors.add(new IpcCallInterceptor());
            new InterceptorChain(interceptors, 0, request, callback, async).proceed();
        }
    }
}
