/*
 * Exposes a bitmap behind a binder, so its pixels are parceled only when a receiver calls
 * getBitmap. The holder implements Stub's getBitmap; a receiver wraps the binder with asInterface
 * and calls getBitmap. The Proxy then sends a request carrying only the token and reads the bitmap
 * out of the reply. Unlike the callbacks, the data travels in the reply, so the null flag and the
 * bitmap are written after writeNoException.
 */
package com.oplus.aiunit.core.data;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Serves a bitmap through a binder, so that it crosses processes only when it is asked for.
 */
public interface IBitmap extends IInterface {
    String DESCRIPTOR = "com.oplus.aiunit.core.data.IBitmap";

    Bitmap getBitmap() throws RemoteException;

    abstract class Stub extends Binder implements IBitmap {
        static final int TRANSACTION_getBitmap = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBitmap asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBitmap) {
                return (IBitmap) local;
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
                case TRANSACTION_getBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap result = getBitmap();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the bitmap it is being written as a
                        // return value, the flag the platform defines for results sent back in a
                        // reply.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBitmap {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bitmap getBitmap() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The call blocks until the holder's getBitmap returns, so a slow getBitmap on
                    // the other side stalls this thread.
                    remote.transact(TRANSACTION_getBitmap, data, reply, 0);
                    reply.readException();
                    // A 0 flag means the holder had no bitmap, and the caller gets null; otherwise
                    // Bitmap.CREATOR builds a new Bitmap in this process from the reply.
                    Bitmap result = reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
