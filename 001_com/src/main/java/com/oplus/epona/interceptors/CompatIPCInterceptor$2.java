package com.oplus.epona.interceptors;

import com.oplus.epona.Call$Callback;
import com.oplus.epona.ITransferCallback;
import com.oplus.epona.Response;

/**
 * Binder callback that forwards the remote response to the local callback without changing it.
 */
class CompatIPCInterceptor$2 extends ITransferCallback.Stub {
    CompatIPCInterceptor this$0;
    final Call$Callback val$callback;

    public CompatIPCInterceptor$2(CompatIPCInterceptor outer, Call$Callback callback) {
        this.val$callback = callback;
    }

    @Override
    public void onReceive(Response response) {
        this.val$callback.onReceive(response);
    }
}
