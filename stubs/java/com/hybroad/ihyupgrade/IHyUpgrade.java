/*
 * Stand-in for the Hybroad vendor upgrade service's AIDL interface (com.hybroad.ihyupgrade.IHyUpgrade),
 * which the device firmware provides. The service behind it,
 * stubs/host/com/hybroad/hyupgradeservice/HyUpgradeService.java, runs in the caller's process, so
 * its binder is the interface itself and no cross-process proxy is needed.
 */
package com.hybroad.ihyupgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Has no onTransact, so it answers no binder calls from another process, unlike an AIDL-generated
 * Stub.
 */
public interface IHyUpgrade extends IInterface {
    boolean startUpgrade(String path, String fileName, String md5) throws RemoteException;

    abstract class Stub extends Binder implements IHyUpgrade {
        private static final String DESCRIPTOR = "com.hybroad.ihyupgrade.IHyUpgrade";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a binder from another process, unlike an AIDL-generated asInterface,
         * which wraps it in a Proxy.
         */
        public static IHyUpgrade asInterface(IBinder obj) {
            return obj == null ? null : (IHyUpgrade) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
