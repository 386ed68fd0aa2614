/*
 * Wraps a chain callback so that each asynchronous component response is debug-logged with the
 * caller, component and action under the CallComponentInterceptor tag. The same response object is
 * then handed to the wrapped callback.
 */
package com.oplus.epona.interceptor;

import com.oplus.epona.Call;
import com.oplus.epona.Request;
import com.oplus.epona.Response;

import com.oplus.rensalia.base.utils.LogUtil;

public final class ComponentCallbackLogger implements Call.Callback {
    public final Call.Callback callback;
    public final String callingPackage;
    public final Request request;

    public ComponentCallbackLogger(String callingPackage, Request request, Call.Callback callback) {
        this.callingPackage = callingPackage;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void onReceive(Response response) {
        LogUtil.debug("CallComponentInterceptor", String.format("Caller(%s).Component(%s).Action(%s) response : %s", this.callingPackage == null ? "" : this.callingPackage, this.request.getComponentName(), this.request.getActionName(), response));
        // Logging happens first, so the log line appears even if the wrapped callback throws.
        this.callback.onReceive(response);
    }
}
