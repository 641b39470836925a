/*
 * Binds to an external upgrade service and forwards upgrade requests to it over its AIDL
 * interface. The constructor starts the bind, and the connection callbacks set and clear
 * mIHyUpgrade. startHybroadUpgrade uses whatever interface is held when it is called, so a request
 * made before the connection completes only logs a warning.
 */
package com.galrezo.digicon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.hybroad.ihyupgrade.IHyUpgrade;

public class HybroadUpgrade {
    private static final String TAG = "[hybroad-upgrade]";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private IHyUpgrade mIHyUpgrade;
    private ServiceConnection mServConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            HybroadUpgrade.this.mIHyUpgrade = IHyUpgrade.Stub.asInterface(boundService);
            Log.d(TAG, "Hybroad service created");
        }

        public void onServiceDisconnected(ComponentName className) {
            HybroadUpgrade.this.mIHyUpgrade = null;
            Log.d(TAG, "Hybroad service destroyed");
        }
    };

    public HybroadUpgrade(Context context) {
        Log.d(TAG, "Hybroad upgrade class constructed!");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.hybroad.hyupgradeservice", "com.hybroad.hyupgradeservice.HyUpgradeService"));
        // With flags 0 this bind does not create the service; onServiceConnected fires only once
        // the service is running.
        context.bindService(intent, this.mServConn, 0);
    }

    public void startHybroadUpgrade(String fileName, String md5) {
        try {
            boolean result = false;
            Log.d(TAG, "Hybroad start upgrade: " + fileName + " " + md5);
            // Read into a local so a disconnect between the null check and the call cannot clear
            // it mid-use.
            IHyUpgrade upgradeService = this.mIHyUpgrade;
            if (upgradeService != null) {
                result = upgradeService.startUpgrade(null, fileName, md5);
            } else {
                Log.w(TAG, "Hybroad service not ready!");
            }

            // Logs false both when the service is absent and when startUpgrade returns false.
            Log.d(TAG, "Hybroad upgrade started: " + result);
        } catch (RemoteException e) {
            // A failed remote call is printed and not rethrown.
            e.printStackTrace();
        }

    }
}
