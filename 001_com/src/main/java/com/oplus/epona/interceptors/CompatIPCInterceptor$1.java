/*
 * Binder callback stub built around a chain callback, using the com.heytap.epona ITransferCallback
 * and Response types instead of the com.oplus ones.
 */
package com.oplus.epona.interceptors;

import com.heytap.epona.ITransferCallback;
import com.heytap.epona.Response;
import com.oplus.epona.Call$Callback;

class CompatIPCInterceptor$1 extends ITransferCallback.Stub {
    CompatIPCInterceptor this$0;
    final Call$Callback val$callback;

    public CompatIPCInterceptor$1(CompatIPCInterceptor outer, Call$Callback callback) {
        this.val$callback = callback;
    }

    @Override
    public void onReceive(Response response) {
        throw null;
    }
}
