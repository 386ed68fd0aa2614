/*
 * Stand-in for the older Epona transfer registry com.heytap.epona.ipc.local.RemoteTransfer, which
 * no registry serves: the transfer binders by component name, one dropped when its process dies.
 */
package com.heytap.epona.ipc.local;

import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

public final class RemoteTransfer {
    private final ConcurrentHashMap<String, IBinder> transfers = new ConcurrentHashMap<>();

    public void removeRemoteTransfer(String componentName) {
        transfers.remove(componentName);
    }
}
