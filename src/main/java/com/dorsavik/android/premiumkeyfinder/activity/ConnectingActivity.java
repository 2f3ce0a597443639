/*
 * Runs the screen that finds one new key finder over Bluetooth LE and adds it through
 * BleProfileService. onResume starts and binds the service; once it connects, a MESSAGE_SCANBLE
 * posted to mHandler starts a scan, and the first unknown device at or above
 * Constant.RSSI_SCAN_VALID becomes deviceAddr. MESSAGE_CONNECTING then saves it in the service,
 * and a broadcast reporting STATE_CONNECTED for that address shows the Done button. A delayed
 * MESSAGE_FAIL ends the attempt if nothing is found or connected in time. onPause drops an
 * unconnected device and unbinds, and onStop cancels all pending work and finishes the activity.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.application.MyApplication;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.domain.RtrivrClass;
import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectingActivity extends BaseActivity {
	
	private Context mContext;
	private Button mButton;
	private TextView mTextView;
	private TextView mWaiteTextView;
	private Dialog dialog;
	private boolean mScanning;
	private BleProfileService mService;
	/** Set from bindService, so a binding whose service has not connected yet is dropped too. */
	private boolean isBound;
	private MyApplication appImpl;
	/**
	 * The one device being added on this visit; while it is non-null, both scan callbacks ignore
	 * any further results.
	 */
	private BleConnStateData deviceAddr;
	
	private BluetoothLeScanner scanner;
	/**
	 * How long a scan may run, in milliseconds, before MESSAGE_FAIL stops it.
	 */
	protected static final long SCAN_PERIOD = 15000;
	/**
	 * Addresses that already count as known; the scan callbacks skip them, and its size is checked
	 * against BleProfileService.LINK_DEVICE_MAX before scanning.
	 */
	private List<String> list;
	
	protected static final String TAG = "ConnectingActivity";
	
    private Timer timer;
    
    /**
     * Lets a WaiteTask that is still running after the wait ends skip its text update.
     */
    private boolean waitFlag=false;
    
    private int deviceIndex=-1;
	
	/**
	 * The three codes handled by mHandler; all three are removed together in onStop.
	 */
	protected static final int MESSAGE_FAIL = 0;
	protected static final int MESSAGE_SCANBLE = 1;
	protected static final int MESSAGE_CONNECTING = 2;
	
	/**
	 * Time in milliseconds allowed between picking a device and its connected broadcast before
	 * MESSAGE_FAIL runs.
	 */
	protected static final int CONNECTING_DELAY = 60000;
	
	
	private leScancallback Scancallback;
    /**
     * Scan callback for the API 21 scanner; before API 21, mLeScanCallback does the same job
     * through BluetoothAdapter.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	private class leScancallback extends ScanCallback{

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}

		@Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
	  		DebugLogger.i(TAG,
					"onLeScan: " + result.getDevice().getName()  + " rssi:  " + result.getRssi());
            // Known addresses are ignored, and once a device is chosen later results are ignored
            // too, as in the legacy callback.
            if (list != null && list.contains(result.getDevice().getAddress()))
                return;
            if (deviceAddr != null)
                return;
            // Weak signals are ignored, so only a device held close to the phone is picked.
            if (result.getRssi() >= Constant.RSSI_SCAN_VALID) {
          		if ("Panamera".equals(result.getDevice().getName())) {
          			deviceAddr = new BleConnStateData(result.getDevice().getAddress(),"premium finder");
          		} else {
          			deviceAddr = new BleConnStateData(result.getDevice().getAddress(),"premium finder");
          		}
          		if (deviceAddr != null) {
          			// A pending scan timeout is replaced by a fresh one of CONNECTING_DELAY, so
          			// the failure timer now measures the connection rather than the scan.
          			mHandler.removeMessages(MESSAGE_FAIL);
          	        Message msg = Message.obtain();
                    	msg.what = MESSAGE_CONNECTING;
                    	mHandler.sendMessage(msg);
			          		
   	            	msg = Message.obtain();
                    	msg.what = MESSAGE_FAIL;
                    	mHandler.sendMessageDelayed(msg, CONNECTING_DELAY);	
          		}
            }
        }
    }
    
	/**
	 * Only connection-state broadcasts reach mCommonBroadcastReceiver.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CONNECTION_STATE);
		return intentFilter;
	}
	
	void initiView() {
		mButton = (Button) findViewById(R.id.bleconnect_done);
		mTextView = (TextView) findViewById(R.id.bleconnect_state);
		mWaiteTextView = (TextView) findViewById(R.id.bleconnect_waite);
		
		// The dialog is set up but not cancelable by the user.
		dialog = new Dialog(this,R.style.Translucent_NoTitle);
		dialog.setContentView(R.layout.dialog_scanble);
        dialog.setCancelable(false);
        
        // Empty until onServiceConnected replaces it with the service's address list.
        list = new ArrayList<String>();
        deviceAddr = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		appImpl = (MyApplication)getApplication();
		setContentView(R.layout.activity_bleconnecting);
		
		initiView();

		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A device that was saved but never connected is removed from the service and the list, so
		// leaving the screen does not leave a half-added key.
		if (deviceAddr != null && deviceAddr.getConnState() != Constant.STATE_CONNECTED ) {
  			mService.deleteDevice(deviceAddr.getAddress());
  			list.remove(deviceAddr.getAddress());
  		}
		cancelService();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		if (!appImpl.isBLEEnabled()) 
			Toast.makeText(mContext, "Please Open Bluetooth....", Toast.LENGTH_SHORT).show();
		setupService();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending messages are removed first so no scan or failure step runs after the activity is
		// gone.
		mHandler.removeMessages(MESSAGE_FAIL);
		mHandler.removeMessages(MESSAGE_SCANBLE);
		mHandler.removeMessages(MESSAGE_CONNECTING);
		if (mScanning)
			scanLeDevice(false);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The screen never survives a stop; coming back means starting it again.
		finish();
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.bleconnect_done:
				// The button's text decides its role: after a connection it reads "done" and opens
				// MainActivity with the device, otherwise it is a back button that drops the
				// device.
				String txt = mButton.getText().toString();
				if(txt.equals(getResources().getString(R.string.done))) {
					Intent intent = new Intent();
					intent.putExtra(Constant.devAddress, deviceAddr);
					intent.setClass(mContext, MainActivity.class);
					startActivity(intent);			
				} else {
					if (deviceAddr != null) {
						mService.deleteDevice(deviceAddr.getAddress());
						list.remove(deviceAddr.getAddress());
						deviceAddr = null;
					}
					finish();
				}
				break;
			default:
				break;	
		}
	}

	private void setupService() {
		if (appImpl.isBLEEnabled()) {
			DebugLogger.d(TAG, "setupService");
			// Any earlier binding is released first, so repeated resumes never stack two bindings
			// on mServiceConnection.
			cancelService();
			Intent ServiceIntent = new Intent();
			ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
			ServiceIntent.setClass(mContext, BleProfileService.class);
			startService(ServiceIntent);
			isBound = bindService(ServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void cancelService() {
		if (isBound) {
			DebugLogger.i(TAG, "cancelService");
			unbindService(mServiceConnection);
			isBound = false;
			mService = null;
		}
	}
	
	private void onDeviceConnected() {
		// These UI updates may be triggered from the broadcast receiver or handler, so they are
		// posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(timer!=null) {
					timer.cancel();
					timer.purge();
					timer=null;
				}
				waitFlag=false;						
   	            mButton.setVisibility(View.VISIBLE);
				mButton.setText(R.string.done);
				mTextView.setText(R.string.bleconnect_connected);
				mWaiteTextView.setText("");
			}
		});
	}
	
	private void onDeviceConnectFail() {
		runOnUiThread(new Runnable() {
			@Override
            public void run() {
				if(timer!=null) {
					timer.cancel();
					timer.purge();
					timer=null;
				}
				waitFlag=false;		
				mButton.setVisibility(View.VISIBLE);
				mButton.setText(R.string.back);
				mTextView.setText(R.string.connect_fail);
				mWaiteTextView.setText(R.string.please_try_again);
			}
		});
	}
	
	private void onDeviceScan() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mButton.setVisibility(View.INVISIBLE);
				mButton.setText("Scan");
				mTextView.setText(R.string.please_wait);			
		   	
		   	if(timer!=null) {
		   		timer.cancel();
		   		timer.purge();
		   		timer=null;
		   	}
		   	// Set before the timer starts so its first tick already updates the text.
		   	waitFlag=true;
		   	timer=new Timer();
		   	WaiteTask taskWaite=new WaiteTask();
		   	// Runs at once and then every second on the timer's own thread.
		   	timer.schedule(taskWaite, 0,1000);
			}
		});
	}
	
	private void WaitUi(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWaiteTextView.setText(text);
			}
		});
	}
	
	
	/** Animates the waiting text with a growing row of dots. */
	class WaiteTask extends TimerTask {
    		/**
    		 * cnt goes 1, 2, 3, 4, 0 and repeats, each step adding two dots; for example the third
    		 * tick shows six dots and the fifth tick shows none.
    		 */
    		final int cntSum=5;
    		int cnt=0;
    		public WaiteTask(){
    		}
    		@Override
    		public void run() {
    			cnt++;
    			if(cnt >= cntSum) {
    				cnt=0;
    			}
    			int i;
    			StringBuilder str = new StringBuilder("");
    			for (i=0;i<cnt;i++)
        			str.append("..");
    			
    			if(waitFlag) {
    				// WaitUi hands the text to the UI thread, since this runs on the timer thread.
    				WaitUi(str.toString());
    			}
    		}
    }

	/**
	 * Handler created with the activity, so its messages are handled on the UI thread in post
	 * order.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reached on scan timeout or when a chosen device has not connected within
			// CONNECTING_DELAY.
			case MESSAGE_FAIL:
                		if (mScanning)
                			scanLeDevice(false);
                		onDeviceConnectFail();
                    		// A pause without a stop unbinds the service and has already dropped the device.
                    		if (deviceAddr != null && mService != null) {
                    			mService.deleteDevice(deviceAddr.getAddress());
                    			list.remove(deviceAddr.getAddress());
                    		}
				break;
			case MESSAGE_SCANBLE:
				// scanLeDevice may refuse to start (no service, or list full); the waiting UI is
				// shown only if it did start.
				scanLeDevice(true);
				if (mScanning)
					onDeviceScan();
				break;
			case MESSAGE_CONNECTING:
				if (mScanning) {
					scanLeDevice(false);
				}
				// Paused meanwhile: the service is unbound, so the device is not saved.
				if (mService == null)
					break;
				// The address joins the known list before saving, so a later scan result for it is
				// skipped.
				list.add(deviceAddr.getAddress());
	    		mService.saveDevice(deviceAddr);
	    		mService.createButton(deviceAddr);
	    		mService.saveDefaultRingtone(deviceAddr);
				break;
			default:
				break;
			}
		}
	};
	
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        
	        final String action = intent.getAction();
	        // The index refers to a slot in the service; -1 means the broadcast carried none.
	        int index = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
			if (index != -1 && deviceAddr != null && mService != null) {
				BleConnStateData dev  = mService.getDeviceManager(index);
				// Only broadcasts for the device being added matter (an empty slot has no address).
				// The service's record replaces ours so its state is current.
				if (deviceAddr.getAddress().equals(dev.getAddress())) {
					deviceIndex = index;
					deviceAddr = dev;
					// Only STATE_CONNECTED acts here; other states wait for MESSAGE_FAIL.
					if (Constant.BROADCAST_CONNECTION_STATE.equals(action)) {
		        			switch(deviceAddr.getConnState()) {
		        				case Constant.STATE_CONNECTED:
				  				mHandler.removeMessages(MESSAGE_FAIL);
								if (timer != null) {
									timer.cancel();
				            		timer.purge();
				            		timer = null;
				            	}
							onDeviceConnected();
				  				break;
		        				default:
		        					break;
		        			}
		        		}
		        		
		        	}
				}
			}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DebugLogger.d(TAG, "onServiceConnected");
			// The cast works because BleProfileService binds with its LocalBinder.
			mService = ((BleProfileService.LocalBinder) service).getService();
			list = mService.getAddresslist();
		if (deviceAddr != null) {
			// After a rebind, the device chosen earlier is looked up again so deviceAddr and
			// deviceIndex match the service's current record.
			deviceIndex = mService.getBleDeviceIndex(deviceAddr.getAddress());
				deviceAddr = mService.getDeviceManager(deviceIndex);
			} 
			Message msg = Message.obtain();
			msg.what = MESSAGE_SCANBLE;
			// Scanning starts from the handler after 10 ms rather than from this callback
			// directly.
			mHandler.sendMessageDelayed(msg, 10);		
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DebugLogger.d(TAG, "onServiceDisconnected");
			deviceIndex = -1;
			mService = null;
		}
	};
	
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {

		if (enable) {
			if (mService == null) {
                		return;
            		}
            	// A full device list stops the scan before it starts, so no MESSAGE_FAIL is posted
            	// in that case.
            	if (list.size() >= BleProfileService.LINK_DEVICE_MAX) {
			Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
				return;
            	}
	  		DebugLogger.i(TAG, "scanLeDevice");
	  		Message msg = Message.obtain();
			msg.what = MESSAGE_FAIL;
		  	// Posted before the scan starts; the scan callbacks replace it once a device is
		  	// picked.
		  	mHandler.sendMessageDelayed(msg, SCAN_PERIOD);	
		  	mScanning = true;
		  	if (Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) {
			  		appImpl.getBTAdapter().startLeScan(mLeScanCallback);
			} else {
				if (scanner==null)
					scanner =appImpl.getBTAdapter().getBluetoothLeScanner();
	  			
				if (Scancallback==null)
					Scancallback = new leScancallback();
				List<ScanFilter> filters = new ArrayList<ScanFilter>();	
				// The filter limits results to devices advertising
				// Constant.RTRIVR_ADV_SERVICE_UUID.
				filters.add(new ScanFilter.Builder().setServiceUuid(Constant.RTRIVR_ADV_SERVICE_UUID).build());
	  			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
	  			scanner.startScan(filters, settings, Scancallback);
			  	}	
		} else {
			DebugLogger.i(TAG, "stopLeScan");
			mScanning = false;
			// Stopping uses the same API branch as starting, so the matching callback object is
			// passed.
			if (Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) {
		  			appImpl.getBTAdapter().stopLeScan(mLeScanCallback);
		  	} else {
		  		if (scanner!= null)
		  			scanner.stopScan(Scancallback);
			  	}
			}
		}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			DebugLogger.i(TAG,
					"onLeScan: " + device.getName()  + " rssi:  " + rssi);
			// Same rules as leScancallback.onScanResult: known addresses and any result after a
			// device is chosen are ignored.
			if (list != null && list.contains(device.getAddress()))
				return;
			if (deviceAddr != null) {
				return;
			}
			if (rssi>=Constant.RSSI_SCAN_VALID) {
				// RtrivrClass.fromScanData builds the record from the raw advertisement; a null
				// return leaves deviceAddr unset so scanning goes on.
				deviceAddr = RtrivrClass.fromScanData(device, rssi, scanRecord);
				if (deviceAddr != null) {
					mHandler.removeMessages(MESSAGE_FAIL);
		  			Message msg = Message.obtain();
		  			msg.what = MESSAGE_CONNECTING;
		  			mHandler.sendMessage(msg);
		  			
		  			msg = Message.obtain();
	    			msg.what = MESSAGE_FAIL;
	    			mHandler.sendMessageDelayed(msg, CONNECTING_DELAY);
				}
			}
		}
	};
}
