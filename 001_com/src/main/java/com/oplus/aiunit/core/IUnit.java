/*
 * Defines the binder contract of one driven unit together with both of its ends. Stub dispatches
 * incoming codes to attach, detach and process, and Proxy marshals those calls from another
 * process. IService's proxy turns the binder returned by drive into an IUnit through
 * IUnit.Stub.asInterface, and a ParamPackage can carry an IUnit as a callback value. Both ends
 * must keep the three codes and each call's read and write order in step.
 */
package com.oplus.aiunit.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * A driven unit as a binder: clients attach their config, run frames and detach. The frame of
 * process comes back with the result in it (AIDL "inout").
 */
public interface IUnit extends IInterface {
    /**
     * This token differs from IService's, so a stub rejects a call meant for the other interface
     * in enforceInterface, and queryLocalInterface finds only IUnit stubs under it.
     */
    String DESCRIPTOR = "com.oplus.aiunit.core.IUnit";

    int attach(ConfigPackage configPackage) throws RemoteException;

    int detach(String configUuid) throws RemoteException;

    int process(FramePackage framePackage) throws RemoteException;

    abstract class Stub extends Binder implements IUnit {
        /**
         * Codes start again at FIRST_CALL_TRANSACTION (1): attach is 1, detach 2 and process 3.
         * The same numbers mean init, attach and detach on IService, so a call sent to the wrong
         * binder is caught by the descriptor check, not by the code.
         */
        static final int TRANSACTION_attach = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_detach = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_process = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process gives the unit object itself, so
         * process then changes the caller's frame directly. Any other binder is wrapped in a new
         * Proxy.
         */
        public static IUnit asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUnit) {
                return (IUnit) local;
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
                case TRANSACTION_attach: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker means the caller passed no config, and attach receives null.
                    ConfigPackage configPackage = data.readInt() != 0 ? ConfigPackage.CREATOR.createFromParcel(data) : null;
                    int result = attach(configPackage);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_detach: {
                    data.enforceInterface(DESCRIPTOR);
                    String configUuid = data.readString();
                    int result = detach(configUuid);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_process: {
                    data.enforceInterface(DESCRIPTOR);
                    FramePackage framePackage = data.readInt() != 0 ? FramePackage.CREATOR.createFromParcel(data) : null;
                    int result = process(framePackage);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The frame is written back after the result so the proxy can refill its own
                    // frame from it. A null frame gets marker 0 and nothing else.
                    if (framePackage != null) {
                        reply.writeInt(1);
                        framePackage.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Wraps a unit binder from another process. Every call blocks on transact with flags 0 and
         * recycles both parcels in finally.
         */
        private static class Proxy implements IUnit {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int attach(ConfigPackage configPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (configPackage != null) {
                        data.writeInt(1);
                        configPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_attach, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int detach(String configUuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // configUuid is written as a plain string, so a null uuid arrives as null.
                    data.writeString(configUuid);
                    remote.transact(TRANSACTION_detach, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int process(FramePackage framePackage) throws RemoteException {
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
                    remote.transact(TRANSACTION_process, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // The result is read first, then the marker. Only a non-null caller frame with
                    // marker 1 is refilled; otherwise the returned frame is left unread and
                    // dropped with the recycled reply.
                    if (reply.readInt() != 0 && framePackage != null) {
                        framePackage.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
