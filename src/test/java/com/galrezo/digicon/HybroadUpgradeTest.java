/*
 * Exercises HybroadUpgrade against a Robolectric-built HyUpgradeService. setUp writes a known file
 * into the cache folder and registers the service's binder for its bind intent. Each test reads
 * the outcome from the last log line under the upgrade tag. The tests expect a start only once the
 * binding has been delivered and the digest matches the file.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.hybroad.hyupgradeservice.HyUpgradeService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HybroadUpgradeTest {
    // MD5 of the bytes "upgrade".
    private static final String MD5 = "ae26b3d8e556703291282149e3ae894f";
    private final Application app = RuntimeEnvironment.getApplication();
    private File file;

    @Before
    public void setUp() throws Exception {
        file = new File(app.getCacheDir(), "update.zip");
        // These bytes give the MD5 above, so the digest check can pass.
        Files.write(file.toPath(), "upgrade".getBytes("US-ASCII"));
        ComponentName service = new ComponentName("com.hybroad.hyupgradeservice",
                "com.hybroad.hyupgradeservice.HyUpgradeService");
        Intent intent = new Intent().setComponent(service);
        // Robolectric hands this binder to any bindService call for that intent, so no real
        // service is needed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service,
                Robolectric.setupService(HyUpgradeService.class).onBind(intent));
    }

    private String lastResult() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("[hybroad-upgrade]");
        // The newest log item's message is the latest reported result.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startsUpgradeWhenMd5Matches() {
        HybroadUpgrade upgrade = new HybroadUpgrade(app);
        // Draining the looper delivers the pending service connection before the request.
        shadowOf(Looper.getMainLooper()).idle();
        upgrade.startHybroadUpgrade(file.getPath(), MD5);
        assertEquals("Hybroad upgrade started: true", lastResult());
    }

    @Test
    public void reportsFalseForWrongMd5OrWhileUnbound() {
        HybroadUpgrade upgrade = new HybroadUpgrade(app);
        // Called before idling, so the binding has not been delivered and the result is false.
        upgrade.startHybroadUpgrade(file.getPath(), MD5);
        assertEquals("Hybroad upgrade started: false", lastResult());
        shadowOf(Looper.getMainLooper()).idle();
        // Now bound, but with a digest other than MD5, so the result is still false.
        upgrade.startHybroadUpgrade(file.getPath(), "00000000000000000000000000000000");
        assertEquals("Hybroad upgrade started: false", lastResult());
    }
}
