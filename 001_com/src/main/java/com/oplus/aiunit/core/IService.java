/*
 * Defines the binder contract of the AI service together with both of its ends. Stub is the end a
 * service subclasses: it unpacks each incoming transaction and calls the matching method. Proxy is
 * the end a client gets from asInterface: it packs each call into a Parcel and blocks on transact.
 * The two ends agree only through the shared DESCRIPTOR token, the TRANSACTION_ codes and the
 * exact order in which each case writes and reads its values, with a null-marker int in front of
 * every package. When caller and service share a process, asInterface hands back the Stub itself
 * and no parceling happens at all.
 */
package com.oplus.aiunit.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The AI service's binder, as clients call it. authorize, drive and process hand their package
 * back with what the service set in it (AIDL "inout"); infer, prepare and release answer
 * later through the callbacks in the package.
 */
public interface IService extends IInterface {
    /**
     * Every Proxy call writes this interface token first, and every Stub case checks it with
     * enforceInterface. asInterface also finds the local object by this string, so both ends must
     * use exactly the same value.
     */
    String DESCRIPTOR = "com.oplus.aiunit.core.IService";

    /**
     * A null list is written with a negative length and reaches the service as null, not as an
     * empty list.
     */
    void init(List<String> detects) throws RemoteException;

    int attach(ConfigPackage configPackage) throws RemoteException;

    int detach(String configUuid) throws RemoteException;

    int acquire(ParamPackage paramPackage) throws RemoteException;

    int access(ParamPackage paramPackage) throws RemoteException;

    int authorize(ParamPackage paramPackage) throws RemoteException;

    void infer(FramePackage framePackage) throws RemoteException;

    IUnit drive(ParamPackage paramPackage) throws RemoteException;

    /**
     * The boolean crosses the binder as an int, 1 for true and 0 for false, and the proxy treats
     * any nonzero value as true.
     */
    boolean isActive(ParamPackage paramPackage) throws RemoteException;

    void prepare(ParamPackage paramPackage) throws RemoteException;

    int process(FramePackage framePackage) throws RemoteException;

    void release(ParamPackage paramPackage) throws RemoteException;

    void onSystemNotify(int pid, int uid, String pkgName, byte[] authCode32Bits) throws RemoteException;

    abstract class Stub extends Binder implements IService {
        /**
         * Each code is FIRST_CALL_TRANSACTION (1) plus the method's position, so process is 1 + 10
         * = 11. Both ends must number the methods the same way. A method appended at the end keeps
         * every existing code valid, while one inserted in the middle shifts all the codes after
         * it.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_attach = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_detach = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_acquire = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_access = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_authorize = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_infer = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_drive = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_prepare = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_process = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onSystemNotify = IBinder.FIRST_CALL_TRANSACTION + 12;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can
         * find it when the binder is used inside the service's own process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder living in this process gives the Stub itself, so
         * calls run directly and packages are passed by reference rather than parcelled. Any other
         * binder is wrapped in a new Proxy that marshals each call.
         */
        public static IService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IService) {
                return (IService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so it hands out this object.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads its arguments in exactly the order the matching Proxy method wrote
            // them, and writes its reply in the order the Proxy reads it. Changing one side alone
            // misaligns every later read.
            switch (code) {
                // This is the system's interface query; it is answered with the descriptor and
                // needs no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_init: {
                    // enforceInterface consumes the token the proxy wrote first and throws
                    // SecurityException if it names another interface, so the arguments after it
                    // are read only for a matching caller.
                    data.enforceInterface(DESCRIPTOR);
                    List<String> detects = data.createStringArrayList();
                    init(detects);
                    // writeNoException always opens a successful reply, and the proxy's
                    // readException consumes it before reading anything else. An exception thrown
                    // by the service method skips this line.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_attach: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int before a package is its null marker: 0 means the caller passed null,
                    // and the service method then receives null.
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
                case TRANSACTION_acquire: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    int result = acquire(paramPackage);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_access: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    int result = access(paramPackage);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_authorize: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    int result = authorize(paramPackage);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // authorize may change the package, so it is written back after the result
                    // with the same null marker. ParamPackage ignores the
                    // PARCELABLE_WRITE_RETURN_VALUE flag, so the layout matches the request.
                    if (paramPackage != null) {
                        reply.writeInt(1);
                        paramPackage.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_infer: {
                    data.enforceInterface(DESCRIPTOR);
                    // The frame uses the same null marker as the param packages. infer returns
                    // nothing, so the reply holds only the no-exception header.
                    FramePackage framePackage = data.readInt() != 0 ? FramePackage.CREATOR.createFromParcel(data) : null;
                    infer(framePackage);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_drive: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    IUnit result = drive(paramPackage);
                    reply.writeNoException();
                    // The returned unit is sent as its binder, or as a null binder when drive
                    // returns null. It comes before the package marker, and the proxy reads the
                    // two in that order.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    if (paramPackage != null) {
                        reply.writeInt(1);
                        paramPackage.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    boolean result = isActive(paramPackage);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_prepare: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    prepare(paramPackage);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_process: {
                    data.enforceInterface(DESCRIPTOR);
                    FramePackage framePackage = data.readInt() != 0 ? FramePackage.CREATOR.createFromParcel(data) : null;
                    int result = process(framePackage);
                    reply.writeNoException();
                    // The reply holds the result int, then the marker and the frame, which now
                    // carries whatever the service wrote into it.
                    reply.writeInt(result);
                    if (framePackage != null) {
                        reply.writeInt(1);
                        framePackage.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    ParamPackage paramPackage = data.readInt() != 0 ? ParamPackage.CREATOR.createFromParcel(data) : null;
                    release(paramPackage);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSystemNotify: {
                    data.enforceInterface(DESCRIPTOR);
                    // All four arguments are read in the order pid, uid, pkgName, bytes. No null
                    // marker precedes them because none of them is a Parcelable.
                    int pid = data.readInt();
                    int uid = data.readInt();
                    String pkgName = data.readString();
                    byte[] authCode32Bits = data.createByteArray();
                    onSystemNotify(pid, uid, pkgName, authCode32Bits);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes this stub does not know go to Binder's own handling, which covers the
                    // system codes and otherwise reports the call as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client end for a service binder in another process. Each method fills a request
         * Parcel, runs a blocking transact and reads the reply back in the stub's order.
         */
        private static class Proxy implements IService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy itself, so handing the proxy on
                // passes along the service's own binder.
                return remote;
            }

            @Override
            public void init(List<String> detects) throws RemoteException {
                // Both parcels come from the Parcel pool and go back in finally, so they are
                // recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(detects);
                    // Flags 0 makes this a two-way call: the thread waits until the service method
                    // has returned, even for methods that return void.
                    remote.transact(TRANSACTION_init, data, reply, 0);
                    // If the service sent back an exception in place of the no-exception header,
                    // readException rethrows it here, and nothing after it is read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int attach(ConfigPackage configPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the package, or just 0; the stub's readInt check
                    // decodes this marker.
                    if (configPackage != null) {
                        data.writeInt(1);
                        configPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_attach, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException has passed, matching the stub's
                    // writeInt after writeNoException.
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
                    // The uuid is a plain string, so null passes through without a marker.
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
            public int acquire(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_acquire, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int access(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_access, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int authorize(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_authorize, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // When the stub sent a package back and the caller passed one, readFromParcel
                    // replaces the caller's params with the service's copy. Because it clears the
                    // map first, keys the service removed are gone afterwards.
                    if (reply.readInt() != 0 && paramPackage != null) {
                        paramPackage.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void infer(FramePackage framePackage) throws RemoteException {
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
                    // Even though infer returns nothing, the call still waits for the reply and
                    // checks it for an exception.
                    remote.transact(TRANSACTION_infer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IUnit drive(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_drive, data, reply, 0);
                    reply.readException();
                    // The binder is read before the package marker because the stub wrote it
                    // first. IUnit.Stub.asInterface turns a null binder into null and a remote one
                    // into an IUnit proxy.
                    IUnit result = IUnit.Stub.asInterface(reply.readStrongBinder());
                    if (reply.readInt() != 0 && paramPackage != null) {
                        paramPackage.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isActive(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_isActive, data, reply, 0);
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prepare(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_prepare, data, reply, 0);
                    reply.readException();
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
                    // This is the same write-back as authorize: the caller's frame is refilled
                    // from the reply through FramePackage.readFromParcel, but only if both the
                    // marker and the frame are present.
                    if (reply.readInt() != 0 && framePackage != null) {
                        framePackage.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release(ParamPackage paramPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (paramPackage != null) {
                        data.writeInt(1);
                        paramPackage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSystemNotify(int pid, int uid, String pkgName, byte[] authCode32Bits) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    data.writeString(pkgName);
                    // A null array is written with a negative length, and the stub's
                    // createByteArray then returns null; otherwise the length and every byte are
                    // kept.
                    data.writeByteArray(authCode32Bits);
                    remote.transact(TRANSACTION_onSystemNotify, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
