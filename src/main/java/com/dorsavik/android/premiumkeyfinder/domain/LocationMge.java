/*
 * Requests a single location fix from both the network and GPS providers for one device and
 * reports the outcome through the caller's Handler. Each provider gets its own listener, and
 * callbacks run on that Handler's looper. One request can therefore yield up to two success
 * messages, one for each provider that answers. Nothing is requested when recordLocation is given
 * false.
 */
package com.dorsavik.android.premiumkeyfinder.domain;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

/**
 * Fetches one location fix for the device at index and posts it to mHandler. Results use message
 * REQUEST_SUCCESS with the Location in obj, and status drops use message REQUEST_FAIL. arg1 always
 * carries index.
 */
public class LocationMge {
    private static final String TAG = "LocationMge";
	
	private LocationManager mLocationManager;
    private int index;
    private Handler mHandler;
    private Context mContext;

    public LocationMge(Context context, int index, Handler mHandler) {
        super();
        this.mContext = context;
        this.index = index;
        this.mHandler = mHandler;
    }

    public void recordLocation(boolean recordLocation) {

        if (recordLocation) {
            startReceivingLocationUpdates();
        }
    }
	
	private void startReceivingLocationUpdates() {
        // Fetched on the first request and reused on later ones.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        DebugLogger.d(TAG, "startReceivingLocationUpdates");
        // Each provider is tried in its own try block, so a missing permission or an absent
        // network provider still lets the GPS request go ahead.
        try {
            mLocationManager.requestSingleUpdate(
                    LocationManager.NETWORK_PROVIDER, new LocationListener(),
                    mHandler.getLooper());
        } catch (SecurityException ex) {
            DebugLogger.i(TAG, "fail to request location update, ignore SecurityException " + ex);
        } catch (IllegalArgumentException ex) {
            DebugLogger.d(TAG, "provider does not exist " + ex.getMessage());
        }
        try {
            mLocationManager.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER, new LocationListener(),
                    mHandler.getLooper());
        } catch (SecurityException ex) {
            DebugLogger.i(TAG, "fail to request location update, ignore SecurityException " + ex);
        } catch (IllegalArgumentException ex) {
            DebugLogger.d(TAG, "provider does not exist " + ex.getMessage());
        }
	}
	private class LocationListener
	implements android.location.LocationListener {

		@Override
		public void onLocationChanged(Location newLocation) {
		    // Fixes at exactly 0,0 are dropped without any message. A fix with latitude 0 and
		    // longitude 12.5 still passes, because only one coordinate must be nonzero.
		    if (null != newLocation) {
		        if (newLocation.getLatitude() != 0 || newLocation.getLongitude() != 0) {
		            DebugLogger.d(TAG, "onLocationChanged getLatitude: " + newLocation.getLatitude());
		            DebugLogger.d(TAG, "onLocationChanged getLongitude: " + newLocation.getLongitude());
		            // Message.obtain takes a message from the system pool instead of allocating a
		            // new one.
		            Message msg = Message.obtain();
		            msg.what = BleProfileService.REQUEST_SUCCESS;
		            msg.arg1 = index;
		            msg.obj = newLocation;
		            mHandler.sendMessage(msg);
		        }
		    }
		}

		@Override
		public void onProviderEnabled(String provider) {
		    DebugLogger.d(TAG, "onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
		    DebugLogger.d(TAG, "onProviderDisabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		    // OUT_OF_SERVICE has no break, so it logs both labels and sends the same REQUEST_FAIL
		    // message as TEMPORARILY_UNAVAILABLE. AVAILABLE and any other status send nothing.
		    switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                DebugLogger.d(TAG, "OUT_OF_SERVICE");
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                DebugLogger.d(TAG, "TEMPORARILY_UNAVAILABLE");
                Message msg = Message.obtain();
                msg.what = BleProfileService.REQUEST_FAIL;
                msg.arg1 = index;
                mHandler.sendMessage(msg);

            default:
                break;
            }
		}
		
	}
}
