/*
 * Runs a request through a list of interceptors one at a time. Each proceed() gives the
 * interceptor at index a new chain pointing at index + 1, and once the index reaches the end the
 * callback receives an error response.
 */
package app.core;

import com.oplus.epona.Call;
import com.oplus.epona.Interceptor;
import com.oplus.epona.Request;
import com.oplus.epona.Response;

import java.util.ArrayList;

public final class InterceptorChain {

    public final int index;

    public final Request request;

    public final Call.Callback callback;

    public final boolean async;

    public final ArrayList<Interceptor> interceptors = new ArrayList<>();

    public InterceptorChain(
            ArrayList<Interceptor> interceptors,
            int index,
            Request request,
            Call.Callback callback,
            boolean async) {
        // Each chain copies the list, so later changes to the caller's list do not reach chains
        // already built.
        this.interceptors.addAll(interceptors);
        this.index = index;
        this.request = request;
        this.callback = callback;
        this.async = async;
    }

    public final void proceed() {
        // With two interceptors, proceed at index 0 calls interceptor 0 with index 1, then
        // interceptor 1 with index 2, and proceeding at index 2 reports the error.
        if (index >= interceptors.size()) {
            String message =
                    request.getComponentName() + "#" + request.getActionName() + " cannot be proceeded";
            callback.onReceive(Response.errorResponse(message));
        } else {
            InterceptorChain interceptorChain =
                    new InterceptorChain(interceptors, index + 1, request, callback, async);
            Interceptor interceptor = interceptors.get(index);
            interceptor.intercept(interceptorChain);
        }
    }
}
