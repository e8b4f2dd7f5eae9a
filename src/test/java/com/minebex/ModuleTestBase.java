/*
 * Sets up and tears down what every test class here shares: empty module maps, a page holding the
 * Bluetooth and location permissions, the adapter on, the BLE-Scale peripheral at MAC, and the
 * module made by HostExample.start. The helpers then idle the main looper, build the btAddress
 * parameter, connect a device and collect the codes a Recorder received.
 */
package com.minebex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.minebex.HostExample.Recorder;
import com.minebex.peripheral.Peripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A page of the app with Bluetooth on, every permission held, and one peripheral in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

    protected static final String MAC = "C0:FF:EE:00:00:01";
    protected Activity page;
    protected Peripheral peripheral;
    protected BLEWXModule module;

    @Before
    public void startHost() throws Exception {
        // The module's maps are static and outlive a test: each test starts with empty ones.
        for (Field field : BLEWXModule.class.getDeclaredFields()) {
            // Only fields declared exactly as Map are replaced. Calling set with a null target
            // works only on static fields.
            if (field.getType() == Map.class) {
                field.setAccessible(true);
                field.set(null, new HashMap<>());
            }
        }
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // With all four granted, hasPermission and listBT pass without a dialog; PermissionTest
        // denies one again to test the dialog.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Created before the module, so the peripheral is in range from the first call.
        peripheral = new Peripheral(MAC, "BLE-Scale", false);
        module = HostExample.start(page);
    }

    @After
    public void stopHost() {
        // BleManager is one instance for the whole run. destroy stops its scan and closes its
        // connections, so none of them reaches the next test.
        BleManager.getInstance().destroy();
    }

    /**
     * Duration.ZERO runs only what is due now on the main looper; timed work, such as a scan's end
     * or a connect timeout, stays queued.
     */
    protected static void idle() {
        HostExample.idle(Duration.ZERO);
    }

    protected static JSONObject device(String mac) {
        JSONObject param = new JSONObject();
        param.put("btAddress", mac);
        return param;
    }

    protected Recorder connect(String mac) {
        Recorder connection = new Recorder(null);
        module.connectBT(device(mac), connection);
        // For an in-range peripheral, one idle is enough for codes 1 and 0 to be in the recorder
        // when it is returned.
        idle();
        return connection;
    }

    protected static List<Integer> codes(Recorder recorder) {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject event : recorder.received) {
            // An event without a code adds null.
            codes.add(event.getInteger("code"));
        }
        return codes;
    }
}
