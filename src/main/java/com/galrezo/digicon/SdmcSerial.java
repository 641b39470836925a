package com.galrezo.digicon;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.util.Log;

import com.sdmc.platformapi.PlatformApi;

public class SdmcSerial {
    private static final String TAG = "[SdmcSerial-java]";
    private Context mContext;

    public SdmcSerial(Context context) {
        mContext = context;
    }

    /**
     * Leaves mContext null, so getSerial cannot be used on an instance built this way.
     */
    public SdmcSerial() {
    }

    /**
     * Returns the device serial number from the platform API, or an empty
     * string if its content provider is not available.
     */
    public String getSerial() {
        // Checking the provider first means PlatformApi is only constructed on devices that have
        // it.
        ProviderInfo providerInfo = mContext.getPackageManager().resolveContentProvider("com.sdmc.platformapi", 0);
        if (providerInfo == null) {
            Log.e(TAG, "Content provider com.sdmc.platformapi is not available on this device.");
        } else {
            PlatformApi platformApi = new PlatformApi(mContext);
            return platformApi.getSerialNumber();
        }
        return "";
    }
}
