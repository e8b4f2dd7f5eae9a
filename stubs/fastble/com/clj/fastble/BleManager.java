// Stand-in for FastBle (not served by any registry), written from this plug-in's calls, on Android's Bluetooth API.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Scans, connects and runs GATT operations through Android's Bluetooth API. Every answer is taken
 * on the main thread, where the state is kept and the callbacks are called.
 */
public class BleManager {

    private static final String TAG = "FastBle";
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter adapter;
    private Handler main;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BleScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Map<String, Connection> connections = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        adapter = BluetoothAdapter.getDefaultAdapter();
        main = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A connection that fails before it is made is tried again count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(long time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanCallback == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    public void scan(BleScanCallback callback) {
        BleScanRuleConfig rule = scanRule;
        BluetoothAdapter.LeScanCallback listener = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                BleDevice found = new BleDevice(device, rssi, scanRecord, SystemClock.elapsedRealtimeNanos());
                main.post(() -> found(this, rule, found));
            }
        };
        if (scanCallback != null || adapter == null || !adapter.startLeScan(listener)) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        log("scan started");
        scanCallback = callback;
        leScanCallback = listener;
        scanResults.clear();
        main.post(() -> callback.onScanStarted(true));
        main.postDelayed(this::cancelScan, listener, rule.getScanTimeOut());
    }

    private void found(BluetoothAdapter.LeScanCallback from, BleScanRuleConfig rule, BleDevice device) {
        if (from != leScanCallback || !rule.accepts(device)) {
            return;
        }
        scanCallback.onLeScan(device);
        for (BleDevice seen : scanResults) {
            if (seen.getMac().equals(device.getMac())) {
                return;
            }
        }
        scanResults.add(device);
        scanCallback.onScanning(device);
    }

    public void cancelScan() {
        BleScanCallback callback = stopScan();
        if (callback != null) {
            List<BleDevice> results = new ArrayList<>(scanResults);
            main.post(() -> callback.onScanFinished(results));
        }
    }

    private BleScanCallback stopScan() {
        BleScanCallback callback = scanCallback;
        if (callback != null) {
            log("scan stopped");
            adapter.stopLeScan(leScanCallback);
            main.removeCallbacksAndMessages(leScanCallback);
            scanCallback = null;
            leScanCallback = null;
        }
        return callback;
    }

    public boolean isConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected;
    }

    public void connect(String mac, BleGattCallback callback) {
        Connection connection = new Connection(new BleDevice(adapter.getRemoteDevice(mac), 0, null, 0), callback);
        Connection old = connections.put(mac, connection);
        if (old != null) {
            old.close();
        }
        main.post(callback::onStartConnect);
        connection.attempt();
    }

    /** Ends the connection to the device's MAC; onDisConnected follows, with isActive true. */
    public void disconnect(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        if (connection != null && connection.connected) {
            log("disconnecting " + device.getMac());
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    /** Stops a scan and closes every connection, with no more callbacks. */
    public void destroy() {
        stopScan();
        for (Connection connection : connections.values()) {
            connection.close();
        }
        connections.clear();
    }

    public void readRssi(BleDevice device, BleRssiCallback callback) {
        Connection connection = connected(device, callback);
        if (connection != null) {
            connection.request("rssi", callback, () -> connection.gatt.readRemoteRssi());
        }
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        // FastBle itself refuses an MTU above 512 before any request is made. This stub accepts
        // values up to 517, so 513 to 517 reach requestMtu here.
        if (mtu < 23 || mtu > 517) {
            fail(callback, "MTU " + mtu + " is outside 23 to 517");
            return;
        }
        Connection connection = connected(device, callback);
        if (connection != null) {
            connection.request("mtu", callback, () -> connection.gatt.requestMtu(mtu));
        }
    }

    public void read(BleDevice device, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, callback);
        if (characteristic != null) {
            Connection connection = connections.get(device.getMac());
            connection.request("read " + characteristic.getUuid(), callback,
                    () -> connection.gatt.readCharacteristic(characteristic));
        }
    }

    /** Writes in packets of 20 bytes; one that has only write-without-response is written that way. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        if (data == null || data.length == 0) {
            fail(callback, "no data to write");
            return;
        }
        BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, callback);
        if (characteristic != null) {
            characteristic.setWriteType((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            new Write(connections.get(device.getMac()), characteristic, data, callback).send();
        }
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        listen(device, serviceUuid, characteristicUuid, callback, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void indicate(BleDevice device, String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        listen(device, serviceUuid, characteristicUuid, callback, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void stopNotify(BleDevice device, String serviceUuid, String characteristicUuid) {
        stopListening(device, serviceUuid, characteristicUuid);
    }

    public void stopIndicate(BleDevice device, String serviceUuid, String characteristicUuid) {
        stopListening(device, serviceUuid, characteristicUuid);
    }

    /** Turns on the characteristic's changes: locally, then in its configuration descriptor (0x2902). */
    private void listen(BleDevice device, String serviceUuid, String characteristicUuid, Object callback, int property, byte[] enable) {
        BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid, property, callback);
        if (characteristic == null) {
            return;
        }
        Connection connection = connections.get(device.getMac());
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (config == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            fail(callback, "changes of " + characteristicUuid + " can't be turned on");
            return;
        }
        config.setValue(enable);
        connection.request("listen " + characteristic.getUuid(), callback, () -> connection.gatt.writeDescriptor(config));
    }

    private void stopListening(BleDevice device, String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        if (characteristic != null) {
            Connection connection = connections.get(device.getMac());
            connection.listeners.remove(characteristic.getUuid());
            connection.gatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                connection.gatt.writeDescriptor(config);
            }
        }
    }

    /** The device's connection, or null after failing the callback when it is not connected. */
    private Connection connected(BleDevice device, Object callback) {
        Connection connection = connections.get(device.getMac());
        if (connection == null || !connection.connected) {
            fail(callback, "device " + device.getMac() + " is not connected");
            return null;
        }
        return connection;
    }

    /** The characteristic with one of the properties, or null after failing the callback. */
    private BluetoothGattCharacteristic find(BleDevice device, String serviceUuid, String characteristicUuid, int properties, Object callback) {
        Connection connection = connected(device, callback);
        if (connection == null) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null || (characteristic.getProperties() & properties) == 0) {
            fail(callback, "characteristic " + characteristicUuid + " of service " + serviceUuid + " is missing or lacks property " + properties);
            return null;
        }
        return characteristic;
    }

    private void fail(Object callback, String why) {
        log(why);
        // FastBle reports its failures through subclasses of its abstract BleException, such as
        // OtherException or TimeoutException. This stub builds a plain BleException for every
        // failure.
        BleException exception = new BleException(why);
        main.post(() -> {
            if (callback instanceof BleRssiCallback rssi) {
                rssi.onRssiFailure(exception);
            } else if (callback instanceof BleMtuChangedCallback mtu) {
                mtu.onSetMTUFailure(exception);
            } else if (callback instanceof BleReadCallback read) {
                read.onReadFailure(exception);
            } else if (callback instanceof BleWriteCallback write) {
                write.onWriteFailure(exception);
            } else if (callback instanceof Write write) {
                write.callback.onWriteFailure(exception);
            } else if (callback instanceof BleNotifyCallback notify) {
                notify.onNotifyFailure(exception);
            } else if (callback instanceof BleIndicateCallback indicate) {
                indicate.onIndicateFailure(exception);
            }
        });
    }

    private void log(String message) {
        if (log) {
            Log.i(TAG, message);
        }
    }

    /** One device's connection: the app's callback, its gatt, and the requests that wait for an answer. */
    private final class Connection extends BluetoothGattCallback {

        final BleDevice device;
        final BleGattCallback callback;
        final Map<String, Object> pending = new HashMap<>();
        final Map<UUID, Object> listeners = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void attempt() {
            log("connecting " + device.getMac());
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
            main.postDelayed(() -> failed("no connection within " + connectOverTime + " ms"), this, connectOverTime);
        }

        /** A connection that was not made: tried again while retries are left, else onConnectFail. */
        void failed(String why) {
            close();
            if (retries++ < reConnectCount) {
                log("connecting " + device.getMac() + " again: " + why);
                main.postDelayed(this::attempt, this, reConnectInterval);
            } else {
                log("connection to " + device.getMac() + " failed: " + why);
                connections.remove(device.getMac(), this);
                callback.onConnectFail(device, new BleException("connection to " + device.getMac() + " failed: " + why));
            }
        }

        /** Closes the gatt, with its timeouts, retries and waiting requests. */
        void close() {
            main.removeCallbacksAndMessages(this);
            if (gatt != null) {
                gatt.close();
            }
            gatt = null;
            connected = false;
            for (Object waiting : pending.values()) {
                main.removeCallbacksAndMessages(waiting);
            }
            pending.clear();
            listeners.clear();
        }

        /** Sends a request; its answer, a refusal or the operate timeout ends it. */
        void request(String key, Object operation, BooleanSupplier send) {
            pending.put(key, operation);
            main.postDelayed(() -> {
                if (pending.remove(key, operation)) {
                    fail(operation, key + ": no answer within " + operateTimeout + " ms");
                }
            }, operation, operateTimeout);
            if (!send.getAsBoolean()) {
                pending.remove(key);
                main.removeCallbacksAndMessages(operation);
                fail(operation, key + ": refused by the gatt");
            }
        }

        private void answer(BluetoothGatt from, String key, int status, Consumer<Object> success) {
            main.post(() -> {
                Object waiting = from == gatt ? pending.remove(key) : null;
                if (waiting == null) {
                    return;
                }
                main.removeCallbacksAndMessages(waiting);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    success.accept(waiting);
                } else {
                    fail(waiting, key + ": the device answered status " + status);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            main.post(() -> {
                if (from != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !gatt.discoverServices()) {
                        failed("service discovery refused");
                    }
                } else if (connected) {
                    log("disconnected from " + device.getMac());
                    close();
                    connections.remove(device.getMac(), this);
                    callback.onDisConnected(activeDisconnect, device, from, status);
                } else {
                    failed("status " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            main.post(() -> {
                if (from != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed("service discovery status " + status);
                    return;
                }
                log("connected to " + device.getMac());
                main.removeCallbacksAndMessages(this);
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt from, int rssi, int status) {
            answer(from, "rssi", status, waiting -> ((BleRssiCallback) waiting).onRssiSuccess(rssi));
        }

        @Override
        public void onMtuChanged(BluetoothGatt from, int mtu, int status) {
            answer(from, "mtu", status, waiting -> ((BleMtuChangedCallback) waiting).onMtuChanged(mtu));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            answer(from, "read " + characteristic.getUuid(), status, waiting -> ((BleReadCallback) waiting).onReadSuccess(value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            answer(from, "write " + characteristic.getUuid(), status, waiting -> ((Write) waiting).written());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            answer(from, "listen " + characteristic, status, waiting -> {
                listeners.put(characteristic, waiting);
                if (waiting instanceof BleNotifyCallback notify) {
                    notify.onNotifySuccess();
                } else {
                    ((BleIndicateCallback) waiting).onIndicateSuccess();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            main.post(() -> {
                Object listener = from == gatt ? listeners.get(characteristic.getUuid()) : null;
                if (listener instanceof BleNotifyCallback notify) {
                    notify.onCharacteristicChanged(value);
                } else if (listener instanceof BleIndicateCallback indicate) {
                    indicate.onCharacteristicChanged(value);
                }
            });
        }
    }

    /** A write in packets, each sent once the one before is acknowledged. */
    private final class Write {

        final Connection connection;
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final BleWriteCallback callback;
        final int total;
        int current;
        byte[] packet;

        Write(Connection connection, BluetoothGattCharacteristic characteristic, byte[] data, BleWriteCallback callback) {
            this.connection = connection;
            this.characteristic = characteristic;
            this.data = data;
            this.callback = callback;
            this.total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        }

        void send() {
            packet = Arrays.copyOfRange(data, current * PACKET_SIZE, Math.min((current + 1) * PACKET_SIZE, data.length));
            current++;
            characteristic.setValue(packet);
            connection.request("write " + characteristic.getUuid(), this, () -> connection.gatt.writeCharacteristic(characteristic));
        }

        void written() {
            callback.onWriteSuccess(current, total, packet);
            if (current < total) {
                send();
            }
        }
    }
}
