// Stand-in for FastBle (not served by any registry), written from this plug-in's calls, on Android's Bluetooth API.
package com.clj.fastble.scan;

import android.text.TextUtils;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Which advertisements a scan reports, how long it runs, and the autoConnect of later connections. */
public class BleScanRuleConfig {

    /** The Bluetooth base UUID, into which 16- and 32-bit service UUIDs are placed. */
    private static final long BASE_MSB = 0x0000000000001000L;
    private static final long BASE_LSB = 0x800000805F9B34FBL;

    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private String deviceMac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * Whether a device passes: its MAC is the rule's; its name equals one of the names, or contains
     * one when fuzzy; it advertises every listed service UUID, as Android's startLeScan(UUID[], ...)
     * filter reads them from the scan record (an entry that is null is never advertised).
     */
    public boolean accepts(BleDevice device) {
        if (!TextUtils.isEmpty(deviceMac) && !deviceMac.equalsIgnoreCase(device.getMac())) {
            return false;
        }
        if (deviceNames != null && deviceNames.length > 0) {
            String name = device.getName();
            boolean named = false;
            for (String wanted : deviceNames) {
                named |= name != null && (fuzzy ? name.contains(wanted) : name.equals(wanted));
            }
            if (!named) {
                return false;
            }
        }
        return serviceUuids == null || serviceUuids.length == 0
                || advertisedUuids(device.getScanRecord()).containsAll(Arrays.asList(serviceUuids));
    }

    /** The service UUIDs of a scan record's AD structures (types 0x02 to 0x07). */
    private static List<UUID> advertisedUuids(byte[] record) {
        List<UUID> uuids = new ArrayList<>();
        for (int at = 0; record != null && at + 1 < record.length && record[at] != 0; at += (record[at] & 0xff) + 1) {
            int end = Math.min(at + 1 + (record[at] & 0xff), record.length);
            int type = record[at + 1];
            int size = type == 2 || type == 3 ? 2 : type == 4 || type == 5 ? 4 : type == 6 || type == 7 ? 16 : 0;
            for (int from = at + 2; size > 0 && from + size <= end; from += size) {
                long low = littleEndian(record, from, Math.min(size, 8));
                uuids.add(size == 16 ? new UUID(littleEndian(record, from + 8, 8), low)
                        : new UUID(BASE_MSB | low << 32, BASE_LSB));
            }
        }
        return uuids;
    }

    private static long littleEndian(byte[] bytes, int from, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = value << 8 | (bytes[from + i] & 0xff);
        }
        return value;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
