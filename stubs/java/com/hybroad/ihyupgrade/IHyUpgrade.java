/*
 * Stand-in for the Hybroad vendor upgrade service's AIDL interface (com.hybroad.ihyupgrade.IHyUpgrade),
 * which the device firmware provides. Written AIDL-style: a local binder is used directly, a
 * remote one through Proxy and onTransact. The service behind it is
 * stubs/host/com/hybroad/hyupgradeservice/HyUpgradeService.java.
 */
package com.hybroad.ihyupgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHyUpgrade extends IInterface {
    boolean startUpgrade(String path, String fileName, String md5) throws RemoteException;

    abstract class Stub extends Binder implements IHyUpgrade {
        private static final String DESCRIPTOR = "com.hybroad.ihyupgrade.IHyUpgrade";
        static final int TRANSACTION_startUpgrade = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHyUpgrade asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IHyUpgrade) {
                return (IHyUpgrade) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_startUpgrade) {
                data.enforceInterface(DESCRIPTOR);
                boolean result = startUpgrade(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHyUpgrade {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean startUpgrade(String path, String fileName, String md5) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeString(fileName);
                    data.writeString(md5);
                    mRemote.transact(TRANSACTION_startUpgrade, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
