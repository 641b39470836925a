/*
 * Checks that SdmcSerial reads the serial through a content provider found by authority, and
 * returns an empty string when no provider answers. The provider is created with its ProviderInfo
 * and then registered with the package manager, so that a lookup by authority resolves to it. The
 * expected value equals the ro.serialno override.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ProviderInfo;


import com.sdmc.platformapi.PlatformApiProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SdmcSerialTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serialFromVendorProvider() {
        ShadowSystemProperties.override("ro.serialno", "SDMC0042");
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.sdmc.platformapi";
        info.packageName = app.getPackageName();
        info.name = PlatformApiProvider.class.getName();
        Robolectric.buildContentProvider(PlatformApiProvider.class).create(info);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        assertEquals("SDMC0042", new SdmcSerial(app).getSerial());
    }

    @Test
    public void emptyWithoutProvider() {
        // No provider is registered in this test, so the lookup finds nothing and the result is an
        // empty string rather than null or an exception.
        assertEquals("", new SdmcSerial(app).getSerial());
    }
}
