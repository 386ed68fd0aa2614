/*
 * A binder interface with one method, onCall(Bundle). Stub is the receiving side. asInterface
 * hands back the local object when the binder lives in this process and otherwise wraps it in
 * Proxy. Proxy writes the interface token and the bundle into a parcel and transacts, and
 * Stub.onTransact reads them back in the same order before calling onCall.
 */
package com.oplus.aiunit.toolkits;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A client's callback for results the service sends as a Bundle.
 */
public interface IAICallback extends IInterface {
    /**
     * Proxy writes this as the interface token and onTransact enforces it, so both ends must use
     * the same string.
     */
    String DESCRIPTOR = "com.oplus.aiunit.toolkits.IAICallback";

    void onCall(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IAICallback {
        static final int TRANSACTION_onCall = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAICallback) {
                return (IAICallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCall: {
                    data.enforceInterface(DESCRIPTOR);
                    // An int flag comes before the bundle: 0 means null, any other value means a
                    // bundle follows. This matches what Proxy.onCall writes.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    onCall(bundle);
                    // This empty no-exception header is what reply.readException in Proxy expects
                    // to read.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAICallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCall(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous: the caller blocks until the remote
                    // onCall returns. readException then rethrows an exception the remote side
                    // wrote into the reply.
                    remote.transact(TRANSACTION_onCall, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are obtained from a pool and recycled in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
