/*
 * Stand-in for Epona's own service in the platform process (handler.EponaSelfHandler), which no
 * registry serves: it holds the transfer binders by component name, which lookups inside the
 * platform process read without a provider query.
 */
package handler;

import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

public final class EponaSelfHandler {
    private static final EponaSelfHandler INSTANCE = new EponaSelfHandler();

    public final ConcurrentHashMap<String, IBinder> transfers = new ConcurrentHashMap<>();

    private EponaSelfHandler() {
    }

    public static EponaSelfHandler getInstance() {
        return INSTANCE;
    }
}
