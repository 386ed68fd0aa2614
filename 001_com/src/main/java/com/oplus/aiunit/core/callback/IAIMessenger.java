/*
 * Sends frame packages to a client across processes. A caller turns the client's binder into an
 * IAIMessenger with asInterface and calls send. If the object lives in another process, the Proxy
 * writes the package into a Parcel and transacts with TRANSACTION_send. On the other side,
 * Stub.onTransact reads the package back and calls the local send. Both ends rely on the same
 * descriptor token and on the 1/0 null flag written before the package.
 */
package com.oplus.aiunit.core.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.oplus.aiunit.core.FramePackage;

/**
 * Carries messages of a running unit (status, partial results) to its client, each as a
 * frame package.
 */
public interface IAIMessenger extends IInterface {
    String DESCRIPTOR = "com.oplus.aiunit.core.callback.IAIMessenger";

    void send(FramePackage framePackage) throws RemoteException;

    abstract class Stub extends Binder implements IAIMessenger {
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in the same process return
            // this object, so asInterface skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAIMessenger asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAIMessenger) {
                return (IAIMessenger) local;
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
                case TRANSACTION_send: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int mirrors the Proxy's null flag: 0 means the sender passed
                    // null, so send receives null instead of reading a package that was never
                    // written.
                    FramePackage framePackage = data.readInt() != 0 ? FramePackage.CREATOR.createFromParcel(data) : null;
                    send(framePackage);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAIMessenger {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void send(FramePackage framePackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (framePackage != null) {
                        data.writeInt(1);
                        framePackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call: the caller blocks until the remote send
                    // returns, and readException then rethrows any exception the other side
                    // recorded in the reply.
                    remote.transact(TRANSACTION_send, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
