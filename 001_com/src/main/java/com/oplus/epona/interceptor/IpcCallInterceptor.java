/*
 * Sends a request to another process when Epona's transfer controller finds a binder for its
 * component, and otherwise hands it to the next interceptor. Asynchronous calls route the remote
 * reply through CompatIPCInterceptor$2, which relays it to the chain callback. Synchronous calls
 * pass the remote result straight to that callback. A RemoteException is logged and turned into
 * the default error response, so the caller still receives exactly one reply.
 */
package com.oplus.epona.interceptor;

import android.os.RemoteException;

import com.oplus.epona.Call;
import com.oplus.epona.Epona;
import com.oplus.epona.IRemoteTransfer;
import com.oplus.epona.Interceptor;
import com.oplus.epona.Request;
import com.oplus.epona.Response;
import com.oplus.epona.interceptors.CompatIPCInterceptor$2;

import app.core.InterceptorChain;
import com.oplus.rensalia.base.utils.LogUtil;

public final class IpcCallInterceptor implements Interceptor {
    @Override
    public final void intercept(InterceptorChain chain) {
        IRemoteTransfer transfer = IRemoteTransfer.Stub.asInterface(Epona.getInstance().transferController.findTransfer(chain.request.getComponentName()));
        if (transfer != null) {
            Call.Callback callback = chain.callback;
            Request request = chain.request;
            try {
                if (chain.async) {
                    // The stub gets a null outer reference because it only needs the callback.
                    transfer.asyncCall(request, new CompatIPCInterceptor$2(null, callback));
                } else {
                    callback.onReceive(transfer.call(request));
                }
            } catch (RemoteException exception) {
                LogUtil.error("IPCInterceptor", String.format("fail to call %s#%s and exception is %s", request.getComponentName(), request.getActionName(), exception.toString()));
                callback.onReceive(Response.defaultErrorResponse());
            }
        } else {
            chain.proceed();
        }
    }
}
