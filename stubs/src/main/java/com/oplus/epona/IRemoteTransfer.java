/*
 * Stand-in for the Epona binder interface com.oplus.epona.IRemoteTransfer, which no registry
 * serves: carries a Request to the process that owns the component, answered directly (call) or
 * through an ITransferCallback (asyncCall).
 */
package com.oplus.epona;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteTransfer extends IInterface {
    Response call(Request request) throws RemoteException;

    void asyncCall(Request request, ITransferCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteTransfer {
        static final String DESCRIPTOR = "com.oplus.epona.IRemoteTransfer";
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_asyncCall = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteTransfer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteTransfer) {
                return (IRemoteTransfer) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_call: {
                    data.enforceInterface(DESCRIPTOR);
                    Response response = call(data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    if (response != null) {
                        reply.writeInt(1);
                        response.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_asyncCall: {
                    data.enforceInterface(DESCRIPTOR);
                    Request request = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                    asyncCall(request, ITransferCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IRemoteTransfer {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static void writeRequest(Parcel data, Request request) {
                data.writeInterfaceToken(DESCRIPTOR);
                if (request != null) {
                    data.writeInt(1);
                    request.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public Response call(Request request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    writeRequest(data, request);
                    remote.transact(TRANSACTION_call, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Response.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void asyncCall(Request request, ITransferCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    writeRequest(data, request);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_asyncCall, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
