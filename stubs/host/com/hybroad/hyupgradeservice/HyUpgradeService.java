/*
 * Stand-in for the Hybroad vendor upgrade service (component
 * com.hybroad.hyupgradeservice/.HyUpgradeService), a firmware service that HybroadUpgrade binds.
 * It answers IHyUpgrade.startUpgrade with true only when the upgrade file exists and its MD5
 * matches; it flashes nothing. A run binds it for that component (under Robolectric:
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent with this service's binder).
 */
package com.hybroad.hyupgradeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.hybroad.ihyupgrade.IHyUpgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HyUpgradeService extends Service {
    private static final String TAG = "[HyUpgradeService]";

    private final IHyUpgrade.Stub mBinder = new IHyUpgrade.Stub() {
        @Override
        public boolean startUpgrade(String path, String fileName, String md5) {
            File file = path != null ? new File(path, fileName) : new File(fileName);
            if (!file.isFile() || md5 == null) {
                Log.w(TAG, "No upgrade file: " + file);
                return false;
            }
            boolean matches = md5.equalsIgnoreCase(md5Of(file));
            Log.d(TAG, "Upgrade " + file + (matches ? " started" : ": MD5 mismatch"));
            return matches;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.w(TAG, "Cannot read " + file + ": " + e);
            return "";
        }
    }
}
