/*
 * Reports the course of a requested unit to a client over binder, and hands over the unit's own
 * binder in onStart. Each Proxy method writes the token, then its arguments in a fixed order, and
 * transacts with its own code. The Stub's onTransact reads the same fields in the same order and
 * calls the matching local method. The five codes count up from FIRST_CALL_TRANSACTION in
 * declaration order, so both ends must share this numbering. Every call is two-way (flags 0) and
 * returns nothing but the exception marker.
 */
package com.oplus.aiunit.core.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.oplus.aiunit.core.IUnit;

/**
 * Tells a client how the unit it asked for fares: started, stopped, failed or destroyed.
 */
public interface IUnitStatusListener extends IInterface {
    String DESCRIPTOR = "com.oplus.aiunit.core.callback.IUnitStatusListener";

    void onStart(IUnit unit, String detectName) throws RemoteException;

    void onStop(String detectName) throws RemoteException;

    void onFail(String detectName, int errCode) throws RemoteException;

    void onDestroy(String detectName, String unitName) throws RemoteException;

    void onFailSpec(String detectName, String unitName, int errCode, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IUnitStatusListener {
        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0 to 4 in declaration order; inserting a method in
         * the middle would shift every later code and break peers that still use the old
         * numbering.
         */
        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStop = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFail = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDestroy = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onFailSpec = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUnitStatusListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUnitStatusListener) {
                return (IUnitStatusListener) local;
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
                case TRANSACTION_onStart: {
                    data.enforceInterface(DESCRIPTOR);
                    // The unit arrives as a raw binder and is wrapped by IUnit.Stub.asInterface,
                    // so the receiver gets the unit object itself if it is local, otherwise a
                    // proxy to it; a null binder gives a null unit.
                    IUnit unit = IUnit.Stub.asInterface(data.readStrongBinder());
                    // detectName is read after the binder because the Proxy writes it second; the
                    // fields are positional, not named.
                    String detectName = data.readString();
                    onStart(unit, detectName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStop: {
                    data.enforceInterface(DESCRIPTOR);
                    String detectName = data.readString();
                    onStop(detectName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFail: {
                    data.enforceInterface(DESCRIPTOR);
                    String detectName = data.readString();
                    int errCode = data.readInt();
                    onFail(detectName, errCode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    String detectName = data.readString();
                    String unitName = data.readString();
                    onDestroy(detectName, unitName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailSpec: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads mirror the writes of onFailSpec: detectName, unitName, errCode, msg;
                    // reading the int at another position would consume part of a string instead.
                    String detectName = data.readString();
                    String unitName = data.readString();
                    int errCode = data.readInt();
                    String msg = data.readString();
                    onFailSpec(detectName, unitName, errCode, msg);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes fall through to Binder.onTransact, which handles the platform's
                    // own codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUnitStatusListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStart(IUnit unit, String detectName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The unit is sent by reference as its binder; a null unit writes a null
                    // binder, which the Stub turns back into null.
                    data.writeStrongBinder(unit != null ? unit.asBinder() : null);
                    data.writeString(detectName);
                    remote.transact(TRANSACTION_onStart, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStop(String detectName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(detectName);
                    remote.transact(TRANSACTION_onStop, data, reply, 0);
                    // Because the call is two-way, readException rethrows a runtime exception that
                    // the listener threw during onStop, so a status report can fail at the sender.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFail(String detectName, int errCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(detectName);
                    data.writeInt(errCode);
                    remote.transact(TRANSACTION_onFail, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDestroy(String detectName, String unitName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(detectName);
                    data.writeString(unitName);
                    remote.transact(TRANSACTION_onDestroy, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool however the call ends,
                    // so neither may be used after this point.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFailSpec(String detectName, String unitName, int errCode, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(detectName);
                    data.writeString(unitName);
                    data.writeInt(errCode);
                    // msg goes last, matching the read order in onTransact; a null msg is written
                    // and read back as null.
                    data.writeString(msg);
                    remote.transact(TRANSACTION_onFailSpec, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
