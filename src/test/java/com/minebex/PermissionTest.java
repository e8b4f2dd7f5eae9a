/*
 * Checks how hasPermission and listBT behave while a location permission is missing. The module
 * asks for it, waits for answerPermissions, and then answers or scans. A denial counts as final
 * only when Android would no longer show a rationale.
 */
package com.minebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.minebex.HostExample.Recorder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PermissionTest extends ModuleTestBase {

    @Test
    public void hasPermissionWithAllHeldSaysTrue() {
        Recorder permission = new Recorder(null);
        // Every permission is held from ModuleTestBase, so the answer comes at once, without a
        // dialog.
        module.hasPermission(permission);
        assertTrue(permission.last().getBooleanValue("status"));
    }

    @Test
    public void hasPermissionAsksForWhatIsMissingAndReportsTheGrant() {
        // Only the denied permission is expected in the request, and nothing is answered until the
        // dialog's result is handed back.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Recorder permission = new Recorder(null);
        module.hasPermission(permission);
        assertTrue(permission.received.isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        HostExample.answerPermissions(page, module, true);
        assertTrue(permission.last().getBooleanValue("status"));
    }

    @Test
    public void aDenialSaysFalseAndToastsOnlyWhenItIsFinal() {
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // While a rationale can still be shown, the user may be asked again, so the denial is not
        // final and no toast is expected.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Recorder permission = new Recorder(null);
        module.hasPermission(permission);
        HostExample.answerPermissions(page, module, false);
        assertFalse(permission.last().getBooleanValue("status"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Without a rationale the denial is final, and the module is expected to show its toast.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        module.hasPermission(permission);
        HostExample.answerPermissions(page, module, false);
        assertFalse(permission.last().getBooleanValue("status"));
        assertEquals("请手动打开该应用需要的权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listBTScansOnceTheMissingPermissionIsGranted() {
        // With coarse location missing, listBT asks first and sends no event. After the grant and
        // an idle, the scan's start, code 1, arrives on the same recorder.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        assertTrue(scan.received.isEmpty());
        HostExample.answerPermissions(page, module, true);
        idle();
        assertEquals(1, (int) scan.last().getInteger("code"));
    }
}
