/*
 * Runs a query-interceptor call for kind 0, or delivers a finished call's outcome to a retrofit
 * Callback for any other kind. In the second case, b holds the object whose enclosing call is
 * read, c holds the callback and d holds the response.
 */
package androidx.room;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.io.IOException;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.k_2;
import retrofit2.k_2$b$a;

public final class h_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public h_2(Object target, int kind, Object first, Object second) {
        this.a = kind;
        this.b = target;
        this.c = first;
        this.d = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                QueryInterceptorDatabase.l((QueryInterceptorDatabase) this.b, (SupportSQLiteQuery) this.c, (QueryInterceptorProgram) this.d);
                return;
            default:
                // The callback gets the enclosing call rather than the object stored in b.
                k_2.b call = ((k_2$b$a) this.b).this$0;
                // A call reported as canceled goes to onFailure with an IOException, and the
                // stored response is never passed on.
                if (call.b.isCanceled()) {
                    ((Callback) this.c).onFailure(call, new IOException("Canceled"));
                    return;
                } else {
                    ((Callback) this.c).onResponse(call, (Response) this.d);
                    return;
                }
        }
    }
}
