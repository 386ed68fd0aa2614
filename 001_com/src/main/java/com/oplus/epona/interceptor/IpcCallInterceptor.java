package com.oplus.epona.interceptor;

import android.os.RemoteException;

import com.oplus.epona.Call$Callback;
import com.oplus.epona.Epona;
import com.oplus.epona.IRemoteTransfer;
import com.oplus.epona.Interceptor2;
import com.oplus.epona.Request;
import com.oplus.epona.Response;

import app.core.InterceptorChain;
import logging.Logger2;

/**
 * Routes the request over Binder when a transfer is registered for its component. Otherwise it
 * passes the request down the chain.
 */
public final class IpcCallInterceptor implements Interceptor2 {
    @Override
    public final void intercept(InterceptorChain chain) {
        // AIDL asInterface returns null for a null binder, so a component without a transfer
        // reaches chain.proceed().
        IRemoteTransfer transfer = IRemoteTransfer.Stub.asInterface(Epona.getInstance().transferController.findTransfer(chain.request.getComponentName()));
        if (transfer != null) {
            Call$Callback callback = chain.callback;
            Request request = chain.request;
            // A RemoteException on either path is logged and turned into the default error
            // response, so the caller still gets one callback.
            try {
                if (chain.async) {
                    transfer.asyncCall(request, new IPCInterceptor$1(this, callback));
                } else {
                    callback.onReceive(transfer.call(request));
                }
            } catch (RemoteException exception) {
                Logger2.logError("IPCInterceptor", "fail to call %s#%s and exception is %s", request.getComponentName(), request.getActionName(), exception.toString());
                callback.onReceive(Response.defaultErrorResponse());
            }
        } else {
            chain.proceed();
        }
    }
}
