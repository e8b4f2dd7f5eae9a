/*
 * Bridges a Weex JavaScript page to Bluetooth LE through the fastble BleManager singleton. JS
 * calls check permissions and adapter state, scan, connect, read, write, and subscribe to notify
 * or indicate, and every result goes back as a JSON object through a JS callback. Static maps
 * keyed by MAC address hold the scan list, the connected devices, and the characteristics found
 * for each property when a connection succeeds. Every read, write or subscribe looks up its device
 * and characteristic in those maps, so connectBT must succeed first. Most calls replace the stored
 * callback field, and asynchronous replies that use the field go to whichever callback is stored
 * when they fire.
 */
package com.minebex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Extends DestroyableModule, so the Weex engine calls destroy when the module is torn down, which
 * disconnects all devices and empties the shared maps.
 */
public class BLEWXModule extends WXSDKEngine.DestroyableModule {

    /**
     * Request code passed with every permission request made here; onRequestPermissionsResult
     * never compares it, so any permission result delivered to this module is handled the same
     * way.
     */
    public final static int PERMISSION_CODE_FIRST = 18;

    /**
     * MAC to display entry (name, address, bond status text) for the list sent to JS; both a new
     * scan and a bonded listing clear it first, so their entries never mix.
     */
    private static Map<String, BLEDevice> deviceMap = new HashMap<>();
    /**
     * MAC to fastble device, filled only in onConnectSuccess and emptied by removeDevice; every
     * I/O method treats a missing entry here as not connected, whatever fastble itself reports.
     */
    private static Map<String, BleDevice> connectedMap = new HashMap<>();
    /**
     * Per-MAC buffer that joins the echoed bytes of a multi-packet writeResponse until its last
     * packet arrives; each writeResponse call seeds it with an empty string.
     */
    private static Map<String, String> writeResultMap = new HashMap<>();
    /**
     * Each characteristic map keeps at most one entry per MAC: onConnectSuccess walks every
     * service and characteristic in order and overwrites, so the last characteristic with the
     * given property wins.
     */
    private static Map<String, BluetoothGattCharacteristic> readBluetoothGattCharacteristicMap = new HashMap<>();
    // 写的时候会有分片
    private static Map<String, BluetoothGattCharacteristic> writeBluetoothGattCharacteristicMap = new HashMap<>();
    /**
     * Used by writeNotResponse; a characteristic with both write flags set is recorded here and in
     * the write map.
     */
    private static Map<String, BluetoothGattCharacteristic> writeNoBluetoothGattCharacteristicMap = new HashMap<>();
    /**
     * Used by openNotify and closeNotify to find the characteristic to subscribe to or release.
     */
    private static Map<String, BluetoothGattCharacteristic> notifyBluetoothGattCharacteristicMap = new HashMap<>();
    /**
     * Used by openIndicate and closeIndicate, the same way the notify map is used.
     */
    private static Map<String, BluetoothGattCharacteristic> indicateBluetoothGattCharacteristicMap = new HashMap<>();
    /**
     * 多次回调
     */
    private JSCallback callback;
    /**
     * Chooses what a granted permission result does: 1, set by listBT, starts a scan; any other
     * value, such as the 0 set by hasPermission, replies with status true.
     */
    private int type;
    private boolean init;
    /**
     * Keeps onRequestPermissionsResult to one toast per result even when several permissions were
     * denied permanently; it is set back to true after each pass.
     */
    private boolean isToast = true;

    /**
     * 判断权限
     *
     * @param callback
     */
    @JSMethod
    public void hasPermission(JSCallback callback) {
        this.callback = callback;
        // Nothing is sent back when the context is not an Activity. When all four permissions are
        // granted the reply comes at once; otherwise the system dialog opens and the answer
        // arrives later in onRequestPermissionsResult, which replies on the stored callback.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String[] needs = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            List<String> denies = new ArrayList<>();
            for (int i = 0; i < needs.length; i++) {
                int result = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), needs[i]);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    denies.add(needs[i]);
                }
            }
            if (!denies.isEmpty()) {
                type = 0;
                // 出现弹框让你选择允许还是拒绝
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), denies.toArray(new String[]{}), PERMISSION_CODE_FIRST);
            } else {
                JSONObject obj = new JSONObject();
                obj.put("status", true);
                this.callback.invoke(obj);
            }
        }
    }

    /**
     * 判断是否支持蓝牙
     *
     * @param callback
     */
    @JSMethod
    public void isSupport(JSCallback callback) {
        // Like the other adapter-state calls below, this replies once with invoke, which releases
        // the JS callback, and also stores the callback as the target for later replies that use
        // the field.
        this.callback = callback;
        JSONObject obj = new JSONObject();
        obj.put("status", BLEUtils.isSupport());
        this.callback.invoke(obj);
    }

    /**
     * 是否打开了
     *
     * @param callback
     */
    @JSMethod
    public void isOpen(JSCallback callback) {
        this.callback = callback;
        JSONObject obj = new JSONObject();
        obj.put("status", BLEUtils.isOpen());
        this.callback.invoke(obj);
    }

    /**
     * 打开蓝牙
     *
     * @param callback
     */
    @JSMethod
    public void openBT(JSCallback callback) {
        this.callback = callback;
        JSONObject obj = new JSONObject();
        obj.put("status", BLEUtils.openBT());
        this.callback.invoke(obj);
    }

    /**
     * 关闭蓝牙
     *
     * @param callback
     */
    @JSMethod
    public void closeBT(JSCallback callback) {
        this.callback = callback;
        JSONObject obj = new JSONObject();
        obj.put("status", BLEUtils.closeBT());
        this.callback.invoke(obj);
    }

    /**
     * 搜索规则
     *
     */
    @JSMethod
    public void searchRule(JSONObject param, JSCallback callback) {
        // The callback is stored but never invoked. The rule is handed to BleManager and applies
        // to scans started afterwards by listBT.
        this.callback = callback;
        // uuidList and nameList may be left out, which sets no filter. Each element must be a
        // String, or copyOf throws ArrayStoreException.
        Object[] uuidObject = param.getJSONArray("uuidList") == null ? new Object[0] : param.getJSONArray("uuidList").toArray();
        String[] uuidList = Arrays.copyOf(uuidObject, uuidObject.length, String[].class);
        UUID[] serviceUuids = null;
        // copyOf never yields null here, so only the length matters; with no UUIDs serviceUuids
        // stays null and is passed to the builder as null.
        if (uuidList != null && uuidList.length > 0) {
            serviceUuids = new UUID[uuidList.length];
            for (int i = 0; i < uuidList.length; i++) {
                // A string is parsed only if it splits into exactly five dash-separated groups;
                // one with four groups leaves a null slot in the array instead of throwing, while
                // UUID.fromString can still throw on five groups holding non-hex text.
                String[] uuids = uuidList[i].split("-");
                if (uuids.length != 5) {
                    serviceUuids[i] = null;
                } else {
                    serviceUuids[i] = UUID.fromString(uuidList[i]);
                }
            }
        }
        Object[] nameObject = param.getJSONArray("nameList") == null ? new Object[0] : param.getJSONArray("nameList").toArray();
        String[] nameList = Arrays.copyOf(nameObject, nameObject.length, String[].class);
        // When absent, mac is null and isAutoConnect is false, which is what fastjson's getString
        // and getBooleanValue return for missing keys.
        String mac = param.getString("mac");
        boolean isAutoConnect = param.getBooleanValue("isAutoConnect");

        // The scan timeout is 10000 ms; when it runs out the scan ends and onScanFinished sends
        // the final list.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备，可选
                .setDeviceName(true, nameList)   // 只扫描指定广播名的设备，可选
                .setDeviceMac(mac)                  // 只扫描指定mac的设备，可选
                .setAutoConnect(isAutoConnect)      // 连接时的autoConnect参数
                .setScanTimeOut(10000)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 搜索蓝牙
     *
     * @param callback
     */
    @JSMethod
    public void listBT(JSCallback callback) {
        this.callback = callback;
        // Set before the check so a grant delivered later through onRequestPermissionsResult
        // resumes with a scan, not a status reply.
        type = 1;
        boolean granted = true;
        // This check covers three permissions; hasPermission also asks for fine location.
        String[] needs = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        List<String> denies = new ArrayList<>();
        for (int i = 0; i < needs.length; i++) {
            int result = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), needs[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                denies.add(needs[i]);
            }
        }
        // With anything missing the scan is deferred: the dialog result reaches
        // onRequestPermissionsResult, which calls searchBT because type is 1. granted and a
        // non-empty denies list always disagree, so exactly one of the two branches below runs.
        if (!denies.isEmpty()) {
            // 出现弹框让你选择允许还是拒绝
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), denies.toArray(new String[]{}), PERMISSION_CODE_FIRST);
        }
        if (granted) {
            searchBT();
        }
    }

    /**
     * 已配对列表
     *
     * @param callback
     */
    @JSMethod
    public void listBondedBT(JSCallback callback) {
        this.callback = callback;
        // Clears any scan results, so the list sent back holds only bonded devices.
        deviceMap.clear();
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            BLEDevice bleDevice = new BLEDevice();
            bleDevice.setName(device.getName());
            bleDevice.setAddress(device.getAddress());
            bleDevice.setStatus("已配对");
            deviceMap.put(device.getAddress(), bleDevice);
        }
        JSONObject obj = new JSONObject();
        obj.put("msg", "已配对列表");
        // list is always a JSON string, never an array: the literal "[]" when nothing is bonded,
        // otherwise the serialized map values.
        if (deviceMap.size() == 0) {
            obj.put("list", "[]");
        } else {
            obj.put("list", JSON.toJSONString(deviceMap.values()));
        }
        this.callback.invoke(obj);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions are checked by index, so permissions and grantResults must have the same
        // length. granted stays true only if none was denied; for example two permanent denials
        // show one toast and produce a single status false reply.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                granted = false;
                // 被用户拒绝了，同时勾选了不再提醒，这里返回false,而被用户拒绝，但是没有勾选不再提醒，这里返回true
                boolean status = ActivityCompat.shouldShowRequestPermissionRationale((Activity) mWXSDKInstance.getContext(), permissions[i]);
                if (!status) {
                    if (isToast) {
                        Toast.makeText(mWXSDKInstance.getContext(), "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                        isToast = false;
                    }
                }
            }
        }
        // Reset so the next permission result can show its toast again.
        isToast = true;
        if (granted) {
            // Both outcomes reply on the stored field, so the answer reaches whichever JS call
            // last set it.
            if (type == 1) {
                searchBT();
            } else {
                JSONObject obj = new JSONObject();
                obj.put("status", true);
                callback.invoke(obj);
            }
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", false);
            callback.invoke(obj);
        }
    }

    /**
     * Called from listBT when permissions are already held and from onRequestPermissionsResult
     * after a grant. Every event uses invokeAndKeepAlive, so one JS callback receives the start
     * (code 1 or -200), each progress update (code 2) and the finish (code 0).
     */
    private void searchBT() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(mWXSDKInstance.getContext(), "没有找到蓝牙适配器", Toast.LENGTH_LONG).show();
            return;
        }
        // enable is asked for and the scan is started right after, without waiting for the adapter
        // to report that it is on.
        if (!mBluetoothAdapter.isEnabled()) {
            //蓝牙被关闭时强制打开
            mBluetoothAdapter.enable();
        }
        // Cleared so each scan starts from an empty list; devices seen during the scan are added
        // by MAC.
        deviceMap.clear();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                JSONObject obj = new JSONObject();
                if (success) {
                    obj.put("msg", "开始搜索");
                    obj.put("code", 1);
                } else {
                    obj.put("msg", "请检查蓝牙是否开启");
                    obj.put("code", -200);
                }
                callback.invokeAndKeepAlive(obj);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                // Only defers to the base class; found devices are handled in onScanning.
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Devices this module has connected are left out. Keying by MAC means a device
                // reported again replaces its entry, and each event sends the whole accumulated
                // list, not just the new device.
                if (connectedMap.get(bleDevice.getMac()) == null) {
                    BLEDevice bleDev = new BLEDevice();
                    bleDev.setName(bleDevice.getName());
                    bleDev.setAddress(bleDevice.getMac());
                    bleDev.setStatus(bleDevice.getDevice().getBondState() == BluetoothDevice.BOND_BONDED ? "已配对" : "未配对");
                    deviceMap.put(bleDevice.getMac(), bleDev);
                    JSONObject obj = new JSONObject();
                    obj.put("msg", "搜索中...");
                    obj.put("list", JSON.toJSONString(deviceMap.values()));
                    obj.put("code", 2);
                    callback.invokeAndKeepAlive(obj);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                JSONObject obj = new JSONObject();
                obj.put("msg", "搜索完成");
                // The list sent is built from deviceMap, not scanResultList, so it omits connected
                // devices just as onScanning did.
                obj.put("list", JSON.toJSONString(deviceMap.values()));
                obj.put("code", 0);
                callback.invokeAndKeepAlive(obj);
            }
        });
    }

    // 中途取消搜索，根据需求
    @JSMethod
    public void stopSearch(JSCallback callback) {
        this.callback = callback;
        // The scan is cancelled only if one is running, and state true is sent either way; outside
        // an Activity context nothing is sent back.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            JSONObject obj = new JSONObject();
            obj.put("state", true);
            this.callback.invoke(obj);
        }
    }

    /**
     * 连接蓝牙
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void connectBT(JSONObject param, final JSCallback callback) {
        this.callback = callback;
        // One JSONObject is reused for every event of this connection; each event sets msg, code
        // and mac again, so older values are overwritten. The events use the callback parameter,
        // not the field, so they keep reaching the caller of this connect even after later calls
        // replace the field.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            final String btAddress = param.getString("btAddress");
            final JSONObject obj = new JSONObject();
            // When fastble already reports a connection, no callback chain is set up and the maps
            // are not refreshed; a single reply with status true and code 0 is sent.
            boolean isConnected = BleManager.getInstance().isConnected(btAddress);
            if (!isConnected) {
                // A running scan is cancelled before the connection attempt starts.
                if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                    BleManager.getInstance().cancelScan();
                }
                BleManager.getInstance().connect(btAddress, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                        obj.put("msg", "开始连接");
                        obj.put("code", 1);
                        obj.put("mac", btAddress);
                        callback.invokeAndKeepAlive(obj);
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        obj.put("msg", "连接失败");
                        obj.put("code", -200);
                        obj.put("mac", bleDevice.getMac());
                        callback.invokeAndKeepAlive(obj);
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        connectedMap.put(bleDevice.getMac(), bleDevice);
                        // Every characteristic of every discovered service is classified by its
                        // property bits, so one characteristic can land in several maps; for
                        // example one with both READ and NOTIFY set fills the read and the notify
                        // entry for this MAC.
                        for (BluetoothGattService service : gatt.getServices()) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                // 这里属性属于一个按位标记
                                int properties = characteristic.getProperties();
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                    // 可读
                                    readBluetoothGattCharacteristicMap.put(bleDevice.getMac(), characteristic);
                                }
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                    // 可写
                                    writeBluetoothGattCharacteristicMap.put(bleDevice.getMac(), characteristic);
                                }
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                    // 可写不需要响应的
                                    writeNoBluetoothGattCharacteristicMap.put(bleDevice.getMac(), characteristic);
                                }
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    // 可通知
                                    notifyBluetoothGattCharacteristicMap.put(bleDevice.getMac(), characteristic);
                                }
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                    // 可指示
                                    indicateBluetoothGattCharacteristicMap.put(bleDevice.getMac(), characteristic);
                                }
                            }
                        }
                        obj.put("mac", bleDevice.getMac());
                        obj.put("msg", "连接成功");
                        obj.put("code", 0);
                        callback.invokeAndKeepAlive(obj);
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, final BleDevice device, BluetoothGatt gatt, int status) {
                        // Entries are dropped for either kind of disconnect, so later I/O calls
                        // report not connected until connectBT succeeds again;
                        // isActiveDisConnected only selects the message text.
                        removeDevice(device.getMac());
                        if (isActiveDisConnected) {
                            obj.put("msg", "断开了");
                        } else {
                            obj.put("msg", "连接断开了");
                        }
                        obj.put("mac", device.getMac());
                        obj.put("code", -200);
                        callback.invokeAndKeepAlive(obj);
                    }
                });
            } else {
                obj.put("msg", "已经连接");
                obj.put("status", true);
                obj.put("code", 0);
                obj.put("mac", btAddress);
                callback.invokeAndKeepAlive(obj);
            }
        }
    }

    /**
     * Removes the device from every map.
     */
    private void removeDevice(String mac) {
        deviceMap.remove(mac);
        connectedMap.remove(mac);
        readBluetoothGattCharacteristicMap.remove(mac);
        writeBluetoothGattCharacteristicMap.remove(mac);
        writeNoBluetoothGattCharacteristicMap.remove(mac);
        notifyBluetoothGattCharacteristicMap.remove(mac);
        indicateBluetoothGattCharacteristicMap.remove(mac);
    }

    /**
     * 连接状态
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void connectStatus(JSONObject param, JSCallback callback) {
        // Status comes from fastble's isConnected, not from connectedMap, which is what the I/O
        // methods check.
        this.callback = callback;
        JSONObject obj = new JSONObject();
        String btAddress = param.getString("btAddress");
        boolean isConnected = BleManager.getInstance().isConnected(btAddress);
        if (!isConnected) {
            obj.put("msg", "尚未连接");
            obj.put("status", false);
        } else {
            obj.put("status", true);
            obj.put("msg", "已经连接");
        }
        obj.put("mac", btAddress);
        obj.put("code", 0);
        this.callback.invoke(obj);
    }

    /**
     * 断开蓝牙
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void breakBT(JSONObject param, JSCallback callback) {
        // The stored callback field is left as it is; the reply goes once through the given
        // callback.
        String btAddress = param.getString("btAddress");
        BluetoothDevice device = BLEUtils.getBTDeviceByAddress(btAddress);
        // A new BleDevice is built around the BluetoothDevice found for the address, with zero and
        // null for the other constructor arguments, instead of using the instance held in
        // connectedMap.
        BleManager.getInstance().disconnect(new BleDevice(device, 0, null, 0));
        // The maps are cleared at once and status true is sent without waiting for the link to
        // drop.
        removeDevice(btAddress);
        JSONObject obj = new JSONObject();
        obj.put("status", true);
        obj.put("msg", "已断开蓝牙");
        obj.put("mac", btAddress);
        callback.invoke(obj);
    }

    /**
     * 读取信号强度
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void readRssi(JSONObject param, final JSCallback callback) {
        // Errors and the result go through the callback field, so a later call that replaces the
        // field also redirects a pending RSSI reply.
        this.callback = callback;
        final String btAddress = param.getString("btAddress");
        final BleDevice device = connectedMap.get(btAddress);
        if (device == null) {
            returnError("设备尚未连接", -200, btAddress);
        } else {
            BleManager.getInstance().readRssi(device, new BleRssiCallback() {
                @Override
                public void onRssiFailure(BleException exception) {
                    returnException(exception, btAddress);
                }

                @Override
                public void onRssiSuccess(int rssi) {
                    JSONObject obj = new JSONObject();
                    obj.put("data", rssi);
                    obj.put("mac", btAddress);
                    obj.put("code", 0);
                    BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                }
            });
        }
    }

    /**
     * 设置传输单元
     */
    @JSMethod
    public void setMtu(JSONObject param, final JSCallback callback) {
        this.callback = callback;
        int mtu = param.getIntValue("mtu");
        final String btAddress = param.getString("btAddress");
        // A missing mtu reads as 0 through getIntValue and is rejected; any other value, negatives
        // included, goes to fastble as given once the device is found in connectedMap.
        if (mtu == 0) {
            returnError("传输单元值不能为0", -200, btAddress);
        } else {
            final BleDevice device = connectedMap.get(btAddress);
            if (device == null) {
                returnError("设备尚未连接", -200, btAddress);
            } else {
                BleManager.getInstance().setMtu(device, mtu, new BleMtuChangedCallback() {
                    @Override
                    public void onSetMTUFailure(BleException exception) {
                        returnException(exception, btAddress);
                    }

                    @Override
                    public void onMtuChanged(int mtu) {
                        JSONObject obj = new JSONObject();
                        obj.put("msg", "已设置为：" + mtu);
                        obj.put("mac", btAddress);
                        obj.put("code", 0);
                        // Unlike the error replies, the success reply uses invoke, which releases
                        // the JS callback.
                        BLEWXModule.this.callback.invoke(obj);
                    }
                });
            }
        }
    }


    /**
     * 读取
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void read(JSONObject param, final JSCallback callback) {
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            final String btAddress = param.getString("btAddress");
            // Reads the single characteristic recorded with the READ property; a connected device
            // with no readable characteristic gets the same not-connected message as a device that
            // is not connected.
            final BleDevice device = connectedMap.get(btAddress);
            if (device == null) {
                returnError("设备尚未连接", -200, btAddress);
            } else {
                BluetoothGattCharacteristic gattCharacter = readBluetoothGattCharacteristicMap.get(btAddress);
                if (gattCharacter == null) {
                    returnError("设备尚未连接", -200, btAddress);
                } else {
                    BleManager.getInstance().read(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString(), new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            JSONObject obj = new JSONObject();
                            // The bytes are decoded with the platform default charset, and the
                            // type field marks this reply as coming from a read.
                            obj.put("data", new String(data));
                            obj.put("mac", btAddress);
                            obj.put("type", "read");
                            obj.put("code", 0);
                            BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            returnException(exception, btAddress);
                        }
                    });
                }
            }

        }
    }

    /**
     * 写给的数据
     * @param param
     * @param callback
     */
    @JSMethod
    public void writeResponse(JSONObject param, final JSCallback callback) {
        // charset falls back to GBK when absent or empty; an unknown charset name makes getBytes
        // throw UnsupportedEncodingException, which is caught below and sent as a -200 error.
        this.callback = callback;
        final String data = param.getString("data");
        String charset = param.getString("charset");
        if (TextUtils.isEmpty(charset)) {
            charset = "GBK";
        }
        if (mWXSDKInstance.getContext() instanceof Activity) {
            final String btAddress = param.getString("btAddress");
            // Seeding with an empty string lets the first intermediate packet be stored as it is,
            // since TextUtils.isEmpty treats an empty string like a missing entry.
            writeResultMap.put(btAddress, "");
            final BleDevice device = connectedMap.get(btAddress);
            if (device == null) {
                returnError("设备尚未连接", -200, btAddress);
            } else {
                try {
                    BluetoothGattCharacteristic gattCharacter = writeBluetoothGattCharacteristicMap.get(btAddress);
                    if (gattCharacter == null) {
                        returnError("设备尚未连接", -200, btAddress);
                    } else {
                        BleManager.getInstance().write(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString(), data.getBytes(charset), new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                // fastble reports each packet it sends, with current counting from
                                // 1 up to total. With one packet, its bytes are echoed directly.
                                // With more, packets 1 to total-1 are appended to this address's
                                // entry in writeResultMap and the last event reports them with the
                                // last packet. The echoed data is what was sent, not a reply from
                                // the device.
                                if (total == 1) {
                                    JSONObject obj = new JSONObject();
                                    // justWrite is decoded with the platform default charset,
                                    // which may differ from the charset used to encode the data.
                                    obj.put("data", new String(justWrite));
                                    obj.put("mac", btAddress);
                                    obj.put("code", 0);
                                    writeResultMap.remove(btAddress);
                                    BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                                } else {
                                    if (current == total) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("data", writeResultMap.get(btAddress) + new String(justWrite));
                                        obj.put("mac", btAddress);
                                        obj.put("code", 0);
                                        writeResultMap.remove(btAddress);
                                        BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                                    } else {
                                        // Worked case with total 3: packet 1 stores "AB", packet 2
                                        // makes the entry "ABCD", and packet 3 sends "ABCD" plus
                                        // its own bytes and removes the entry.
                                        String responseStr = writeResultMap.get(btAddress);
                                        if (TextUtils.isEmpty(responseStr)) {
                                            writeResultMap.put(btAddress, new String(justWrite));
                                        } else {
                                            writeResultMap.put(btAddress, responseStr + new String(justWrite));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                returnException(exception, btAddress);
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    returnError(e.getMessage(), -200, btAddress);
                }
            }

        }
    }

    /**
     * 写给的数据，不需要响应
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void writeNotResponse(JSONObject param, JSCallback callback) {
        // Writes to the write-without-response characteristic. Every packet fastble reports
        // produces its own reply without data, so a write split into three packets sends three
        // replies tagged as write.
        this.callback = callback;
        String data = param.getString("data");
        String charset = param.getString("charset");
        if (TextUtils.isEmpty(charset)) {
            charset = "GBK";
        }
        if (mWXSDKInstance.getContext() instanceof Activity) {
            final String btAddress = param.getString("btAddress");
            final BleDevice device = connectedMap.get(btAddress);
            if (device == null) {
                returnError("设备尚未连接", -200, btAddress);
            } else {
                try {
                    BluetoothGattCharacteristic gattCharacter = writeNoBluetoothGattCharacteristicMap.get(btAddress);
                    if (gattCharacter == null) {
                        returnError("设备尚未连接", -200, btAddress);
                    } else {
                        BleManager.getInstance().write(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString(), data.getBytes(charset), new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                JSONObject obj = new JSONObject();
                                obj.put("mac", btAddress);
                                obj.put("type", "write");
                                obj.put("code", 0);
                                BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                returnException(exception, btAddress);
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    returnError(e.getMessage(), -200, btAddress);
                }
            }

        }
    }

    /**
     * Sends through the field callback and keeps it alive, so the error reaches whatever callback
     * the latest call stored; every error reply in this module uses code -200.
     */
    private void returnError(String msg, int code, String mac) {
        JSONObject obj = new JSONObject();
        obj.put("msg", msg);
        obj.put("code", code);
        obj.put("mac", mac);
        callback.invokeAndKeepAlive(obj);
    }

    /**
     * 打开通知
     *
     * @param callback
     */
    @JSMethod
    public void openNotify(final JSCallback callback) {
        // Takes no address: it subscribes every device in connectedMap, each on its one notify
        // characteristic, and tags every event with the device's MAC so the JS side can tell them
        // apart. With no connected device nothing is sent.
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            for (String btAddress : connectedMap.keySet()) {
                final BleDevice device = connectedMap.get(btAddress);
                if (device == null) {
                    returnError("设备尚未连接", -200, btAddress);
                } else {
                    BluetoothGattCharacteristic gattCharacter = notifyBluetoothGattCharacteristicMap.get(btAddress);
                    if (gattCharacter == null) {
                        returnError("设备尚未连接", -200, btAddress);
                    } else {
                        BleManager.getInstance().notify(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString(), new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {
                                JSONObject obj = new JSONObject();
                                obj.put("msg", "打开成功");
                                obj.put("code", 0);
                                obj.put("type", "notify");
                                obj.put("mac", btAddress);
                                BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                                returnException(exception, btAddress);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // Each incoming value is sent as its own reply, decoded with the
                                // platform default charset and tagged as notify.
                                JSONObject obj = new JSONObject();
                                obj.put("data", new String(data));
                                obj.put("code", 0);
                                obj.put("type", "notify");
                                obj.put("mac", btAddress);
                                BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * 关闭通知
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void closeNotify(JSONObject param, JSCallback callback) {
        // Only errors are reported; a successful stopNotify sends nothing back.
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String btAddress = param.getString("btAddress");
            final BleDevice device = connectedMap.get(btAddress);

            if (device == null) {
                returnError("设备尚未连接", -200, btAddress);
            } else {
                BluetoothGattCharacteristic gattCharacter = notifyBluetoothGattCharacteristicMap.get(btAddress);
                if (gattCharacter == null) {
                    returnError("设备尚未连接", -200, btAddress);
                } else {
                    BleManager.getInstance().stopNotify(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString());
                }
            }
        }
    }

    /**
     * 打开指示
     *
     * @param callback
     */
    @JSMethod
    public void openIndicate(final JSCallback callback) {
        // Works like openNotify over every connected device, but its replies carry no type field.
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            for (String btAddress : connectedMap.keySet()) {
                final BleDevice device = connectedMap.get(btAddress);

                if (device == null) {
                    returnError("设备尚未连接", -200, btAddress);
                } else {
                    final BluetoothGattCharacteristic gattCharacter = indicateBluetoothGattCharacteristicMap.get(btAddress);
                    if (gattCharacter == null) {
                        returnError("设备尚未连接", -200, btAddress);
                    } else {
                        BleManager.getInstance().indicate(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString(), new BleIndicateCallback() {

                            @Override
                            public void onIndicateSuccess() {
                                JSONObject obj = new JSONObject();
                                obj.put("msg", "打开成功");
                                obj.put("code", 0);
                                obj.put("mac", btAddress);
                                BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                            }

                            @Override
                            public void onIndicateFailure(BleException exception) {
                                returnException(exception, btAddress);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // Each incoming value is sent as its own reply with the bytes
                                // decoded using the platform default charset.
                                JSONObject obj = new JSONObject();
                                obj.put("data", new String(data));
                                obj.put("code", 0);
                                obj.put("mac", btAddress);
                                BLEWXModule.this.callback.invokeAndKeepAlive(obj);
                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * 关闭指示
     *
     * @param param
     * @param callback
     */
    @JSMethod
    public void closeIndicate(JSONObject param, JSCallback callback) {
        // Only errors are reported; a successful stopIndicate sends nothing back.
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String btAddress = param.getString("btAddress");
            final BleDevice device = connectedMap.get(btAddress);

            if (device == null) {
                returnError("设备尚未连接", -200, btAddress);
            } else {
                BluetoothGattCharacteristic gattCharacter = indicateBluetoothGattCharacteristicMap.get(btAddress);
                if (gattCharacter == null) {
                    returnError("设备尚未连接", -200, btAddress);
                } else {
                    BleManager.getInstance().stopIndicate(device, gattCharacter.getService().getUuid().toString(), gattCharacter.getUuid().toString());
                }
            }
        }
    }

    /**
     * 退出程序
     *
     */
    @JSMethod
    public void killPress(JSCallback callback) {
        // Ends the whole app process, so the stored callback is never answered; outside an
        // Activity context the call does nothing.
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * msg carries the exception's toString text; like returnError, the reply goes to the field
     * callback and keeps it alive.
     */
    private void returnException(BleException exception, String btAddress) {
        JSONObject obj = new JSONObject();
        obj.put("msg", exception.toString());
        obj.put("mac", btAddress);
        obj.put("code", -200);
        callback.invokeAndKeepAlive(obj);
    }

    @Override
    public void destroy() {
        // Devices are disconnected before the manager is destroyed. The maps are static, so
        // emptying them affects every instance of this module.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        writeResultMap.clear();
        deviceMap.clear();
        connectedMap.clear();
        readBluetoothGattCharacteristicMap.clear();
        writeBluetoothGattCharacteristicMap.clear();
        writeNoBluetoothGattCharacteristicMap.clear();
        notifyBluetoothGattCharacteristicMap.clear();
        indicateBluetoothGattCharacteristicMap.clear();
    }

}
