package com.kuaishou.dfp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL-generated interface of the DFP bridge service (RemoteService.aidl).
 */
public interface RemoteService extends IInterface {

    void registerCallback(BridgeCallBack callBack) throws RemoteException;

    void unregisterCallback(BridgeCallBack callBack) throws RemoteException;

    void registerBinder(IBinder binder) throws RemoteException;

    void unregisterBinder(IBinder binder) throws RemoteException;

    void sendMessage(String message) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        private static final String DESCRIPTOR = "com.kuaishou.dfp.RemoteService";

        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerBinder = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterBinder = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RemoteService) {
                return (RemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(BridgeCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(BridgeCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerBinder:
                    data.enforceInterface(DESCRIPTOR);
                    this.registerBinder(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterBinder:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterBinder(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    this.sendMessage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(BridgeCallBack callBack) throws RemoteException {
                transactBinder(TRANSACTION_registerCallback, callBack != null ? callBack.asBinder() : null);
            }

            @Override
            public void unregisterCallback(BridgeCallBack callBack) throws RemoteException {
                transactBinder(TRANSACTION_unregisterCallback, callBack != null ? callBack.asBinder() : null);
            }

            @Override
            public void registerBinder(IBinder binder) throws RemoteException {
                transactBinder(TRANSACTION_registerBinder, binder);
            }

            @Override
            public void unregisterBinder(IBinder binder) throws RemoteException {
                transactBinder(TRANSACTION_unregisterBinder, binder);
            }

            @Override
            public void sendMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void transactBinder(int code, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
