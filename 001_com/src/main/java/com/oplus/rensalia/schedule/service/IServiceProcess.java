/*
 * Binder interface to a remote service process. Callers use it to start a task, read the process's
 * pid and memory use, and send process state, client changes and suspend requests. Stub is the
 * receiving side: onTransact matches each incoming transaction code and calls the matching
 * abstract method. Proxy is the calling side: it writes the same arguments in the same order into
 * a Parcel and sends them through transact. asInterface chooses between the two, and Default
 * answers every call with zero, false or null.
 */
package com.oplus.rensalia.schedule.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.aiunit.schedule.data.OapTaskConfig;

public interface IServiceProcess extends IInterface {
    /**
     * Interface token that every Proxy call writes first and Stub checks before dispatch. Both
     * sides must use the same string, or enforceInterface rejects the call.
     */
    public static final String DESCRIPTOR = "com.oplus.rensalia.schedule.service.IServiceProcess";

    boolean executeTaskAsync(OapTaskConfig oapTaskConfig) throws RemoteException;

    int getServicePid() throws RemoteException;

    long getSubProcMemUsageInMb() throws RemoteException;

    void notifyProcState(int i, Bundle bundle) throws RemoteException;

    void onClientChange(String clientId, int state) throws RemoteException;

    void suspendOap(String oapId, int policy) throws RemoteException;

    public static abstract class Stub extends Binder implements IServiceProcess {
        /**
         * Transaction codes shared by Stub and Proxy. No constant uses 1 or 6, so a transaction
         * with either code falls through to Binder.onTransact.
         */
        static final int TRANSACTION_executeTaskAsync = 2;
        static final int TRANSACTION_getServicePid = 3;
        static final int TRANSACTION_getSubProcMemUsageInMb = 4;
        static final int TRANSACTION_notifyProcState = 5;
        static final int TRANSACTION_onClientChange = 7;
        static final int TRANSACTION_suspendOap = 8;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it when the caller is in the same process.
            attachInterface(this, IServiceProcess.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A Stub living in this process is returned itself, so
         * calls skip parceling. Any other binder is wrapped in a Proxy that marshals every call.
         */
        public static IServiceProcess asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IServiceProcess.DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof IServiceProcess)) {
                return (IServiceProcess) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            Bundle bundle;
            // Codes in the user call range must carry DESCRIPTOR as their token. enforceInterface
            // throws on a mismatch, so a parcel written for another interface never reaches the
            // methods below.
            if (i >= FIRST_CALL_TRANSACTION && i <= LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(IServiceProcess.DESCRIPTOR);
            }
            // Answers the framework's descriptor query without calling any interface method.
            if (i == INTERFACE_TRANSACTION) {
                parcel2.writeString(IServiceProcess.DESCRIPTOR);
                return true;
            }
            // Nested checks dispatch on the code. The three calls that return a value return from
            // inside their branch. The three one-way calls fall out to the shared return true at
            // the end and write nothing to the reply.
            if (i != TRANSACTION_suspendOap) {
                if (i != TRANSACTION_onClientChange) {
                    if (i != TRANSACTION_notifyProcState) {
                        if (i != TRANSACTION_getSubProcMemUsageInMb) {
                            if (i != TRANSACTION_getServicePid) {
                                if (i != TRANSACTION_executeTaskAsync) {
                                    return super.onTransact(i, parcel, parcel2, i2);
                                }
                                // A leading int flags whether a config follows: 0 means the Proxy
                                // passed null, and any other value means OapTaskConfig fields
                                // follow in the parcel.
                                OapTaskConfig createFromParcel = parcel.readInt() != 0 ? OapTaskConfig.CREATOR.createFromParcel(parcel) : null;
                                boolean executeTaskAsync = executeTaskAsync(createFromParcel);
                                // The no-exception header goes first, so Proxy's readException
                                // consumes it before reading the result.
                                parcel2.writeNoException();
                                parcel2.writeInt(executeTaskAsync ? 1 : 0);
                                return true;
                            }
                            int servicePid = getServicePid();
                            parcel2.writeNoException();
                            parcel2.writeInt(servicePid);
                            return true;
                        }
                        long subProcMemUsageInMb = getSubProcMemUsageInMb();
                        parcel2.writeNoException();
                        parcel2.writeLong(subProcMemUsageInMb);
                        return true;
                    } else {
                        // Reads the state, then the Bundle presence flag and optional Bundle, in
                        // the order Proxy.notifyProcState wrote them.
                        int state = parcel.readInt();
                        if (parcel.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(parcel);
                        } else {
                            bundle = null;
                        }
                        notifyProcState(state, bundle);
                    }
                } else {
                    // Java evaluates the arguments left to right, so the String is read before the
                    // int, matching the Proxy's write order.
                    onClientChange(parcel.readString(), parcel.readInt());
                }
            } else {
                // Same String-then-int order as Proxy.suspendOap writes.
                suspendOap(parcel.readString(), parcel.readInt());
            }
            return true;
        }

        /**
         * Client-side implementation that turns each interface method into one transaction on
         * mRemote.
         */
        public static class Proxy implements IServiceProcess {
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IServiceProcess.DESCRIPTOR;
            }

            @Override // com.oplus.rensalia.schedule.service.IServiceProcess
            public int getServicePid() throws RemoteException {
                // The request goes in obtain and the reply in obtain2. Both parcels are recycled
                // in finally, even when transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceProcess.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getServicePid, obtain, obtain2, 0);
                    // readException rethrows an exception reported by the remote side before the
                    // int is read.
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.oplus.rensalia.schedule.service.IServiceProcess
            public boolean executeTaskAsync(OapTaskConfig oapTaskConfig) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceProcess.DESCRIPTOR);
                    // A reply int of 0 means false, and any other value means true.
                    boolean z = true;
                    // Null is sent as a 0 flag with no body, which makes Stub pass null to
                    // executeTaskAsync.
                    if (oapTaskConfig != null) {
                        obtain.writeInt(1);
                        oapTaskConfig.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_executeTaskAsync, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() == 0) {
                        z = false;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.oplus.rensalia.schedule.service.IServiceProcess
            public long getSubProcMemUsageInMb() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceProcess.DESCRIPTOR);
                    // Same request and reply pattern as getServicePid, but reads a long from the
                    // reply.
                    this.mRemote.transact(TRANSACTION_getSubProcMemUsageInMb, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readLong();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.oplus.rensalia.schedule.service.IServiceProcess
            public void notifyProcState(int i, Bundle bundle) throws RemoteException {
                // Only a request parcel is needed. The call is one-way, so no reply is read and
                // the caller does not wait for the remote method to finish or learn about its
                // failures.
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceProcess.DESCRIPTOR);
                    obtain.writeInt(i);
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_notifyProcState, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.oplus.rensalia.schedule.service.IServiceProcess
            public void onClientChange(String clientId, int state) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceProcess.DESCRIPTOR);
                    obtain.writeString(clientId);
                    obtain.writeInt(state);
                    // One-way like notifyProcState. clientId goes through writeString, so a null
                    // clientId reaches the Stub as null.
                    this.mRemote.transact(TRANSACTION_onClientChange, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.oplus.rensalia.schedule.service.IServiceProcess
            public void suspendOap(String oapId, int policy) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceProcess.DESCRIPTOR);
                    obtain.writeString(oapId);
                    obtain.writeInt(policy);
                    // One-way: the caller returns as soon as the request is queued.
                    this.mRemote.transact(TRANSACTION_suspendOap, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: queries return false or 0, notifications do nothing, and asBinder
     * returns null because no Binder stands behind it.
     */
    public static class Default implements IServiceProcess {
        @Override // com.oplus.rensalia.schedule.service.IServiceProcess
        public boolean executeTaskAsync(OapTaskConfig oapTaskConfig) {
            return false;
        }

        @Override // com.oplus.rensalia.schedule.service.IServiceProcess
        public int getServicePid() {
            return 0;
        }

        @Override // com.oplus.rensalia.schedule.service.IServiceProcess
        public long getSubProcMemUsageInMb() {
            return 0;
        }

        @Override // com.oplus.rensalia.schedule.service.IServiceProcess
        public void notifyProcState(int i, Bundle bundle) {
        }

        @Override // com.oplus.rensalia.schedule.service.IServiceProcess
        public void onClientChange(String clientId, int state) {
        }

        @Override // com.oplus.rensalia.schedule.service.IServiceProcess
        public void suspendOap(String oapId, int policy) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
