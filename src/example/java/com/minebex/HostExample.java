package com.minebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minebex.peripheral.Peripheral;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.weex.AppHookProxy;

/**
 * The start: plays the uni-app host's part under Robolectric, the Android host here, against one
 * peripheral stand-in, and prints every JSON that a JSCallback receives after the method's name.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** What the host does: runs the hook that dcloud_uniplugins.json names, then creates the module for a page. */
    public static BLEWXModule start(Activity page) throws Exception {
        Application application = page.getApplication();
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object plugin : plugins.getJSONArray("nativePlugins")) {
                Class<?> hook = Class.forName(((JSONObject) plugin).getString("hooksClass"));
                ((AppHookProxy) hook.getDeclaredConstructor().newInstance()).onCreate(application);
            }
        }
        return (BLEWXModule) WXSDKEngine.createModule("Common-BLE", new WXSDKInstance(page));
    }

    /** The user's answer to the permission dialog, handed to the module as the host does. */
    public static void answerPermissions(Activity page, BLEWXModule module, boolean grant) {
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? 0 : -1;
        }
        if (grant) {
            shadowOf(page.getApplication()).grantPermissions(asked);
        }
        module.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Runs what the main thread has to do, and what falls due within the given time. */
    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter.getDefaultAdapter().enable();
        Peripheral peripheral = new Peripheral("C0:FF:EE:00:00:01", "BLE-Scale", false);
        BLEWXModule module = start(page);
        JSONObject device = new JSONObject();
        device.put("btAddress", peripheral.mac);

        module.hasPermission(new Recorder("hasPermission"));
        answerPermissions(page, module, true);
        module.listBT(new Recorder("listBT"));
        idle(Duration.ZERO);
        peripheral.advertise();
        idle(Duration.ofSeconds(11));
        module.connectBT(device, new Recorder("connectBT"));
        idle(Duration.ZERO);
        JSONObject text = new JSONObject(device);
        text.put("data", "weight 72.5 kg, measured at 08:30, user 1");
        module.writeResponse(text, new Recorder("writeResponse"));
        idle(Duration.ZERO);
        module.openNotify(new Recorder("openNotify"));
        idle(Duration.ZERO);
        peripheral.push(Peripheral.NOTIFY, "weight 72.4 kg");
        idle(Duration.ZERO);
        module.read(device, new Recorder("read"));
        idle(Duration.ZERO);
        module.breakBT(device, new Recorder("breakBT"));
        idle(Duration.ZERO);
    }

    /** A JSCallback that keeps each JSON it receives, and prints it after the method's name when it has one. */
    public static class Recorder implements JSCallback {

        public final List<JSONObject> received = new ArrayList<>();
        private final String method;

        public Recorder(String method) {
            this.method = method;
        }

        public JSONObject last() {
            return received.get(received.size() - 1);
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            received.add((JSONObject) ((JSONObject) data).clone()); // connectBT reuses one object for its events
            if (method != null) {
                System.out.println(method + " " + JSON.toJSONString(data));
            }
        }
    }
}
