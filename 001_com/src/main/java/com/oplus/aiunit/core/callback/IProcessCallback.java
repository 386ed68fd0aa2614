/*
 * Lets the engine call into a client while a frame is processed and get an answer back. Unlike the
 * one-way callbacks, name returns a string and onCallback returns an int. So the Stub writes each
 * result into the reply after writeNoException, and the Proxy reads it after readException, in
 * that order. Transaction codes count up from FIRST_CALL_TRANSACTION in method order, and
 * asInterface decides whether calls go straight to a local object or through the Proxy.
 */
package com.oplus.aiunit.core.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.oplus.aiunit.core.ParamPackage;

/**
 * A callback the engine calls while it processes a frame. It is set in the frame under
 * "callback::" plus its name, and answers each call with a code.
 */
public interface IProcessCallback extends IInterface {
    String DESCRIPTOR = "com.oplus.aiunit.core.callback.IProcessCallback";

    String name() throws RemoteException;

    int onCallback(ParamPackage pp) throws RemoteException;

    abstract class Stub extends Binder implements IProcessCallback {
        /**
         * name uses FIRST_CALL_TRANSACTION and onCallback the next code; if only one end swapped
         * them, each side would run the other's method.
         */
        static final int TRANSACTION_name = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProcessCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IProcessCallback) {
                return (IProcessCallback) local;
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
                case TRANSACTION_name: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = name();
                    reply.writeNoException();
                    // The result follows the no-exception marker because the Proxy calls
                    // readException before readString; writing the string first would be read as
                    // the exception header.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_onCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag yields null, so onCallback must cope with a null ParamPackage.
                    ParamPackage pp = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    int result = onCallback(pp);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProcessCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String name() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Nothing follows the token: the remote side only checks it and answers with
                    // its name.
                    remote.transact(TRANSACTION_name, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int onCallback(ParamPackage pp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (pp != null) {
                        data.writeInt(1);
                        pp.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onCallback, data, reply, 0);
                    reply.readException();
                    // The int is whatever the remote onCallback returned; if transact or
                    // readException throws, no code is returned at all.
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
