// Stand-in for FastBle (not served by any registry), written from this plug-in's calls, on Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
