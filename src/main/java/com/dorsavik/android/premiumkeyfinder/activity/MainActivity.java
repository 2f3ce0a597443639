/*
 * Shows live status for one Bluetooth LE tag, picked by the BleConnStateData passed in the
 * launching intent: connection state, battery, signal strength with a near/middle/far label, and
 * time connected. The activity binds to BleProfileService in onResume and unbinds in onPause, and
 * keeps a local broadcast receiver registered over the same span. The service connection looks up
 * the device index and paints the starting state, and the receiver then applies updates whose
 * device address matches. While connected, a java.util.Timer task runs once a second off the UI
 * thread to refresh elapsed time and battery. Every view change is posted through runOnUiThread,
 * and buttons call the service or open other screens.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavik.android.premiumkeyfinder.Camera.CameraActivity;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.application.MyApplication;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds its own view references and timer, and reaches the tag only through the bound mService.
 */
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	// Request code for the image capture result
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	/**
	 * Set in onCreateView; used to ask whether Bluetooth is on before requesting it and before
	 * starting the service.
	 */
	private MyApplication appImpl;

	/**
	 * Builds the filter passed when mCommonBroadcastReceiver is registered in onResume; an action
	 * left out here never reaches the receiver.
	 */
	private static IntentFilter makeIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(Constant.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(Constant.BROADCAST_BATTERY_LEVEL);
		intentFilter.addAction(Constant.BROADCAST_RSSI_VALUE);
		intentFilter.addAction(Constant.BROADCAST_FINDBUTTON_STATE);
		intentFilter.addAction(Constant.BROADCAST_CONNECT_TIME);
		return intentFilter;
	}

	private Typeface mTypeface;
	private TextView mRSSITitleTextView, mRSSIValueTextView, mRSSIPercentTextView;
	private TextView mConnectionStateTextView, mConnectiondescriptTextView;
	private TextView mDistanceTextView, mDistancedescriptTextView;
	private TextView mBattaryTextView, mBattarydescriptTextView,
			mBattaryPercentTextView;
	private TextView mTimeTextView, mConnectTimeTextView;
	private ProgressBar mProgressBar;
	private ImageButton mFindButton;
	private Animation mAnimation;
	private AssetManager mAssetManager;
	private Context mContext;
	private float mScaleFloat;
	/**
	 * The tag on screen, read from the intent extra Constant.devAddress. The receiver replaces it
	 * with the service's object when a broadcast's device has the same address, so only the
	 * address is relied on to stay fixed.
	 */
	private BleConnStateData deviceAddr;
	/**
	 * Index of the tag in the service, -1 until onServiceConnected resolves it and again after the
	 * service disconnects.
	 */
	private int selectIndex = -1;
	/**
	 * A reading below this turns the battery text red and may trigger the one-time low-battery
	 * toast; 14 is low, 15 is not.
	 */
	public static final int BATTERY_MIN_LEVEL = 15;
	/**
	 * Created only by onDeviceConnected; cancelled and set to null on pause, disconnect,
	 * connecting, other states and service loss.
	 */
	private Timer timer;
	/**
	 * Set true by onLessBattery and never reset in this class, so the low-battery toast shows at
	 * most once per activity instance.
	 */
	private boolean isLessBattery;

	protected static final int REQUEST_ENABLE_BT = 2;


	/**
	 * Scheduled every 1000 ms on the Timer's own thread. Each tick subtracts the service's
	 * connected time from the current time in seconds, pushes battery, and raises the low-battery
	 * toast once. All view work is handed to the UI thread by the called methods.
	 */
	class MyTask extends TimerTask {

		@Override
		public void run() {

			// Read once: onPause clears mService on the UI thread while this runs.
			BleProfileService service = mService;
			if(null!=service) {
				if (service.getConnState(selectIndex) == Constant.STATE_CONNECTED) {
					onConnectTimeReceive(System.currentTimeMillis() / 1000 - service.getConnectedTime(selectIndex));
					onBatteryValueReceived(service.getBattaryPercent(selectIndex));
					if((service.getBattaryPercent(selectIndex)<BATTERY_MIN_LEVEL)&&!isLessBattery){
						onLessBattery();
					}
				}
			}

		}
	};

	/**
	 * create view, not contain data
	 * 
	 * @param savedInstanceState
	 *            if the app is destroyed abnormal,savedInstanceState save some
	 *            data
	 */
	private void onCreateView(Bundle savedInstanceState) {
		// Kept so the anonymous listeners and runnables can build toasts, intents and dialogs.
		this.mContext = this;
		this.appImpl  = (MyApplication)this.getApplication();
		setContentView(R.layout.activity_main);
		// check ble support devices
		ensureBLESupported();
		// Only asks the system to turn Bluetooth on; onCreate goes on either way, and setupService
		// will not start the service until it is on.
		if (!appImpl.isBLEEnabled()) {
			showBLEDialog();
		}

		// Must be present: onServiceConnected and onClick read its address directly.
		this.deviceAddr=getIntent().getParcelableExtra(Constant.devAddress);
		onViewCreated(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateView(savedInstanceState);

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The receiver, the binding and the once-a-second timer live only while the activity is in
		// front; onResume sets them up again, so broadcasts sent while paused are not seen here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		cancelService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Binding starts before the receiver is registered; until onServiceConnected sets mService
		// the receiver drops every broadcast.
		setupService();
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Unbinds only once bound (mService set), and clears mService so a second call, as from
	 * setupService, does nothing.
	 */
	private void cancelService() {

		if (mService != null) {
			DebugLogger.i(TAG, "cancelService");
			unbindService(mServiceConnection);
			mService = null;
		}
	}

	/**
	 * Written on the UI thread by the connection callbacks and cancelService, and read from the
	 * timer thread through a local copy.
	 */
	private BleProfileService mService;
	/**
	 * Releases any earlier binding first, then both starts and binds the service; because it is
	 * also started, the service keeps running after onPause unbinds. Nothing happens while
	 * Bluetooth is off.
	 */
	private void setupService() {
		//start proximity service
		if (appImpl.isBLEEnabled()) {
			cancelService();
			
			Intent service = new Intent();
			service.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
			service.setClass(mContext, BleProfileService.class);
			startService(service);
			bindService(service,mServiceConnection, Context.BIND_AUTO_CREATE);	
		}
		
	}

	/**
	 * On connect, maps the tag's address to an index, registers the tag with createButton, and
	 * tells the service this screen is current. The view state is then chosen: connected shows
	 * live battery and RSSI and starts the timer; an index from 0 to LINK_DEVICE_MAX inclusive
	 * shows connecting; any other index, such as -1, shows disconnected.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {

			mService=((BleProfileService.LocalBinder)service).getService();
			selectIndex = mService.getBleDeviceIndex(deviceAddr.getAddress());
			mService.createButton(deviceAddr);
			mService.setSelectIndex(selectIndex);
			mService.setCurrActivity(true);

			if (mService.getConnState(selectIndex)==Constant.STATE_CONNECTED){
				onDeviceConnected();
				onBatteryValueReceived(mService.getBattaryPercent(selectIndex));
				onRSSIValueReceived(mService.getRSSIValue(selectIndex));
			}else if((selectIndex>=0)&&(selectIndex<=BleProfileService.LINK_DEVICE_MAX)){
				onDeviceConnecting();
			}else{
				onDeviceDisconnected();
			}
			// Restores the find button's blinking to whatever alarm state the service already
			// holds.
			showFindButtonView(mService.getFindLogoState(selectIndex));
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Called when the service process goes away without an unbind; resets the index and
			// stops the timer before dropping the reference.
			selectIndex=-1;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			mService.setCurrActivity(false);
			mService = null;
		}
	};


	/**
	 * find view after view has been created
	 * 
	 * @param savedInstanceState
	 *            if the app is destroyed abnormal,savedInstanceState save some
	 *            datas
	 */
	protected final void onViewCreated(Bundle savedInstanceState) {

		// find view
		mAssetManager = getAssets();
		// Every label uses the same font from the app's assets.
		mTypeface = Typeface.createFromAsset(mAssetManager,
				"fonts/Knockout-47.otf");
		mRSSITitleTextView = (TextView) findViewById(R.id.prox_rssititle_textview);
		mRSSITitleTextView.setTypeface(mTypeface);
		mRSSIValueTextView = (TextView) findViewById(R.id.prox_rssivalue_textview);
		mRSSIValueTextView.setTypeface(mTypeface);
		mRSSIPercentTextView = (TextView) findViewById(R.id.prox_rssi_percent);
		mRSSIPercentTextView.setTypeface(mTypeface);
		mConnectionStateTextView = (TextView) findViewById(R.id.prox_connectionstate_textview);
		mConnectionStateTextView.setTypeface(mTypeface);
		mConnectiondescriptTextView = (TextView) findViewById(R.id.prox_connectiondescript_textview);
		mConnectiondescriptTextView.setTypeface(mTypeface);
		mDistanceTextView = (TextView) findViewById(R.id.prox_distance_textview);
		mDistanceTextView.setTypeface(mTypeface);
		mDistancedescriptTextView = (TextView) findViewById(R.id.prox_distancedescript_textview);
		mDistancedescriptTextView.setTypeface(mTypeface);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mBattaryTextView = (TextView) findViewById(R.id.prox_battary_textview);
		mBattaryTextView.setTypeface(mTypeface);
		mBattarydescriptTextView = (TextView) findViewById(R.id.prox_battarydescript_textview);
		mBattarydescriptTextView.setTypeface(mTypeface);
		mBattaryPercentTextView = (TextView) findViewById(R.id.prox_battary_precent);
		mBattaryPercentTextView.setTypeface(mTypeface);
		mTimeTextView = (TextView) findViewById(R.id.prox_time_textview);
		mTimeTextView.setTypeface(mTypeface);
		mConnectTimeTextView = (TextView) findViewById(R.id.prox_timedescript_txt);
		mConnectTimeTextView.setTypeface(mTypeface);
		mFindButton = (ImageButton) findViewById(R.id.prox_find_button);
		// Fades the find button from opaque to clear in 500 ms and back, repeating forever, so one
		// full blink takes one second.
		mAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mScaleFloat =-66.6f;
		
		// If the system font-scale setting cannot be read, the starting value stays and matches
		// none of the checks below, so the last branch applies.
		try {
			mScaleFloat = Settings.System.getFloat(getContentResolver(),Settings.System.FONT_SCALE);
		} catch (Settings.SettingNotFoundException e) {
			DebugLogger.e(getClass().getSimpleName(), "Error: ", e);
		}
		// setTextSize takes sp, which the system multiplies by the font scale, so larger scales
		// get smaller numbers to keep the on-screen size close: 24 x 0.85 = 20.4, 20 x 1.0 = 20,
		// 18 x 1.15 = 20.7. The checks use exact float equality, so any other scale falls through
		// to the smallest sizes.
		if (mScaleFloat == 0.85f) {
			mRSSITitleTextView.setTextSize(24);
			mRSSIValueTextView.setTextSize(150);
			mRSSIPercentTextView.setTextSize(80);
			mConnectionStateTextView.setTextSize(24);
			mConnectiondescriptTextView.setTextSize(36);
			mDistanceTextView.setTextSize(24);
			mDistancedescriptTextView.setTextSize(36);
			mBattaryTextView.setTextSize(24);
			mBattarydescriptTextView.setTextSize(70);
			mBattaryPercentTextView.setTextSize(30);
			mTimeTextView.setTextSize(24);
			mConnectTimeTextView.setTextSize(70);
		} else if (mScaleFloat == 1.0f) {
			mRSSITitleTextView.setTextSize(20);
			mRSSIValueTextView.setTextSize(125);
			mRSSIPercentTextView.setTextSize(70);
			mConnectionStateTextView.setTextSize(20);
			mConnectiondescriptTextView.setTextSize(30);
			mDistanceTextView.setTextSize(20);
			mDistancedescriptTextView.setTextSize(30);
			mBattaryTextView.setTextSize(20);
			mBattarydescriptTextView.setTextSize(58);
			mBattaryPercentTextView.setTextSize(25);
			mTimeTextView.setTextSize(20);
			mConnectTimeTextView.setTextSize(58);
		} else if (mScaleFloat == 1.15f) {
			DebugLogger.i(TAG, "scale == 1.15f");
			mRSSITitleTextView.setTextSize(18);
			mRSSIValueTextView.setTextSize(110);
			mRSSIPercentTextView.setTextSize(60);
			mConnectionStateTextView.setTextSize(18);
			mConnectiondescriptTextView.setTextSize(27);
			mDistanceTextView.setTextSize(18);
			mDistancedescriptTextView.setTextSize(27);
			mBattaryTextView.setTextSize(18);
			mBattarydescriptTextView.setTextSize(52);
			mBattaryPercentTextView.setTextSize(22);
			mTimeTextView.setTextSize(18);
			mConnectTimeTextView.setTextSize(52);
		} else {
			mRSSITitleTextView.setTextSize(15);
			mRSSIValueTextView.setTextSize(98);
			mRSSIPercentTextView.setTextSize(52);
			mConnectionStateTextView.setTextSize(15);
			mConnectiondescriptTextView.setTextSize(24);
			mDistanceTextView.setTextSize(15);
			mDistancedescriptTextView.setTextSize(24);
			mBattaryTextView.setTextSize(15);
			mBattarydescriptTextView.setTextSize(46);
			mBattaryPercentTextView.setTextSize(20);
			mTimeTextView.setTextSize(15);
			mConnectTimeTextView.setTextSize(46);
		}
	}

	

	/**
	 * Dispatches taps by view id. The one Intent is filled only in the settings, camera and map
	 * branches, and each of those passes the current tag along.
	 */
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.prox_backdevicelist_button:
			finish();
			break;
		// Toggles the link to the tag by address; without a bound service the tap does nothing.
		case R.id.prox_connection_button:
			if(mService!=null){
				mService.powerButton(deviceAddr.getAddress());
			}

			break;
		case R.id.prox_find_button:

			if(mService!=null){
				mService.targetAlarmButton(deviceAddr.getAddress());
			}

			break;
		// Pushes the current index to the service before the settings screen opens.
		case R.id.prox_settings_button:
			if(mService!=null){
				mService.setSelectIndex(selectIndex);
			}

			i.putExtra(Constant.devAddress, deviceAddr);
			i.setClass(mContext, SettingsActivity.class);
			startActivity(i);
			break;
		// Opens the camera screen whether or not the service is bound.
		case R.id.prox_camera_button:
			i.putExtra(Constant.devAddress, deviceAddr);
			i.setClass(mContext, CameraActivity.class);
			startActivity(i);
			break;

		case R.id.prox_location_button:
			if(mService!=null){
				// Clears the service's selected index before leaving for the map. The map opens
				// only when Constant.SelectMap is GOOGLE_MAP; otherwise the tap does nothing more.
				mService.setSelectIndex(-1);
			}

			if(Constant.SelectMap == Constant.GOOGLE_MAP){
				i.putExtra(Constant.devAddress, deviceAddr);
				i.setClass(mContext, GoogleMapActivity.class);
				startActivity(i);
			}
			
			break;
		default:
			break;
		}

	}
	
	/**
	 * Sets the flag before posting, so later low readings skip the toast. It may be called from
	 * the timer thread, so the toast is posted to the UI thread.
	 */
	public void onLessBattery() {
		isLessBattery = true;
		DebugLogger.d(TAG, "onLessBattery");
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext, R.string.less_battery_notice, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Replaces any running timer with a new one whose first tick runs at once (delay 0) and then
	 * every second, so the elapsed time shows without a one-second gap.
	 */
	public void onDeviceConnected() {
		runOnUiThread(new Runnable() {
			public void run() {
				mConnectiondescriptTextView.setText(R.string.prox_connectstate);
				mProgressBar.setVisibility(View.GONE);
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				MyTask myTimerTask = new MyTask();
				timer.schedule(myTimerTask, 0, 1000);
			}
		});
	}

	/**
	 * If the service will auto-reconnect the tag, shows connecting with the spinner; otherwise
	 * shows disconnected. In both cases battery, RSSI and distance go back to their placeholder
	 * strings and the timer stops.
	 */
	public void onDeviceDisconnected() {
		runOnUiThread(new Runnable() {
			public void run() {

				if((mService!=null)&&(deviceAddr!=null)
						&&(selectIndex>=0)&&
						mService.getAutoConnect(selectIndex)){
					mConnectiondescriptTextView.setText(R.string.prox_connectingstate);
					mProgressBar.setVisibility(View.VISIBLE);
				}else{
					mConnectiondescriptTextView.setText(R.string.prox_disconnectstate);
					mProgressBar.setVisibility(View.GONE);
				}
				mBattarydescriptTextView.setText(R.string.prox_battarydescript_txt);
				mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
				mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);

				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		});
	}

	/**
	 * Same reset as a disconnect, but the spinner always shows and the battery text colour goes
	 * back to white.
	 */
	public void onDeviceConnecting() {
		runOnUiThread(new Runnable() {
			public void run() {

				mConnectiondescriptTextView.setText(R.string.prox_connectingstate);
				mProgressBar.setVisibility(View.VISIBLE);
				mBattarydescriptTextView.setText(R.string.prox_battarydescript_txt);
				mBattarydescriptTextView.setTextColor(Color.WHITE);
				mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
				mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);

				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		});
	}

	/**
	 * Safe to call from any thread, since only the posted runnable touches the view; for example 9
	 * shows in red and 80 in white.
	 */
	public void onBatteryValueReceived(final int value) {

		runOnUiThread(new Runnable() {
			public void run() {
				mBattarydescriptTextView.setText("" + value);
				if(value<BATTERY_MIN_LEVEL){
					mBattarydescriptTextView.setTextColor(Color.RED);
				}else{
					mBattarydescriptTextView.setTextColor(Color.WHITE);
				}
			}
		});
	}

	/**
	 * The checks run nearest first, so a value that meets both RSSI_NEAR and RSSI_MIDDLE is
	 * labelled near; a value below both is far.
	 */
	public void onRSSIValueReceived(final int value) {
		runOnUiThread(new Runnable() {
			public void run() {
				// RSSI not available
				if(value==BleProfileService.RSSI_DEFAULT_VALUE){
					mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
					mDistancedescriptTextView.setText(R.string.prox_distancedescript_txt);
				}else{
					mRSSIValueTextView.setText("" + value);

					if (value >= Constant.RSSI_NEAR) {
						mDistancedescriptTextView.setText(R.string.near);
					} else if (value >= Constant.RSSI_MIDDLE) {
						mDistancedescriptTextView.setText(R.string.middle);
					} else {

						mDistancedescriptTextView.setText(R.string.far);
					}
				}
			}
		});
	}

	/**
	 * Splits seconds into h:mm:ss, padding minutes and seconds to two digits but never hours. For
	 * example 3725 gives hour 1, leaves 125, so minutes are 02 and then 5 seconds becomes 05, and
	 * the text is 1:02:05. Formatting runs on the caller's thread; only setText is posted.
	 */
	public void onConnectTimeReceive(long currTime) {
		String hour = "" + currTime / 3600;
		String min = "";
		String second = "";
		currTime = currTime % 3600;
		if (currTime / 60 < 10) {
			min = "0" + currTime / 60;
		} else {
			min = "" + currTime / 60;
		}
		currTime = currTime % 60;
		if (currTime < 10) {
			second = "0" + currTime;
		} else {
			second = "" + currTime;
		}

		final String hourText = hour;
		final String minuteText = min;
		final String secondText = second;
		runOnUiThread(new Runnable() {
			public void run() {
				mConnectTimeTextView.setText(hourText + ":" + minuteText + ":"+ secondText);
			}
		});
	}

	protected void showBLEDialog() {
		DebugLogger.d(TAG, "showBLEDialog");
		// Opens the system prompt to turn Bluetooth on, under request code REQUEST_ENABLE_BT.
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * Any positive flag starts the blink; zero or a negative value stops it.
	 */
	private void showFindButtonView(final int flag) {

		runOnUiThread(new Runnable() {
			public void run() {
				if (flag > 0) {
					mFindButton.startAnimation(mAnimation);
				} else {
					mFindButton.clearAnimation();
				}
			}
		});
	}

	/**
	 * Ensures Bluetooth Low Energy is supported on this device.
	 */
	private void ensureBLESupported() {
		DebugLogger.d(TAG, "ensureBLESupported");
		// finish() does not end onCreate, so the rest of onCreateView still runs after the toast.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	
	private void noNetConnected() {
		Toast.makeText(mContext, R.string.less_battery_notice, Toast.LENGTH_LONG).show();
	}

	/**
	 * check whether or not the device has opened gps
	 * 
	 * @return if GPS is open,return true,else return false
	 */
	private boolean getGpsEnable() {
		// Looks at the GPS provider alone; network location is not counted.
		return Settings.Secure.isLocationProviderEnabled(getContentResolver(),
				LocationManager.GPS_PROVIDER);
	}

	/**
	 * Shows a hint, then opens the security settings screen under request code 0.
	 */
	private void openLocalGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Toast.makeText(this, R.string.pleasopengps, Toast.LENGTH_SHORT).show();
		Intent enableGpsIntent = new Intent(
				Settings.ACTION_SECURITY_SETTINGS);
		startActivityForResult(enableGpsIntent, 0);
	}

	/**
	 * True as soon as any network reported by getAllNetworkInfo is connected; false when the
	 * manager or the array is null.
	 */
	private boolean isNetConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo ni : infos) {
					if (ni.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks only the type of the active network, not whether it is connected; no active network
	 * gives false.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if ((networkInfo != null)
					&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isWifiConnected, for the mobile network type.
	 */
	private boolean is3gConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if ((networkInfo != null)
					&& (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The Settings button opens the location source settings and Cancel only closes the dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle(R.string.gps_settings);
		alertDialog.setMessage(R.string.gps_settings_info);
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * True if either the GPS or the network provider is on; the non-short-circuit | queries both.
	 */
	boolean isCanLocation() {
		LocationManager mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return isGPSEnabled | isNetworkEnabled;
	}

	/**
	 * Handles only request code 1 with RESULT_OK while external storage is mounted. The bitmap in
	 * the "data" extra is saved as a JPEG at quality 100, named by a 14-digit timestamp.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
			if (RESULT_OK == resultCode) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Bitmap photo = (Bitmap) data.getExtras().get("data");

					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");           
					Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
					String picTime  = formatter.format(curDate);  
					FileOutputStream fos = null;

					// The result of mkdirs is ignored; if the folder is missing, opening the file
					// throws FileNotFoundException, which is caught and printed.
					File myDir = new File("/sdcard/RtrivrImage/");
					myDir.mkdirs();
					String fname = "/sdcard/RtrivrImage/" + picTime + ".JPEG";
					try {
						// Two captures within the same second share a name, and FileOutputStream
						// truncates, so the later image replaces the earlier one.
						fos = new FileOutputStream(fname);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						// Runs only when the stream opened; flush and close failures are printed
						// and not passed on.
						if (fos != null) {
							try {
								fos.flush();
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}
			}
		}

	}
	
	/**
	 * Handles broadcasts only when they carry a device index, the service is bound, and the
	 * service's device at that index has this screen's address. Updates for other tags are
	 * ignored.
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            
            final int devindex = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
    		if (devindex != -1) {
    			if(mService!=null){
    				BleConnStateData dev = mService.getDeviceManager(devindex);    				
    				if (dev != null && deviceAddr.getAddress().equals(dev.getAddress())) {
    					
    					// From here on the state is read from the service's own object, not from
    					// the intent.
    					deviceAddr = dev;
    					if (Constant.BROADCAST_CONNECTION_STATE.equals(action)) {
    						// The switch uses the connection state held on the refreshed device
    						// object.
    						switch (deviceAddr.getConnState()) {
    						case Constant.STATE_CONNECTED:
    							showFindButtonView(mService.getFindLogoState(devindex));
    							onDeviceConnected();
    							break;
    						case Constant.STATE_DISCONNECTED:
    							onDeviceDisconnected();
    							if (timer != null) {
    								timer.cancel();
    								timer = null;
    							}
    							break;
    						case Constant.STATE_CONNECTING:
    							onDeviceConnecting();
    							if (timer != null) {
    								timer.cancel();
    								timer = null;
    							}
    							break;
    						// Any other state only stops the timer and leaves the views unchanged.
    						default:
    							if (timer != null) {
    								timer.cancel();
    								timer = null;
    							}
    							break;
    						}
    					} else if (Constant.BROADCAST_BATTERY_LEVEL.equals(action)) {
    						// Uses the same low-battery rule as the timer task, so whichever path
    						// sees a low reading first shows the toast.
    						onBatteryValueReceived(mService.getBattaryPercent(devindex));
    						if((mService.getBattaryPercent(devindex)<BATTERY_MIN_LEVEL)&&!isLessBattery){
    							onLessBattery();
    						}
    					} else if (Constant.BROADCAST_RSSI_VALUE.equals(action)) {
    						// A broadcast without the RSSI extra yields -1, which is then handled
    						// like any other reading.
    						int rssiValue = intent.getIntExtra(Constant.EXTRA_RSSI_VALUE, -1);
    						onRSSIValueReceived(rssiValue);
    					} else if (Constant.BROADCAST_FINDBUTTON_STATE.equals(action)) {
    						// Follows the service's alarm state so the button blinks exactly while
    						// the alarm is on.
    						showFindButtonView(mService.getFindLogoState(devindex));
    					}
    				}
    			}
    		}
        }
    };

}
