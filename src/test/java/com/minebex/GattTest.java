/*
 * Drives the module's GATT calls on a connected peripheral: read, both kinds of write, notify and
 * indicate, a failure passed up from BleManager, and every call for a device that is not
 * connected. The write helper builds the parameter that the write calls take. The tests compare
 * against the last value that Peripheral keeps for each characteristic.
 */
package com.minebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.minebex.HostExample.Recorder;
import com.minebex.peripheral.Peripheral;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;

import java.util.List;
import java.util.function.BiConsumer;

public class GattTest extends ModuleTestBase {

    /**
     * 41 ASCII bytes, which is also 41 in GBK, so BleManager writes it in three packets: 20, 20
     * and 1 byte.
     */
    private static final String TEXT = "weight 72.5 kg, measured at 08:30, user 1";

    private JSONObject write(String mac, String data, String charset) {
        JSONObject param = device(mac);
        param.put("data", data);
        param.put("charset", charset);
        return param;
    }

    @Test
    public void readReturnsTheCharacteristicsValue() {
        connect(MAC);
        Recorder read = new Recorder(null);
        module.read(device(MAC), read);
        idle();
        assertEquals(Peripheral.READ_VALUE, read.last().getString("data"));
        assertEquals("read", read.last().getString("type"));
    }

    @Test
    public void writeResponseWritesInPacketsAndItsLastEventEchoesTheWholeText() {
        connect(MAC);
        Recorder write = new Recorder(null);
        // Three packets are written, yet only one event is expected, and it carries the whole
        // text. The peripheral keeps only the last packet, TEXT.substring(40), the single byte
        // "1".
        module.writeResponse(write(MAC, TEXT, null), write);
        idle();
        assertEquals(1, write.received.size());
        assertEquals(TEXT, write.last().getString("data"));
        assertEquals(TEXT.substring(40), new String(peripheral.value(Peripheral.WRITE)));
    }

    @Test
    public void interleavedWritesToTwoDevicesEachEchoTheirOwnText() {
        Peripheral other = new Peripheral("C0:FF:EE:00:00:02", "Thermo", false);
        connect(MAC);
        connect(other.mac);
        String otherText = "temperature 36.6 C at 08:31, sensor 2 of 4";
        Recorder write = new Recorder(null);
        // Both writes run at the same time, over three packets each (41 and 42 bytes). Each echo
        // must carry the text sent to its own mac, so the two must not be mixed up.
        module.writeResponse(write(MAC, TEXT, null), write);
        module.writeResponse(write(other.mac, otherText, null), write);
        idle();
        assertEquals(2, write.received.size());
        for (JSONObject echo : write.received) {
            assertEquals(echo.getString("mac").equals(MAC) ? TEXT : otherText, echo.getString("data"));
        }
    }

    @Test
    public void writesAreGbkUnlessACharsetIsGiven() throws Exception {
        connect(MAC);
        // With no charset the text is encoded as GBK. 体重 takes 4 bytes in GBK and 6 in UTF-8, one
        // packet either way.
        module.writeResponse(write(MAC, "体重", null), new Recorder(null));
        idle();
        assertArrayEquals("体重".getBytes("GBK"), peripheral.value(Peripheral.WRITE));
        module.writeResponse(write(MAC, "体重", "UTF-8"), new Recorder(null));
        idle();
        assertArrayEquals("体重".getBytes("UTF-8"), peripheral.value(Peripheral.WRITE));
    }

    @Test
    public void writeNotResponseWritesWithoutResponse() {
        connect(MAC);
        Recorder write = new Recorder(null);
        // The peripheral stores this value under its write-without-response characteristic, and
        // the event's type is write.
        module.writeNotResponse(write(MAC, "tare", null), write);
        idle();
        assertEquals("write", write.last().getString("type"));
        assertEquals("tare", new String(peripheral.value(Peripheral.WRITE_NO_RESPONSE)));
    }

    @Test
    public void openNotifyDeliversEachPushUntilCloseNotify() {
        connect(MAC);
        Recorder notify = new Recorder(null);
        module.openNotify(notify);
        idle();
        // The first event is the success of turning notifications on; the second is the pushed
        // value.
        assertEquals("打开成功", notify.last().getString("msg"));
        peripheral.push(Peripheral.NOTIFY, "72.4");
        idle();
        assertEquals("72.4", notify.last().getString("data"));
        assertEquals("notify", notify.last().getString("type"));
        // closeNotify removes the listener at once, without an idle. The later push therefore adds
        // nothing, and the count stays at two: the success and 72.4.
        module.closeNotify(device(MAC), notify);
        peripheral.push(Peripheral.NOTIFY, "72.3");
        idle();
        assertEquals(2, notify.received.size());
    }

    @Test
    public void openIndicateDeliversEachPushUntilCloseIndicate() {
        connect(MAC);
        Recorder indicate = new Recorder(null);
        module.openIndicate(indicate);
        idle();
        assertEquals("打开成功", indicate.last().getString("msg"));
        peripheral.push(Peripheral.INDICATE, "36.6");
        idle();
        assertEquals("36.6", indicate.last().getString("data"));
        // As with notify, the push after closeIndicate is not delivered, so the success and 36.6
        // are the only two events.
        module.closeIndicate(device(MAC), indicate);
        peripheral.push(Peripheral.INDICATE, "36.7");
        idle();
        assertEquals(2, indicate.received.size());
    }

    @Test
    public void aFailureFromTheLibraryReachesTheAppAsItsMessage() {
        connect(MAC);
        Recorder mtu = new Recorder(null);
        JSONObject param = device(MAC);
        param.put("mtu", 600);
        // 600 lies outside the 23 to 517 that BleManager accepts. The failure therefore comes from
        // the library, and its text reaches the app with code -200.
        module.setMtu(param, mtu);
        idle();
        assertEquals("BleException: MTU 600 is outside 23 to 517", mtu.last().getString("msg"));
        assertEquals(-200, (int) mtu.last().getInteger("code"));
    }

    @Test
    public void callsForADeviceNotConnectedFail() {
        // One parameter serves every call, and each call takes from it the fields it needs. All of
        // them share the mac, which was never connected.
        JSONObject param = write(MAC, TEXT, null);
        param.put("mtu", 185);
        for (BiConsumer<JSONObject, JSCallback> call : List.<BiConsumer<JSONObject, JSCallback>>of(module::readRssi,
                module::setMtu, module::read, module::writeResponse, module::writeNotResponse, module::closeNotify, module::closeIndicate)) {
            // Each call gets a fresh recorder, so last() is that call's own answer.
            Recorder recorder = new Recorder(null);
            call.accept(param, recorder);
            idle();
            assertEquals("设备尚未连接", recorder.last().getString("msg"));
            assertEquals(-200, (int) recorder.last().getInteger("code"));
        }
    }
}
