/*
 * Defines a Binder callback that reports a state change for an oap identified by name, or for a
 * task identified by its OapTaskConfig, and supplies the marshalling for both sides. A caller
 * obtains an instance through Stub.asInterface. A Proxy method writes its arguments into a Parcel
 * in a fixed order and sends them one-way, so the caller neither waits nor reads a reply. On the
 * receiving side, Stub.onTransact checks the interface token, reads the same fields in the same
 * order and calls the subclass's implementation. Default ignores both callbacks.
 */
package com.oplus.rensalia.schedule.data;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.oplus.aiunit.schedule.data.OapTaskConfig;

public interface IOapStateCallback extends IInterface {
    /**
     * Written as the interface token by Proxy and checked by Stub, so both sides must use the same
     * string.
     */
    String DESCRIPTOR = "com.oplus.rensalia.schedule.data.IOapStateCallback";

    void onOapStateChanged(String oapName, int state, Bundle extras) throws RemoteException;

    void onTaskStateChanged(OapTaskConfig config, int state, String message, int code, Bundle extras);

    public static abstract class Stub extends Binder implements IOapStateCallback {
        /**
         * Proxy and Stub must agree on these codes; 1 equals FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onOapStateChanged = 1;
        static final int TRANSACTION_onTaskStateChanged = 2;

        /**
         * Within the same process, queryLocalInterface finds the Stub attached in its constructor,
         * and that Stub is returned for direct calls; otherwise the binder is wrapped in a Proxy.
         * A null binder yields null.
         */
        public static IOapStateCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IOapStateCallback)) {
                return new Proxy(binder);
            }
            return (IOapStateCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call transactions carry a token; INTERFACE_TRANSACTION is answered below with
            // the descriptor instead.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != INTERFACE_TRANSACTION) {
                OapTaskConfig oapTaskConfig = null;
                if (code == TRANSACTION_onOapStateChanged) {
                    // Reads in the order Proxy writes: name, state, then a 0/1 flag and the Bundle
                    // only when the flag is nonzero.
                    onOapStateChanged(data.readString(), data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                } else if (code != TRANSACTION_onTaskStateChanged) {
                    // Any code other than 1 or 2 falls through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                } else {
                    // A zero flag means the sender passed a null config, so null is delivered.
                    if (data.readInt() != 0) {
                        oapTaskConfig = OapTaskConfig.CREATOR.createFromParcel(data);
                    }
                    onTaskStateChanged(oapTaskConfig, data.readInt(), data.readString(), data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        public static class Proxy implements IOapStateCallback {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onOapStateChanged(String oapName, int state, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(oapName);
                    data.writeInt(state);
                    // The 1/0 flag tells the reader whether a Bundle follows; for null extras only
                    // 0 is written, and the Stub delivers null.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way, so the reply parcel is null and this returns without waiting for
                    // the callee.
                    this.mRemote.transact(TRANSACTION_onOapStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the Parcel returns to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onTaskStateChanged(OapTaskConfig config, int state, String message, int code, Bundle extras) {
                // This method declares no RemoteException, so any throwable from transact is
                // caught and passed to rethrow, which throws it unchanged without wrapping.
                try {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Same presence-flag scheme as extras, applied to the config.
                        if (config != null) {
                            data.writeInt(1);
                            config.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        data.writeInt(state);
                        data.writeString(message);
                        data.writeInt(code);
                        if (extras != null) {
                            data.writeInt(1);
                            extras.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        this.mRemote.transact(TRANSACTION_onTaskStateChanged, data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Rethrows checked exceptions that this method does not declare.
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface can return it directly within
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }
    }

    /**
     * No-op implementation: asBinder gives null and both callbacks do nothing.
     */
    class Default implements IOapStateCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onOapStateChanged(String oapName, int state, Bundle extras) {
        }

        @Override
        public void onTaskStateChanged(OapTaskConfig config, int state, String message, int code, Bundle extras) {
        }
    }
}
