/*
 * At app start, registers the Weex module under the name "Common-BLE" and, only when registration
 * succeeds, sets up the shared BleManager singleton with logging and its retry and timeout
 * settings.
 */
package com.minebex;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class BLEHookProxy implements AppHookProxy {
	@Override
	public void onCreate(Application application) {
		try {
			if (WXSDKEngine.registerModule("Common-BLE", BLEWXModule.class)) {
				BleManager.getInstance().init(application);
				// Allows one reconnect attempt 5000 ms apart; a connect gives up after 20000 ms
				// and other operations after 5000 ms.
				BleManager.getInstance().enableLog(true)
								.setReConnectCount(1, 5000)
								.setConnectOverTime(20000)
								.setOperateTimeout(5000);
			}
		} catch (WXException e) {
			e.printStackTrace();
		}
	}

}
