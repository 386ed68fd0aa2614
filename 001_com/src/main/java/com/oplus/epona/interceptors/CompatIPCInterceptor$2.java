/*
 * Binder callback stub that receives the reply to an asynchronous remote call and passes the
 * Response directly to the wrapped chain callback. IpcCallInterceptor builds it with a null outer
 * reference.
 */
package com.oplus.epona.interceptors;

import com.oplus.epona.Call;
import com.oplus.epona.ITransferCallback;
import com.oplus.epona.Response;

public class CompatIPCInterceptor$2 extends ITransferCallback.Stub {
    Object this$0;
    final Call.Callback val$callback;

    public CompatIPCInterceptor$2(Object outer, Call.Callback callback) {
        this.val$callback = callback;
    }

    @Override
    public void onReceive(Response response) {
        this.val$callback.onReceive(response);
    }
}
