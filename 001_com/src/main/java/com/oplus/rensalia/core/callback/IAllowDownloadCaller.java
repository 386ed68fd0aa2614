/*
 * Binder interface through which one side sends a yes-or-no answer about a download by calling
 * allowDownload or refuseDownload, neither of which takes arguments. Stub is the receiving side:
 * it decodes incoming transactions and calls the implementation. Proxy is the calling side: it
 * packs each call into a Parcel and sends it through the remote IBinder. Default does nothing.
 * Both sides must agree on DESCRIPTOR and on the transaction codes.
 */
package com.oplus.rensalia.core.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAllowDownloadCaller extends IInterface {
    public static final String DESCRIPTOR = "com.oplus.rensalia.core.callback.IAllowDownloadCaller";

    void allowDownload() throws RemoteException;

    void refuseDownload() throws RemoteException;

    public static abstract class Stub extends Binder implements IAllowDownloadCaller {
        /**
         * Proxy sends these codes and onTransact matches on them, so a value changed on one side
         * only breaks the call.
         */
        public static final int TRANSACTION_allowDownload = 1;
        public static final int TRANSACTION_refuseDownload = 2;

        /**
         * Attaching the descriptor lets queryLocalInterface in asInterface find this object when
         * the caller and the Stub share a process.
         */
        public Stub() {
            attachInterface(this, IAllowDownloadCaller.DESCRIPTOR);
        }

        public static IAllowDownloadCaller asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IAllowDownloadCaller.DESCRIPTOR);
            // An object found locally is returned directly, so calls skip parceling; any other
            // binder is wrapped in a new Proxy.
            return (localInterface == null || !(localInterface instanceof IAllowDownloadCaller)) ? new Proxy(iBinder) : (IAllowDownloadCaller) localInterface;
        }

        public static IAllowDownloadCaller getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Once a fallback is stored, every further call throws. A null argument returns false and
         * stores nothing, so it does not use up the single setting.
         */
        public static boolean setDefaultImpl(IAllowDownloadCaller iAllowDownloadCaller) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iAllowDownloadCaller == null) {
                return false;
            }
            Proxy.sDefaultImpl = iAllowDownloadCaller;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * INTERFACE_TRANSACTION is answered with the descriptor. Each known code first checks the
         * interface token written by Proxy, runs the method, then writes an empty success reply.
         * Unknown codes go to Binder.onTransact.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_allowDownload) {
                    if (code != TRANSACTION_refuseDownload) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    data.enforceInterface(IAllowDownloadCaller.DESCRIPTOR);
                    refuseDownload();
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(IAllowDownloadCaller.DESCRIPTOR);
                allowDownload();
                reply.writeNoException();
                return true;
            }
            reply.writeString(IAllowDownloadCaller.DESCRIPTOR);
            return true;
        }

        public static class Proxy implements IAllowDownloadCaller {
            /**
             * Fallback shared by every Proxy of this interface, used when the remote side does not
             * handle a transaction.
             */
            public static IAllowDownloadCaller sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IAllowDownloadCaller.DESCRIPTOR;
            }

            @Override // com.oplus.rensalia.core.callback.IAllowDownloadCaller
            public void allowDownload() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IAllowDownloadCaller.DESCRIPTOR);
                    // A false result from transact means the remote did not handle the code; the
                    // call then goes to the fallback, if one is set, instead.
                    if (!this.mRemote.transact(TRANSACTION_allowDownload, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().allowDownload();
                        return;
                    }
                    // Rethrows an exception that the remote side wrote into the reply in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Both Parcels came from Parcel.obtain and are returned here on every path,
                    // including when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.rensalia.core.callback.IAllowDownloadCaller
            public void refuseDownload() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IAllowDownloadCaller.DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_refuseDownload, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().refuseDownload();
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
    public static class Default implements IAllowDownloadCaller {
        @Override // com.oplus.rensalia.core.callback.IAllowDownloadCaller
        public void allowDownload() {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.rensalia.core.callback.IAllowDownloadCaller
        public void refuseDownload() {
        }
    }
}
