package com.minebex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;

import java.lang.reflect.Method;

public class BLEUtils
{

	/**
	 * Broadcast by doPair when the RFCOMM connect fails; receivers must register for this exact
	 * action.
	 */
	public static final String ACTION_PAIR_ERROR = "pair_error";
	
	/**
	* 判断蓝牙是否可用
	*/
	public static boolean isSupport()
	{
		BluetoothAdapter blueAdapter = BluetoothAdapter .getDefaultAdapter();
		return blueAdapter != null;
	}
	
	/**
	* 蓝牙是否开启
	*/
	public static boolean isOpen()
	{
		BluetoothAdapter blueAdapter = BluetoothAdapter .getDefaultAdapter();
		return blueAdapter.isEnabled();
	}
	
	/**
	* 开启蓝牙
	*/
	public static boolean openBT()
	{
		BluetoothAdapter blueAdapter= BluetoothAdapter .getDefaultAdapter();
		if(!blueAdapter.isEnabled())
		{
			// Already enabled counts as success without calling enable(); otherwise the result
			// only says the request began.
			return blueAdapter.enable(); 
		}
		else 
		{
			return true;
		}
	}
	
	public static boolean closeBT()
	{
		BluetoothAdapter blueAdapter= BluetoothAdapter .getDefaultAdapter();
		if(blueAdapter.isEnabled())
		{
			return blueAdapter.disable(); 
		}
		else 
		{
			return true;
		}
	}
	
	/**
	*      根据地址获取设备
	*/
	public static BluetoothDevice getBTDeviceByAddress(String address)
	{
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}
	
	public static void doPair(BluetoothDevice blueDevice,final Context context ) 
	{
		// connect() blocks, so the work runs on a new HandlerThread instead of the caller's
		// thread; the thread quits once it is done.
		HandlerThread handlerThread = new HandlerThread("other_thread");
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());

		// 通过反射建立 RFCOMM 连接来触发配对，失败时发送广播
		handler.post(new Runnable(){
	            @Override
	            public void run() 
				{
	                // Socket comes from the createRfcommSocket method looked up by reflection
	                // on channel 1 and is closed when done; any failure, including a refused
	                // connect, becomes an ACTION_PAIR_ERROR broadcast.
	                try (BluetoothSocket bluetoothSocket = (BluetoothSocket) blueDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(blueDevice, 1))
					{
	                    bluetoothSocket.connect();
	                } 
					catch (Exception e) 
					{
						context.sendBroadcast(new Intent(ACTION_PAIR_ERROR));
	                }
	                handlerThread.quitSafely();
	            }
	        });
	}
	/**
	* 利用反射绑定指定的蓝牙设备
	* @param device
	* @return
	*/
	public static boolean createBond(BluetoothDevice device) {
		try {
			// Any reflection or invocation failure is caught and reported as false, never thrown.
			Method createBondMethod = device.getClass().getDeclaredMethod("createBond");
			createBondMethod.setAccessible(true);
			return (boolean) createBondMethod.invoke(device);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	* 利用反射解除已绑定的蓝牙设备
	* @param device
	* @return
	*/
	public static boolean unPairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond");
			return (boolean) m.invoke(device);
		} catch (Exception e) {
			Log.d("BLEUtils", e.toString());
			return false;
		}
	}
	
	//蓝牙是否正在搜索
	public static boolean isDiscovering() 
	{
		return BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING; 
	}
	
	
}
