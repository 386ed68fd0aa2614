/*
 * One step of an interceptor chain. proceed hands the interceptor at index a new chain that points
 * at index + 1 and carries the same request, callback and async flag. Once index reaches the list
 * size, the callback receives the default error response instead. Each chain copies the list into
 * its own ArrayList.
 */
package app.routing;

import com.heytap.epona.Request;
import com.heytap.epona.Response;
import com.heytap.epona.a_2;

import java.util.ArrayList;

public final class InterceptorChain {
    public final int index;
    public final Request request;
    public final a_2 callback;
    public final boolean async;
    public final ArrayList interceptors = new ArrayList();

    public InterceptorChain(ArrayList arrayList, int index, Request request, a_2 callback, boolean async) {
        this.interceptors.addAll(arrayList);
        this.index = index;
        this.request = request;
        this.callback = callback;
        this.async = async;
    }

    public final void proceed() {
        ArrayList arrayList = this.interceptors;
        int size = arrayList.size();
        int index = this.index;
        if (index < size) {
            ((com.heytap.epona.d) arrayList.get(index)).a(new InterceptorChain(arrayList, index + 1, this.request, this.callback, this.async));
        } else {
            this.callback.onReceive(Response.defaultErrorResponse());
        }
    }
}
