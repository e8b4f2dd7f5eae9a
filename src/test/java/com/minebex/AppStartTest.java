/*
 * Checks the start that HostExample plays: the app's package, version and plugin asset, then that
 * the module created from the registry answers a scan.
 */
package com.minebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.minebex.HostExample.Recorder;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class AppStartTest extends ModuleTestBase {

    @Test
    public void theHookFromThePluginFileRegistersTheModuleAndSetsUpBle() throws Exception {
        PackageInfo app = page.getPackageManager().getPackageInfo(page.getPackageName(), 0);
        assertEquals("uni.UNIB9470E5", app.packageName);
        assertEquals("1.1.4", app.versionName);
        assertTrue(Arrays.asList(page.getAssets().list("")).contains("dcloud_uniplugins.json"));

        // the module came from the registry; BleManager was set up with its log on
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        // Code 1 is the scan's start event. A log entry under FastBle shows that the hook turned
        // logging on, because BleManager writes under that tag only after enableLog(true).
        assertEquals(1, (int) scan.last().getInteger("code"));
        assertFalse(ShadowLog.getLogsForTag("FastBle").isEmpty());
    }
}
