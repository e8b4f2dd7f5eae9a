/*
 * Checks the module's adapter-level calls against Robolectric's Bluetooth shadows: on and off
 * state, a missing adapter, bonded devices, bonding and pairing through BLEUtils, and stopping a
 * scan. Each test starts from ModuleTestBase's page, with Bluetooth on and the BLE-Scale
 * peripheral at MAC. A Recorder made with a null name only keeps what it receives and prints
 * nothing.
 */
package com.minebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.minebex.HostExample.Recorder;
import com.minebex.peripheral.Peripheral;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AdapterTest extends ModuleTestBase {

    @Test
    public void isSupportIsOpenOpenBTAndCloseBTFollowTheAdapter() {
        // One recorder serves every call here, so each assertion reads, through last(), the answer
        // to the call just before it.
        Recorder status = new Recorder(null);
        module.isSupport(status);
        assertTrue(status.last().getBooleanValue("status"));
        // closeBT answers status true for the request itself; the adapter's new state is seen only
        // through the following isOpen, which gives false.
        module.closeBT(status);
        assertTrue(status.last().getBooleanValue("status"));
        module.isOpen(status);
        assertFalse(status.last().getBooleanValue("status"));
        module.openBT(status);
        assertTrue(status.last().getBooleanValue("status"));
        module.isOpen(status);
        assertTrue(status.last().getBooleanValue("status"));
    }

    @Test
    public void withoutAnAdapterIsSupportIsFalseAndListBTToasts() {
        // With Bluetooth reported as unsupported, Robolectric gives no default adapter for the
        // module to find.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Recorder support = new Recorder(null);
        module.isSupport(support);
        assertFalse(support.last().getBooleanValue("status"));
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        // Instead of answering, listBT shows a toast, and the scan callback receives nothing at
        // all.
        assertEquals("没有找到蓝牙适配器", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.received.isEmpty());
    }

    @Test
    public void listBondedBTListsTheBondedDevices() {
        // The last argument marks this peripheral bonded. The expected list holds only it, with
        // status 已配对, so the unbonded BLE-Scale at MAC is left out.
        new Peripheral("C0:FF:EE:00:00:02", "BLE-Band", true);
        Recorder bonded = new Recorder(null);
        module.listBondedBT(bonded);
        assertEquals("[{\"address\":\"C0:FF:EE:00:00:02\",\"name\":\"BLE-Band\",\"status\":\"已配对\"}]",
                bonded.last().getString("list"));
    }

    @Test
    public void bondsAreMadeAndRemovedOnTheDeviceAtAnAddress() {
        // The name comes from the peripheral set up in ModuleTestBase, which shows that the lookup
        // by address reaches the same remote device.
        BluetoothDevice device = BLEUtils.getBTDeviceByAddress(MAC);
        assertEquals("BLE-Scale", device.getName());
        // The shadow returns this flag from createBond. The test then expects the bond state to
        // become bonded, and unPairDevice to bring it back to none.
        shadowOf(device).setCreatedBond(true);
        assertTrue(BLEUtils.createBond(device));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(BLEUtils.unPairDevice(device));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void doPairBroadcastsPairErrorOnlyWhenTheRfcommConnectFails() throws Exception {
        BluetoothDevice device = BLEUtils.getBTDeviceByAddress(MAC);
        // With Bluetooth on, the RFCOMM connect succeeds and no broadcast is expected. pairingDone
        // has to come before the check, because doPair works on a thread of its own.
        BLEUtils.doPair(device, page);
        pairingDone();
        List<Intent> broadcasts = shadowOf(page.getApplication()).getBroadcastIntents();
        assertTrue(broadcasts.isEmpty());

        BluetoothAdapter.getDefaultAdapter().disable(); // no RFCOMM socket with Bluetooth off
        BLEUtils.doPair(device, page);
        pairingDone();
        // The same list is read again after the second pairing, and it must now hold exactly the
        // one error broadcast.
        assertEquals(1, broadcasts.size());
        assertEquals(BLEUtils.ACTION_PAIR_ERROR, broadcasts.get(0).getAction());
    }

    /** Waits for doPair's own thread to end. */
    private static void pairingDone() throws InterruptedException {
        // Looks among all live threads for the ones named other_thread and waits at most 5 s for
        // each. When none is running, it returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("other_thread")) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void stopSearchEndsARunningScanAndIsDiscoveringFollowsIt() {
        // Before any scan the adapter is not discovering; listBT starts discovery once the main
        // looper has run.
        assertFalse(BLEUtils.isDiscovering());
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        assertTrue(BLEUtils.isDiscovering());
        Recorder stop = new Recorder(null);
        module.stopSearch(stop);
        idle();
        // The first answer to stopSearch is its own, with state true.
        assertTrue(stop.received.get(0).getBooleanValue("state"));
        assertFalse(BLEUtils.isDiscovering());
        // the scan's last event goes to the callback that the module holds now
        assertEquals(0, (int) stop.last().getInteger("code"));
    }
}
