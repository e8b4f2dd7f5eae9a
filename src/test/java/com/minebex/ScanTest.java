/*
 * Checks listBT's events and searchRule's filtering against the peripherals in range. As expected
 * here, a scan reports code 1 at its start, code 2 for each device seen for the first time, and
 * code 0 after ten seconds. Each event carries the list so far, as JSON of name, address and
 * pairing status.
 */
package com.minebex;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minebex.HostExample.Recorder;
import com.minebex.peripheral.Peripheral;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScanTest extends ModuleTestBase {

    /**
     * The list expected when only BLE-Scale is found, unpaired.
     */
    private static final String FOUND = "[{\"address\":\"C0:FF:EE:00:00:01\",\"name\":\"BLE-Scale\",\"status\":\"未配对\"}]";

    @Test
    public void listBTReportsTheStartEachNewDeviceAndTheEndAfterTenSeconds() {
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        peripheral.advertise();
        // The repeated advertisement gives no second code 2, because in BleManager only the first
        // sighting of a MAC reaches onScanning.
        peripheral.advertise();
        // At 9999 ms the scan is still running; one more millisecond reaches its ten-second end,
        // code 0, with the same list.
        HostExample.idle(Duration.ofMillis(9999));
        assertEquals(Arrays.asList(1, 2), codes(scan));
        assertEquals(FOUND, scan.last().getString("list"));
        HostExample.idle(Duration.ofMillis(1));
        assertEquals(Arrays.asList(1, 2, 0), codes(scan));
        assertEquals(FOUND, scan.last().getString("list"));
    }

    @Test
    public void connectedDevicesAreLeftOut() {
        // A device that is already connected is kept out of the scan's list, so no code 2 comes
        // and the final list is empty.
        connect(MAC);
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        peripheral.advertise();
        HostExample.idle(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(1, 0), codes(scan));
        assertEquals("[]", scan.last().getString("list"));
    }

    @Test
    public void aScanIsNotStartedWhileOneRuns() {
        module.listBT(new Recorder(null));
        idle();
        Recorder second = new Recorder(null);
        // BleManager refuses a second scan while one runs, so the second listBT is expected to get
        // -200.
        module.listBT(second);
        idle();
        assertEquals(-200, (int) second.last().getInteger("code"));
    }

    @Test
    public void searchRuleFiltersTheNextScanByNameMacAndServiceUuid() {
        Peripheral thermometer = new Peripheral("C0:FF:EE:00:00:02", "Thermo", false);
        // The name entry Scale is expected to pick BLE-Scale, whose full name is longer; the mac
        // alone picks Thermo.
        assertEquals(Collections.singletonList("BLE-Scale"), scanWith(rule(Collections.emptyList(), "Scale", null), thermometer));
        assertEquals(Collections.singletonList("Thermo"), scanWith(rule(Collections.emptyList(), null, thermometer.mac), thermometer));
        // Both peripherals advertise Peripheral.SERVICE, so that UUID keeps both, while a UUID
        // that neither advertises keeps none.
        assertEquals(Arrays.asList("BLE-Scale", "Thermo"),
                scanWith(rule(Collections.singletonList(Peripheral.SERVICE.toString()), null, null), thermometer));
        assertEquals(Collections.emptyList(),
                scanWith(rule(Collections.singletonList("0000fff9-0000-1000-8000-00805f9b34fb"), null, null), thermometer));
        // an entry that is not a UUID asks for a service that nothing advertises
        assertEquals(Collections.emptyList(), scanWith(rule(Collections.singletonList("fff0"), null, null), thermometer));
    }

    private static JSONObject rule(List<String> uuids, String name, String mac) {
        JSONObject rule = new JSONObject();
        rule.put("uuidList", uuids);
        rule.put("nameList", name == null ? Collections.emptyList() : Collections.singletonList(name));
        rule.put("mac", mac);
        return rule;
    }

    /** The names that a scan under the rule lists, with both peripherals advertising. */
    private List<String> scanWith(JSONObject rule, Peripheral other) {
        // The rule takes effect with the next scan, because BleManager's scan keeps the rule that
        // was in force when the scan started.
        module.searchRule(rule, new Recorder(null));
        Recorder scan = new Recorder(null);
        module.listBT(scan);
        idle();
        peripheral.advertise();
        other.advertise();
        // Ten seconds lets the scan end, so last() is the final event with the full list. The
        // names are sorted so the comparison does not depend on the order in which devices were
        // found.
        HostExample.idle(Duration.ofSeconds(10));
        return JSON.parseArray(scan.last().getString("list")).stream()
                .map(device -> ((JSONObject) device).getString("name")).sorted().toList();
    }
}
