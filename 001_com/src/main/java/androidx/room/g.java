/*
 * Runs one of two static calls with a target and two arguments, chosen by kind.
 */
package androidx.room;

import androidx.sqlite.db.SupportSQLiteQuery;

import com.platform.usercenter.account.ams.clients.AcAccountScheduler;

public final class g implements Runnable {
    public final int a;
    /**
     * Receiver of the chosen call.
     */
    public final Object b;
    /**
     * First argument, a query or a string depending on kind.
     */
    public final Object c;
    /**
     * Second argument; for the default branch it is passed on without a cast.
     */
    public final Object d;

    public g(Object target, int kind, Object first, Object second) {
        this.a = kind;
        this.b = target;
        this.c = first;
        this.d = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                QueryInterceptorDatabase.k((QueryInterceptorDatabase) this.b, (SupportSQLiteQuery) this.c, (QueryInterceptorProgram) this.d);
                return;
            default:
                AcAccountScheduler.dispatchResult((AcAccountScheduler) this.b, (String) this.c, this.d);
                return;
        }
    }
}
