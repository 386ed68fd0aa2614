/*
 * Resolves a transfer binder by key and caches the result in binderCache. On a cache miss inside
 * the platform process, it reads EponaSelfHandler's transfers map. Elsewhere it queries the
 * dispatcher content provider, and if that yields no extras it calls the provider's FIND_TRANSFER
 * method. A found binder is cached and linked to a kind-0 TransferDeathRecipient, which removes
 * the key when the binder dies so that the next lookup fetches it again.
 */
package ipc.transfer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.oplus.epona.Epona;
import com.oplus.rensalia.base.utils.LogUtil;

import handler.EponaSelfHandler;

import java.util.HashMap;

public final class DefaultTransferController {

    /**
     * Maps the key passed to findTransfer to the IBinder found for it.
     */
    public final HashMap binderCache = new HashMap();
    public final IBinder findTransfer(String str) {
        IBinder iBinder = (IBinder) this.binderCache.get(str);
        Bundle bundle = null;
        if (iBinder == null) {
            Context context = Epona.getInstance().context;
            IBinder binder;
            // Inside the platform process the transfer is looked up locally.
            if ("com.oplus.appplatform".equals(context.getPackageName())) {
                binder = (IBinder) EponaSelfHandler.getInstance().transfers.get(str);
            } else {
                Uri uriParse = Uri.parse("content://com.oplus.appplatform.dispatcher/find_transfer/" + str);
                // The binder travels in the cursor's extras, not in its rows. Try-with-resources
                // closes the cursor.
                try (Cursor cursorQuery = context.getContentResolver().query(uriParse, null, null, null)) {
                    if (cursorQuery == null) {
                        LogUtil.warn("ProviderUtils", "Get cursor null.");
                    } else {
                        bundle = cursorQuery.getExtras();
                    }
                } catch (Exception exception) {
                    LogUtil.warn("ProviderUtils", "Get cursor Exception : " + exception);
                    exception.printStackTrace();
                    bundle = null;
                }
                // This fallback runs when the query returned no cursor or no extras, or threw.
                if (bundle == null) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("com.oplus.epona.Dispatcher.TRANSFER_KEY", str);
                    try {
                        bundle = context.getContentResolver().call("com.oplus.appplatform.dispatcher", "com.oplus.epona.Dispatcher.FIND_TRANSFER", (String) null, bundle2);
                    } catch (Exception unused) {
                        LogUtil.warn("ProviderUtils", "failed to call provider: com.oplus.appplatform.dispatcher");
                    }
                }
                // The result is null if both lookups failed or the bundle holds no binder under
                // TRANSFER_VALUE.
                binder = bundle != null ? bundle.getBinder("com.oplus.epona.Dispatcher.TRANSFER_VALUE") : null;
            }
            if (binder != null) {
                this.binderCache.put(str, binder);
                try {
                    // If the binder is already dead, linkToDeath throws and the entry is dropped
                    // from the cache, but the binder is still returned to this caller.
                    binder.linkToDeath(new TransferDeathRecipient(this, str, 0), 0);
                } catch (RemoteException exception) {
                    LogUtil.error("DefaultTransferController", exception.toString());
                    this.binderCache.remove(str);
                }
            } else {
                // A null result is not cached, so every later call repeats the lookup.
                LogUtil.warn("DefaultTransferController", String.format("Get remote binder null. ComponentName : %s", str));
            }
            iBinder = binder;
        }
        return iBinder;
    }
}
