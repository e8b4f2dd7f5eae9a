// Stand-in for a BLE peripheral, on Robolectric's Bluetooth shadows (test class path): no device is at hand.
package com.minebex.peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Advertises to running LE scans, takes a GATT connection and serves one service: a readable
 * characteristic with a value, a writable one, one writable without response, and a notifying and
 * an indicating one with their configuration descriptors.
 */
public class Peripheral {

    public static final UUID SERVICE = uuid(0xfff0);
    public static final UUID READ = uuid(0xfff1);
    public static final UUID WRITE = uuid(0xfff2);
    public static final UUID WRITE_NO_RESPONSE = uuid(0xfff3);
    public static final UUID NOTIFY = uuid(0xfff4);
    public static final UUID INDICATE = uuid(0xfff5);
    public static final String READ_VALUE = "firmware 1.1.4";
    public static final int RSSI = -60;
    private static final UUID CONFIG = uuid(0x2902);

    public final String mac;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final byte[] scanRecord;
    private BluetoothGatt gatt;

    public Peripheral(String mac, String name, boolean bonded) {
        this.mac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        if (bonded) {
            Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
            bondedDevices.add(device);
            shadowOf(adapter).setBondedDevices(bondedDevices);
        }
        add(READ, BluetoothGattCharacteristic.PROPERTY_READ).setValue(READ_VALUE);
        add(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        add(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE);

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(3);
        record.write(0x03); // complete list of 16-bit service UUIDs
        record.write(0xf0);
        record.write(0xff);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09); // complete local name
        record.write(nameBytes, 0, nameBytes.length);
        scanRecord = record.toByteArray();

        shadow.setGattConnectionInterceptor(connection -> {
            gatt = connection;
            shadowOf(connection).addDiscoverableService(service);
            shadowOf(connection).allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
            shadowOf(connection).allowCharacteristicNotification(service.getCharacteristic(INDICATE));
            shadowOf(connection).setRssi(RSSI);
            shadowOf(connection).notifyConnection(mac);
        });
    }

    private BluetoothGattCharacteristic add(UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY || property == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One advertisement to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, RSSI, scanRecord);
        }
    }

    /** Sends a value of NOTIFY or INDICATE, if the client turned its changes on. */
    public void push(UUID characteristic, String value) {
        BluetoothGattCharacteristic pushed = service.getCharacteristic(characteristic);
        byte[] config = pushed.getDescriptor(CONFIG).getValue();
        if (isConnected() && config != null && !Arrays.equals(config, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            pushed.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, pushed, pushed.getValue());
        }
    }

    /** The value that a characteristic holds now: for a written one, the last packet written. */
    public byte[] value(UUID characteristic) {
        return service.getCharacteristic(characteristic).getValue();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The connection ends from the device's side. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
