package ipc.transfer;

import android.os.IBinder;

import com.heytap.epona.ipc.local.RemoteTransfer;

public final class TransferDeathRecipient implements IBinder.DeathRecipient {
    public final int kind;
    public final String key;
    public final Object owner;

    public TransferDeathRecipient(Object obj, String str, int kind) {
        this.kind = kind;
        this.owner = obj;
        this.key = str;
    }

    @Override
    public final void binderDied() {
        // Kind 0 drops the dead binder from the controller's cache, so the next findTransfer looks
        // it up again. Any other kind drops the key from the RemoteTransfer. owner must match the
        // kind, or the cast throws.
        switch (this.kind) {
            case 0:
                ((DefaultTransferController) this.owner).binderCache.remove(this.key);
                break;
            default:
                ((RemoteTransfer) this.owner).removeRemoteTransfer(this.key);
                break;
        }
    }
}
