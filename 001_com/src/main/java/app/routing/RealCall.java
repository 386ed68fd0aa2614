/*
 * Runs a Request through an interceptor list. execute copies the interceptors held by c_2.a(),
 * appends four fixed ones and starts the chain at the first. AsyncCall wraps execute as a
 * Runnable, turns any exception into the default error response, and then reports to the
 * dispatcher whether the run succeeded. ResponseHolder keeps the response it receives.
 */
package app.routing;

import calllog.CallLog;

import com.heytap.epona.Request;
import com.heytap.epona.Response;
import com.heytap.epona.a_2;
import com.heytap.epona.f;
import com.heytap.epona.interceptor.e;
import com.oplus.rensalia.settings.AigcCallSummaryClickListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RealCall {
    public final Request request;
    public final f dispatcher;
    public final AtomicBoolean executed = new AtomicBoolean(false);

    public RealCall(f dispatcher, Request request) {
        this.dispatcher = dispatcher;
        this.request = request;
    }

    public final void execute(a_2 callback, boolean async) {
        // The four appended interceptors always come after those from c_2.a(), in this order.
        ArrayList arrayList = new ArrayList(com.heytap.epona.c_2.a().a);
        arrayList.add(new com.heytap.epona.interceptor.b());
        arrayList.add(new com.heytap.epona.interceptor.d());
        arrayList.add(new e());
        arrayList.add(new com.heytap.epona.interceptor.c_2());

        ArrayList arrayList2 = new ArrayList();
        arrayList2.addAll(arrayList);

        // Four interceptors are always appended, so the list is never empty at this point.
        if (arrayList2.size() > 0) {
            // The first interceptor runs here; the chain continues from index 1.
            InterceptorChain interceptorChain = new InterceptorChain(arrayList2, 1, this.request, callback, async);
            ((com.heytap.epona.d) arrayList2.get(0)).a(interceptorChain);
        } else {
            callback.onReceive(Response.defaultErrorResponse());
        }
    }

    public final class AsyncCall implements Runnable {

        public final a_2 callback;

        public AsyncCall(AigcCallSummaryClickListener aigcCallSummaryClickListener) {
            this.callback = aigcCallSummaryClickListener;
        }

        @Override
        public final void run() {
            a_2 callback = this.callback;
            RealCall realCall = RealCall.this;
            // success stays false if execute throws, so the dispatcher is told that the run
            // failed.
            boolean success = false;
            try {
                try {
                    realCall.execute(callback, true);
                    success = true;
                } catch (Exception exception) {
                    CallLog.error("RealCall", "AsyncCall run failed and exception is %s", exception.toString());
                    callback.onReceive(Response.defaultErrorResponse());
                }
            } finally {
                // This sits in finally, so the dispatcher is notified even if the error callback
                // itself throws.
                realCall.dispatcher.a(this, success);
            }
        }
    }

    /**
     * A callback that only stores the most recent response in a public field, with no
     * synchronization.
     */
    public static final class ResponseHolder implements a_2 {
        public Response response;

        @Override // com.heytap.epona.a_2
        public final void onReceive(Response response) {
            this.response = response;
        }
    }
}
