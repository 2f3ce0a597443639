/*
 * Gets the Bluetooth adapter at start-up, records the SDK level and starts BleProfileService. It
 * also keeps per-device timers on a Handler. startSimpleReconnectHandler(selectID) queues a
 * disconnect message (code selectID*2) after 14 s and a reconnect message (code selectID*2+1)
 * after 20 s. Each message sends a local broadcast; disconnect also restarts the service.
 * Reconnect arms both timers again, so the cycle repeats until stopSimpleReconnectHandler removes
 * them.
 */
package com.dorsavik.android.premiumkeyfinder.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

public class MyApplication extends Application {
	private static MyApplication appImpl;
	private static Context context;
	private final static String TAG = "MyApplication"; 
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter btAdapter;

	/**
	 * 14000 ms from the time the timers are armed until the disconnect message fires.
	 */
	private static int RELEASE_GATT_DELAY = 7000*2;
	/**
	 * 20000 ms from the time the timers are armed until the reconnect message fires.
	 */
	private static int RECONNECT_GATT_DELAY = 10000*2;
	
	/**
	 * The codes are 2*index and 2*index+1 for index 0 to 3, which matches the arithmetic in start
	 * and stop; for example, selectID 2 gives 4 and 5 for device 3.
	 */
	private static final int DEVICE1_DISCONNECT = 0;
	private static final int DEVICE1_RECONNECT = 1;
	private static final int DEVICE2_DISCONNECT = 2;
	private static final int DEVICE2_RECONNECT = 3;
	private static final int DEVICE3_DISCONNECT = 4;
	private static final int DEVICE3_RECONNECT = 5;
	private static final int DEVICE4_DISCONNECT = 6;
	private static final int DEVICE4_RECONNECT = 7;
	
	public static final String ACT_DEVICE1_DISCONNECT = "com.dorsavik.android.premiumkeyfinder.DISCONNECT_1";
	public static final String ACT_DEVICE1_RECONNECT = "com.dorsavik.android.premiumkeyfinder.RECONNECT_1";
	public static final String ACT_DEVICE2_DISCONNECT = "com.dorsavik.android.premiumkeyfinder.DISCONNECT_2";
	public static final String ACT_DEVICE2_RECONNECT = "com.dorsavik.android.premiumkeyfinder.RECONNECT_2";
	public static final String ACT_DEVICE3_DISCONNECT = "com.dorsavik.android.premiumkeyfinder.DISCONNECT_3";
	public static final String ACT_DEVICE3_RECONNECT = "com.dorsavik.android.premiumkeyfinder.RECONNECT_3";
	public static final String ACT_DEVICE4_DISCONNECT = "com.dorsavik.android.premiumkeyfinder.DISCONNECT_4";
	public static final String ACT_DEVICE4_RECONNECT = "com.dorsavik.android.premiumkeyfinder.RECONNECT_4";
	
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the application. Codes other than 0 to 7 fall through every branch and do nothing.
     */
    public Handler mHandlerForNormal = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if(what == DEVICE1_DISCONNECT){	//disconnect
            	DebugLogger.i(TAG, "设备连接超时,断开连接");
            	StartBLEService();
            	broadcastUpdate(ACT_DEVICE1_DISCONNECT);
            }else if(what == DEVICE1_RECONNECT){	//reconnect
            	DebugLogger.i(TAG, "设备连接超时,重新连接");
            	// Example: if reconnect fires at t=20 s, it queues disconnect at t=34 s and the
            	// next reconnect at t=40 s, so the pair repeats every 20 s.
            	broadcastUpdate(ACT_DEVICE1_RECONNECT);
            	
            	this.sendEmptyMessageDelayed(DEVICE1_DISCONNECT, RELEASE_GATT_DELAY);
            	this.sendEmptyMessageDelayed(DEVICE1_RECONNECT, RECONNECT_GATT_DELAY);
            }  else if(what == DEVICE2_DISCONNECT){
            	StartBLEService();
            	broadcastUpdate(ACT_DEVICE2_DISCONNECT);
            }else if(what == DEVICE2_RECONNECT){
            	broadcastUpdate(ACT_DEVICE2_RECONNECT);
            	
            	this.sendEmptyMessageDelayed(DEVICE2_DISCONNECT, RELEASE_GATT_DELAY);
            	this.sendEmptyMessageDelayed(DEVICE2_RECONNECT, RECONNECT_GATT_DELAY);
            } else if(what == DEVICE3_DISCONNECT){
            	StartBLEService();
            	broadcastUpdate(ACT_DEVICE3_DISCONNECT);
            }else if(what == DEVICE3_RECONNECT){
            	broadcastUpdate(ACT_DEVICE3_RECONNECT);
            	
            	this.sendEmptyMessageDelayed(DEVICE3_DISCONNECT, RELEASE_GATT_DELAY);
            	this.sendEmptyMessageDelayed(DEVICE3_RECONNECT, RECONNECT_GATT_DELAY);
            } else if(what == DEVICE4_DISCONNECT){
            	StartBLEService();
            	broadcastUpdate(ACT_DEVICE4_DISCONNECT);
            }else if(what == DEVICE4_RECONNECT){
            	broadcastUpdate(ACT_DEVICE4_RECONNECT);
            	
            	this.sendEmptyMessageDelayed(DEVICE4_DISCONNECT, RELEASE_GATT_DELAY);
            	this.sendEmptyMessageDelayed(DEVICE4_RECONNECT, RECONNECT_GATT_DELAY);
            }
        }
    };
    
	private int sdk;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appImpl = this;

		// Stored in a static field so the Runnable in StartBLEService can build its Intent from
		// it.
		MyApplication.context = getBaseContext();
		
		bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();
		sdk = Build.VERSION.SDK_INT;
		
		DebugLogger.i(TAG, "Application Oncreate: " + getBaseContext());
		
		StartBLEService();
	}

	/**
	 * Returns the instance stored by onCreate. If called before onCreate, it builds an instance
	 * whose onCreate has not run, so btAdapter stays null there.
	 */
	public static MyApplication getInstance() {
		if (appImpl == null)
			appImpl = new MyApplication();

		return appImpl;
	}

	/**
	 * Returns false when the device has no Bluetooth adapter or the radio is off.
	 */
	public boolean isBLEEnabled() {
		return btAdapter != null && btAdapter.isEnabled();
	}

	public BluetoothAdapter getBTAdapter() {
		return btAdapter;
	}
	
    public int getSdk() {
		return sdk;
	}
	
	/**
	 * Pending messages are removed first, so calling this again restarts the 14 s and 20 s timers
	 * instead of queuing a second set.
	 */
	public void startSimpleReconnectHandler(int selectID) {
		this.mHandlerForNormal.removeMessages(selectID*2 );
		this.mHandlerForNormal.removeMessages(selectID*2 + 1);

		this.mHandlerForNormal.sendEmptyMessageDelayed(selectID*2 , RELEASE_GATT_DELAY);
		this.mHandlerForNormal.sendEmptyMessageDelayed(selectID*2 + 1, RECONNECT_GATT_DELAY);
    }

	public void stopSimpleReconnectHandler(int selectID) {
		this.mHandlerForNormal.removeMessages(selectID*2);
		this.mHandlerForNormal.removeMessages(selectID*2 + 1);
    }
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * The Runnable is run directly on the calling thread, not posted. Each call delivers another
	 * start Intent carrying DEFAULT_BUTTON, even when the service is already running.
	 */
	void StartBLEService() {
		Runnable r = new Runnable() {
			public void run() {
				Intent ServiceIntent = new Intent();
				ServiceIntent.putExtra(Constant.BUTTON_TYPE,  Constant.DEFAULT_BUTTON);
				ServiceIntent.setClass(context, BleProfileService.class);
				startService(ServiceIntent);
			}
		};
		r.run();
	}
}
