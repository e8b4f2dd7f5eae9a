// Stand-in for FastBle (not served by any registry), written from this plug-in's calls, on Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** A scan's events, on the main thread. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Each advertisement that passes the scan rule, seen before or not. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** The first advertisement of each device that passes the scan rule. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
