/*
 * Shows a Bluetooth LE device's recorded lost position on a Google map, or centres the map on the
 * phone's own location instead. onCreate wires the map-type radio buttons and starts and binds
 * BleProfileService. overlayAddItem draws the marker from the device's lost record; it runs when
 * the binding arrives and on connection-state or lost-address broadcasts. onResume gets the map,
 * restores the saved map type and connects a LocationClient. The client's fixes move the camera
 * once each time markFlag or isLocation is set. onPause disconnects the client and the receiver,
 * and onDestroy unbinds the service.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.application.MyApplication;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordData;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

public class GoogleMapActivity extends FragmentActivity implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {
	private final static String TAG = "GoogleMapActivity";
	/**
	 * Every instance shares this one request, which onConnected passes to requestLocationUpdates.
	 */
	private final static LocationRequest REQUEST = LocationRequest.create()
	// 5 seconds
			.setInterval(5000)
			// 1/60 second
			.setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	private LocationClient mLocationClient;
	/**
	 * Set once a lost-record marker is drawn. The next qualifying fix clears the map, recentres on
	 * the phone and resets this flag.
	 */
	private boolean markFlag;
	private MyApplication appImpl;
	private Context mContext;
	/**
	 * Asks onLocationChanged to recentre on the next fix. It is set on every resume and when the
	 * lost record has no coordinates.
	 */
	private boolean isLocation;
	private RadioGroup mRadioGroup;
	private RadioButton mMapStandard;// 普通
	private RadioButton mMapSatellite;// 卫星
	private RadioButton mMapHybrid;// 混合
	private BleProfileService mService;
	/** Set from bindService, so a binding whose service has not connected yet is dropped too. */
	private boolean isBound;
	private LostRecordData lostRecord;
	/**
	 * Only its address is used, to look up the device's index in the service.
	 */
	private BleConnStateData deviceAddr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_map);
	    deviceAddr = getIntent().getParcelableExtra(Constant.devAddress);
		mContext = this;
		appImpl=(MyApplication)getApplication();
		mRadioGroup=(RadioGroup)findViewById(R.id.radioGroup);
		mMapStandard=(RadioButton) findViewById(R.id.radioNormal);
		mMapSatellite=(RadioButton) findViewById(R.id.radioSatellite);
		mMapHybrid=(RadioButton) findViewById(R.id.radioHybrid);

		/**
		 * 选择地图样式监听器
		 */
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// getMapType's setChecked also lands here, so restoring a type saves the same
				// value again. While mMap is null, only the preference and text colours change.
				switch (checkedId) {
				// 选择普通地图
				case R.id.radioNormal:
					saveMapType(GoogleMap.MAP_TYPE_NORMAL);
					mMapStandard.setTextColor(Color.BLACK);
					mMapSatellite.setTextColor(getResources().getColor(R.color.prox_yellow));
					mMapHybrid.setTextColor(getResources().getColor(R.color.prox_yellow));
					if (mMap != null) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
					break;
				// 选择两种模式混合的地图
				case R.id.radioHybrid:
					saveMapType(GoogleMap.MAP_TYPE_HYBRID);
					mMapHybrid.setTextColor(Color.BLACK);
					mMapStandard.setTextColor(getResources().getColor(R.color.prox_yellow));
					mMapSatellite.setTextColor(getResources().getColor(R.color.prox_yellow));
					if (mMap != null) {
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}
					break;

				// 选择卫星地图
				case R.id.radioSatellite:
					saveMapType(GoogleMap.MAP_TYPE_SATELLITE);
					mMapSatellite.setTextColor(Color.BLACK);
					mMapStandard.setTextColor(getResources().getColor(R.color.prox_yellow));
					mMapHybrid.setTextColor(getResources().getColor(R.color.prox_yellow));
					if (mMap != null) {
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}
					break;
				}
			}
		});
		// When BLE is disabled, nothing is bound, mService stays null and no marker is ever drawn.
		setupService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The map must exist before getMapType can apply the saved type. The client must exist
		// before connect, since connect is called on it directly.
		setUpMapIfNeeded();
		getMapType();
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		// Makes the first fix after each resume move the camera.
		isLocation = true;
		// The receiver is registered only while resumed, to pair with the unregister in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			// Ends the client session opened in onResume. onConnected will request updates again
			// after the next connect.
			mLocationClient.disconnect();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
	}
	
    @Override protected void onDestroy () {
    	super.onDestroy();
    	// Runs after super.onDestroy, so the binding is released even as the activity goes away.
    	cancelService();
	}
	
	/**
	 * Sets up the {@link LocationClient} if needed.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Recentres only when the service is bound, an address was given and that device reports
		// STATE_CONNECTED. For example, a drawn marker sets markFlag. The next such fix clears the
		// marker and centres on the phone at zoom 16. Later fixes do nothing until a flag is set
		// again.
		if(mService != null && deviceAddr != null){
			if (mService.getConnState(mService.getBleDeviceIndex(deviceAddr.getAddress())) == Constant.STATE_CONNECTED){
				 if(markFlag||isLocation){
					markFlag = false;
					isLocation =false;
					mMap.clear();
					LatLng mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
				 }
			}
		}		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates can be requested only after the client has connected. This activity receives
		// them as the LocationListener.
		mLocationClient.requestLocationUpdates(REQUEST, this); // LocationListener
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false keeps the map's default handling of the my-location button.
		return false;
	}
	
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null. mMap then stays null, and the whole setup is retried on the
			// next resume.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}
		if (mMap != null) {
			// 初始化地图中心  
			setUpMap();
			mMap.setMyLocationEnabled(true);
			mMap.setOnMyLocationButtonClickListener(this);
			// 获取地图属性设置  
			mUiSettings = mMap.getUiSettings();
			// 开启缩放按钮  
			mUiSettings.setZoomControlsEnabled(true);
		}
	}

	private void setUpMap() {
		overlayAddItem();
	}

	private void overlayAddItem() {
		// Map calls must run on the UI thread. runOnUiThread runs at once when already on it, and
		// otherwise posts the work.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null == mMap) {
					return;
				}
				if(null == mService)
				{
					return;
				}
				// The lost record is stored per device index, so the address is first turned into
				// that index.
				int mDeviceIndex = mService.getBleDeviceIndex(deviceAddr.getAddress());
				lostRecord = mService.getLostAddr(mDeviceIndex);
				// A record at latitude 0 and longitude 0 is treated as having no position. The
				// next fix then centres on the phone instead of a marker.
				if ((lostRecord.getLatitude()==0)&&(lostRecord.getLongitude()==0)){
						isLocation = true;
				}else{	
					mMap.clear();
					LatLng mLatLng = new LatLng(lostRecord.getLatitude(), lostRecord.getLongitude());
					// The marker title joins the name, sub-admin area and lost time, separated by
					// single spaces.
					String info = lostRecord.getName()+" "+lostRecord.getSubAdminArea()+" "+lostRecord.getLostTime();	
					mMap.addMarker(new MarkerOptions().position(mLatLng).title(info));
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
					markFlag =true;
				}
			}
		});
	}

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(Constant.BROADCAST_LOST_ADDR);		
		return intentFilter;
	}
	
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Constant.BROADCAST_CONNECTION_STATE.equals(action)) {
                overlayAddItem();
			}else if(Constant.BROADCAST_LOST_ADDR.equals(action))
			{
				// With -1 as the default, a broadcast without this extra redraws nothing. The
				// index itself is not used further; the redraw looks the device up again by
				// deviceAddr.
				int DeviceListIndex = intent
						.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
				DebugLogger.i(TAG, "BROADCAST_LOCAL_ADDR: " + DeviceListIndex);
				if (DeviceListIndex > -1) {
					if(null != mService){
						overlayAddItem();
					}
				}
			}
		}
	};
	
	private void cancelService(){
		// The guard skips unbinding when BLE was off at creation or the binding was already
		// released.
		if(isBound){
			DebugLogger.i(TAG, "cancelService");
			unbindService(mServiceConnection);
			isBound = false;
			mService = null;
		}
		
	}
	
	private void setupService(){
		if(appImpl.isBLEEnabled()) {
			final Intent ServiceIntent = new Intent();
			ServiceIntent.putExtra(Constant.BUTTON_TYPE,Constant.DEFAULT_BUTTON);
			ServiceIntent.setClass(mContext, BleProfileService.class);
			// The service is started as well as bound, so by Android's rules it keeps running
			// after this activity unbinds.
			startService(ServiceIntent);	
			isBound = bindService(ServiceIntent, mServiceConnection,BIND_AUTO_CREATE);
		}
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because the service returns its LocalBinder in the same process.
			mService = ((BleProfileService.LocalBinder) service).getService();
			overlayAddItem();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// isBound stays true here, so cancelService still unbinds the connection later.
			mService = null;
		}

	};
	
    /**
     * Each call resets the shared Resources to a default Configuration, such as a font scale of 1,
     * ignoring system settings. The colour lookups in this class go through here, so they reset it
     * repeatedly.
     */
    @Override public Resources getResources() {

        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());

        return res;
    }	
    
    private void getMapType(){
    	// Same file and key as saveMapType. With no saved value it defaults to the normal map.
    	// Other values check no button but still reach setMapType.
    	SharedPreferences preferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, MODE_PRIVATE);
    	int maptype = preferences.getInt(Constant.SZEUREKA_Mapselect, GoogleMap.MAP_TYPE_NORMAL);
    	// The three checks are independent, and at most one can match a given value.
    	if(maptype ==GoogleMap.MAP_TYPE_NORMAL){
    		mMapStandard.setChecked(true);
			mMapStandard.setTextColor(Color.BLACK);
			mMapSatellite.setTextColor(getResources().getColor(R.color.prox_yellow));
			mMapHybrid.setTextColor(getResources().getColor(R.color.prox_yellow));
    	}
    	if(maptype ==GoogleMap.MAP_TYPE_SATELLITE){
    		mMapSatellite.setChecked(true);
    		mMapSatellite.setTextColor(Color.BLACK);
			mMapStandard.setTextColor(getResources().getColor(R.color.prox_yellow));
			mMapHybrid.setTextColor(getResources().getColor(R.color.prox_yellow));
    	}
		if(maptype ==GoogleMap.MAP_TYPE_HYBRID){
			mMapHybrid.setChecked(true);
			mMapHybrid.setTextColor(Color.BLACK);
			mMapStandard.setTextColor(getResources().getColor(R.color.prox_yellow));
			mMapSatellite.setTextColor(getResources().getColor(R.color.prox_yellow));
		}
		if (mMap != null) {
			// The stored value is a GoogleMap map type, so it is passed through unchanged.
			mMap.setMapType(maptype);
		}
    }
    
    /**
     * Writes under the same file and key that getMapType reads. commit stores the value
     * synchronously on the calling thread, here the UI thread.
     */
    private void saveMapType(int maptype){
    	SharedPreferences preferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt(Constant.SZEUREKA_Mapselect, maptype);
    	editor.commit();
    }     
}
