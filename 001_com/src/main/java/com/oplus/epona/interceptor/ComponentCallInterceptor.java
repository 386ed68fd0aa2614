/*
 * Serves a request in-process when Epona's provider registry holds a handler for its component
 * name, and otherwise passes it on down the chain. Asynchronous calls get their answer through a
 * ComponentCallbackLogger wrapper. Synchronous calls run on the current thread, and their response
 * is debug-logged before it reaches the chain's callback.
 */
package com.oplus.epona.interceptor;

import com.oplus.epona.Call;
import com.oplus.epona.ComponentHandler;
import com.oplus.epona.Epona;
import com.oplus.epona.Interceptor;
import com.oplus.epona.Request;
import com.oplus.epona.Response;

import app.core.InterceptorChain;
import com.oplus.rensalia.base.utils.LogUtil;

public final class ComponentCallInterceptor implements Interceptor {
    @Override
    public final void intercept(InterceptorChain chain) {
        Request request = chain.request;
        ComponentHandler handler = Epona.getInstance().providerRegistry.handlers.get(request.getComponentName());
        if (handler != null) {
            // The calling package is read from the request bundle and logged as an empty string
            // when it is missing.
            String callingPackage = request.getBundle().getString("com.oplus.appplatform.CALLING_PACKAGE_NAME_KEY");
            Call.Callback callback = chain.callback;
            if (chain.async) {
                handler.asyncCall(request, new ComponentCallbackLogger(callingPackage, request, callback));
                return;
            }
            Response response = handler.call(request);
            LogUtil.debug("CallComponentInterceptor", String.format("Caller(%s).Component(%s).Action(%s) response : %s", callingPackage == null ? "" : callingPackage, request.getComponentName(), request.getActionName(), response));
            callback.onReceive(response);
            return;
        }
        // Without a registered handler, the next interceptor in the chain decides how the request
        // is served.
        chain.proceed();
    }
}
