/*
 * Binder interface that reports a unit download to a listener: a request for permission, the start
 * with its size, progress, completion and failure. Stub decodes incoming transactions into calls
 * on an implementation. Proxy encodes each call into a Parcel and sends it through a remote
 * IBinder. Default does nothing. onRequestDownload passes along an IAllowDownloadCaller, so the
 * listener can answer through that object's allowDownload or refuseDownload. For every method, the
 * order in which Proxy writes the arguments must match the order in which onTransact reads them.
 */
package com.oplus.rensalia.core.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method throws RemoteException because a call made through Proxy crosses a process boundary
 * and can fail in transport.
 */
public interface IUnitUpdateCallback extends IInterface {
    public static final String DESCRIPTOR = "com.oplus.rensalia.core.callback.IUnitUpdateCallback";

    void onDownloadFailed(int code, String message) throws RemoteException;

    void onDownloadFinished(String unit) throws RemoteException;

    void onDownloadProgressUpdate(String unit, long current, long total) throws RemoteException;

    void onRequestDownload(IAllowDownloadCaller iAllowDownloadCaller) throws RemoteException;

    void onStartDownload(String unit, long size) throws RemoteException;

    public static abstract class Stub extends Binder implements IUnitUpdateCallback {
        /**
         * Codes are matched by value, not by declaration order; Proxy and onTransact both use
         * these constants, so each value must stay unique.
         */
        public static final int TRANSACTION_onDownloadFailed = 5;
        public static final int TRANSACTION_onDownloadFinished = 4;
        public static final int TRANSACTION_onDownloadProgressUpdate = 3;
        public static final int TRANSACTION_onRequestDownload = 1;
        public static final int TRANSACTION_onStartDownload = 2;

        public Stub() {
            attachInterface(this, IUnitUpdateCallback.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object for a binder in this process. Any
         * other binder is wrapped in a new Proxy that sends each call as a transaction.
         */
        public static IUnitUpdateCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IUnitUpdateCallback.DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IUnitUpdateCallback)) ? new Proxy(iBinder) : (IUnitUpdateCallback) localInterface;
        }

        public static IUnitUpdateCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Once a fallback is stored, every further call throws. A null argument returns false and
         * stores nothing, leaving the single setting unused.
         */
        public static boolean setDefaultImpl(IUnitUpdateCallback iUnitUpdateCallback) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iUnitUpdateCallback == null) {
                return false;
            }
            Proxy.sDefaultImpl = iUnitUpdateCallback;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Answers INTERFACE_TRANSACTION with the descriptor. Every other known code checks the
         * interface token with enforceInterface before reading arguments, then replies with
         * writeNoException once the method returns.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                if (code == TRANSACTION_onRequestDownload) {
                    data.enforceInterface(IUnitUpdateCallback.DESCRIPTOR);
                    // The binder read here becomes an IAllowDownloadCaller again. A null binder
                    // written by Proxy comes back as null, because asInterface returns null for
                    // it, and a binder from another process becomes an
                    // IAllowDownloadCaller.Stub.Proxy.
                    onRequestDownload(IAllowDownloadCaller.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_onStartDownload) {
                    data.enforceInterface(IUnitUpdateCallback.DESCRIPTOR);
                    // Reads the unit name and then the size, the order in which
                    // Proxy.onStartDownload writes them.
                    onStartDownload(data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_onDownloadProgressUpdate) {
                    data.enforceInterface(IUnitUpdateCallback.DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first long read is current
                    // and the second is total, matching Proxy.onDownloadProgressUpdate.
                    onDownloadProgressUpdate(data.readString(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_onDownloadFinished) {
                    data.enforceInterface(IUnitUpdateCallback.DESCRIPTOR);
                    onDownloadFinished(data.readString());
                    reply.writeNoException();
                    return true;
                } else if (code != TRANSACTION_onDownloadFailed) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    data.enforceInterface(IUnitUpdateCallback.DESCRIPTOR);
                    // The int code is read before the message string, mirroring
                    // Proxy.onDownloadFailed.
                    onDownloadFailed(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Only INTERFACE_TRANSACTION reaches here; the reply carries the descriptor so a
            // caller can confirm which interface this binder implements.
            reply.writeString(IUnitUpdateCallback.DESCRIPTOR);
            return true;
        }

        public static class Proxy implements IUnitUpdateCallback {
            /**
             * Fallback shared by every Proxy of this interface, used when the remote side does not
             * handle a transaction.
             */
            public static IUnitUpdateCallback sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IUnitUpdateCallback.DESCRIPTOR;
            }

            @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
            public void onRequestDownload(IAllowDownloadCaller iAllowDownloadCaller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IUnitUpdateCallback.DESCRIPTOR);
                    // A null caller is written as a null binder rather than rejected; the
                    // receiving Stub then passes null to onRequestDownload.
                    data.writeStrongBinder(iAllowDownloadCaller != null ? iAllowDownloadCaller.asBinder() : null);
                    // A false result from transact means the remote did not handle the code. With
                    // a fallback set, the fallback gets the original caller object rather than its
                    // binder.
                    if (!this.mRemote.transact(TRANSACTION_onRequestDownload, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRequestDownload(iAllowDownloadCaller);
                        return;
                    }
                    // Rethrows an exception that the remote side wrote into the reply in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Both Parcels came from Parcel.obtain and are returned here on every path,
                    // including an early return or a thrown exception; each Proxy method follows
                    // the same pattern.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
            public void onStartDownload(String unit, long size) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IUnitUpdateCallback.DESCRIPTOR);
                    data.writeString(unit);
                    data.writeLong(size);
                    if (!this.mRemote.transact(TRANSACTION_onStartDownload, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStartDownload(unit, size);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
            public void onDownloadProgressUpdate(String unit, long current, long total) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IUnitUpdateCallback.DESCRIPTOR);
                    data.writeString(unit);
                    data.writeLong(current);
                    data.writeLong(total);
                    if (!this.mRemote.transact(TRANSACTION_onDownloadProgressUpdate, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDownloadProgressUpdate(unit, current, total);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
            public void onDownloadFinished(String unit) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IUnitUpdateCallback.DESCRIPTOR);
                    data.writeString(unit);
                    if (!this.mRemote.transact(TRANSACTION_onDownloadFinished, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDownloadFinished(unit);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
            public void onDownloadFailed(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IUnitUpdateCallback.DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    if (!this.mRemote.transact(TRANSACTION_onDownloadFailed, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDownloadFailed(code, message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, usable as a placeholder or as the
     * setDefaultImpl fallback.
     */
    public static class Default implements IUnitUpdateCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
        public void onDownloadFailed(int code, String message) {
        }

        @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
        public void onDownloadFinished(String unit) {
        }

        @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
        public void onDownloadProgressUpdate(String unit, long current, long total) {
        }

        @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
        public void onRequestDownload(IAllowDownloadCaller iAllowDownloadCaller) {
        }

        @Override // com.oplus.rensalia.core.callback.IUnitUpdateCallback
        public void onStartDownload(String unit, long size) {
        }
    }
}
