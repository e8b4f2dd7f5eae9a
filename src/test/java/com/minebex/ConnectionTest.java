/*
 * Drives connectBT and what follows it: the events of one connection, a device that never answers,
 * connectStatus, breakBT, a drop from the peripheral, readRssi, setMtu, destroy and killPress. All
 * events of a connection go to the Recorder handed to connectBT, so most tests read them there
 * after later calls. ModuleTestBase's connect idles the main looper once, which is enough for an
 * in-range peripheral to end up connected.
 */
package com.minebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.minebex.HostExample.Recorder;
import com.minebex.peripheral.Peripheral;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

public class ConnectionTest extends ModuleTestBase {

    @Test
    public void connectBTReportsConnectingThenConnected() {
        Recorder connection = connect(MAC);
        // Code 1 comes from the start of the connection and code 0 from its success, in that
        // order.
        assertEquals(Arrays.asList(1, 0), codes(connection));
        assertEquals("连接成功", connection.last().getString("msg"));
        assertTrue(peripheral.isConnected());
    }

    @Test
    public void connectingADeviceAlreadyConnectedSaysSo() {
        connect(MAC);
        // A second connectBT for the same address answers on its own callback, and its last event
        // is code 0 with status true.
        Recorder again = connect(MAC);
        assertEquals("已经连接", again.last().getString("msg"));
        assertTrue(again.last().getBooleanValue("status"));
        assertEquals(0, (int) again.last().getInteger("code"));
    }

    @Test
    public void aDeviceOutOfRangeFailsAfterTwentySecondsFiveSecondsApartAndOneRetry() {
        String absent = "C0:FF:EE:00:00:09";
        Recorder connection = connect(absent);
        module.isOpen(new Recorder(null)); // another call: the connection's events stay on its own callback
        // Failing takes 45 s: 20 s for the first attempt, 5 s before the retry, and 20 s for the
        // retry. At 44 s only the start event, code 1, has arrived.
        HostExample.idle(Duration.ofSeconds(44));
        assertEquals(Arrays.asList(1), codes(connection));
        HostExample.idle(Duration.ofSeconds(1));
        assertEquals("连接失败", connection.last().getString("msg"));
        assertEquals(-200, (int) connection.last().getInteger("code"));
        // Each attempt opens a gatt of its own through connectGatt, so one retry leaves two gatts
        // on the shadow device.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(absent)).getBluetoothGatts().size());
    }

    @Test
    public void connectStatusFollowsTheConnection() {
        Recorder status = new Recorder(null);
        // Before any connection the status is false; after connect, the same recorder gets true
        // with 已经连接.
        module.connectStatus(device(MAC), status);
        assertFalse(status.last().getBooleanValue("status"));
        connect(MAC);
        module.connectStatus(device(MAC), status);
        assertTrue(status.last().getBooleanValue("status"));
        assertEquals("已经连接", status.last().getString("msg"));
    }

    @Test
    public void breakBTDisconnectsAndForgetsTheDevice() {
        Recorder connection = connect(MAC);
        Recorder disconnect = new Recorder(null);
        // breakBT answers on its own recorder, while the disconnect itself is reported on the
        // connection's recorder with 断开了.
        module.breakBT(device(MAC), disconnect);
        idle();
        assertTrue(disconnect.last().getBooleanValue("status"));
        assertFalse(peripheral.isConnected());
        assertEquals("断开了", connection.last().getString("msg"));
        assertNotConnectedFor(connection);
    }

    @Test
    public void aDisconnectFromTheDeviceIsReportedAndItsMapsCleared() {
        Recorder connection = connect(MAC);
        Recorder status = new Recorder(null);
        module.connectStatus(device(MAC), status);
        // The link is ended from the peripheral's side, not by the app.
        peripheral.drop();
        idle();
        // connectStatus answered once and gets nothing more. The drop goes only to the
        // connection's recorder, with 连接断开了 and code -200.
        assertEquals(1, status.received.size());
        assertEquals("连接断开了", connection.last().getString("msg"));
        assertEquals(-200, (int) connection.last().getInteger("code"));
        assertNotConnectedFor(connection);
    }

    /**
     * No idle is run, so read has to fail at once, with 设备尚未连接 and -200, once the module no longer
     * holds the device. Its answer goes to the recorder that is passed in, so it becomes that
     * recorder's last event.
     */
    private void assertNotConnectedFor(Recorder recorder) {
        module.read(device(MAC), recorder);
        assertEquals("设备尚未连接", recorder.last().getString("msg"));
        assertEquals(-200, (int) recorder.last().getInteger("code"));
    }

    @Test
    public void readRssiReadsTheDevicesSignal() {
        connect(MAC);
        Recorder rssi = new Recorder(null);
        module.readRssi(device(MAC), rssi);
        idle();
        // The signal strength that the peripheral reports arrives unchanged as data.
        assertEquals(Peripheral.RSSI, (int) rssi.last().getInteger("data"));
    }

    @Test
    public void setMtuSetsItAndRefusesZero() {
        connect(MAC);
        Recorder mtu = new Recorder(null);
        JSONObject param = device(MAC);
        param.put("mtu", 185);
        module.setMtu(param, mtu);
        idle();
        assertEquals("已设置为：185", mtu.last().getString("msg"));
        // Zero is refused with the module's own text, which differs from the range message
        // BleManager gives for values under 23.
        param.put("mtu", 0);
        module.setMtu(param, mtu);
        idle();
        assertEquals("传输单元值不能为0", mtu.last().getString("msg"));
        assertEquals(-200, (int) mtu.last().getInteger("code"));
    }

    @Test
    public void destroyDisconnectsEveryDeviceAndTheNextPagesModuleStillWorks() throws Exception {
        connect(MAC);
        module.destroy();
        idle();
        // After destroy, BleManager must hold no connection either. A module created for the same
        // page afterwards still connects with the usual codes 1 and 0.
        assertFalse(peripheral.isConnected());
        assertFalse(BleManager.getInstance().isConnected(MAC));
        module = (BLEWXModule) WXSDKEngine.createModule("Common-BLE", new WXSDKInstance(page));
        assertEquals(Arrays.asList(1, 0), codes(connect(MAC)));
    }

    @Test
    public void killPressEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows everything except exit, so System.exit becomes a SecurityException
        // carrying its status, and the test keeps running. The empty checkPermission lets the
        // restore in finally go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            module.killPress(new Recorder(null));
            // Reached only if killPress returns without calling System.exit.
            fail("the process went on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
