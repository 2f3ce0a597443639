/*
 * Tracks one BLE device slot on top of BleConnStateData, adding reconnect counting, auto-connect
 * and camera flags, stored settings, lost-record data and four cached GATT characteristics. The
 * connection state doubles as the slot's presence marker. The constructor starts it at
 * Constant.STATE_REMOVE, and setBleDevice moves it to STATE_DISCONNECTED and loads that address's
 * settings from the database. removeBleDevice returns it to STATE_REMOVE and clears the
 * characteristics, while isConnected and getBleDeviceExist test against those states.
 */
package com.dorsavik.android.premiumkeyfinder.domain;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordData;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordData;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

public class BleDeviceManager extends BleConnStateData {

	private static final String TAG = "BleDeviceManager";
	
	/**
	 * Upper bound for getReconnCount that callers compare against; nothing in this class applies
	 * it.
	 */
	public static final int RECONN_MAX = 10;
	private int reconnCount;	
	
	private boolean isAutoConnect; // last time is connected by auto connect
	private boolean isCameraOpen; // is this device in camera contol status
    private boolean  settingsEnable;
    private int rtrivrSettings ;
    private BleSettingsRecordData settingsValue;
    private LostRecordData lostData;
    
    private Context context;

    // reserds for copy a single address(the one that was connected)
    private String addressBack;

    // field for disconnecting
    private int disconnType; // disconnect reason

    public BleDeviceManager(Context cxt) {
        super();
        context = cxt;
        super.setConnState(Constant.STATE_REMOVE);
        setCameraOpen(false);
        setAutoConnect(false);
        
        // Gives getSettingsValue a default object before any device is bound. setBleDevice
        // replaces it with whatever the database returns for that address.
        settingsValue = new BleSettingsRecordData();
    }
	
	/**
	 * Binds a scanned device. It copies the address and name, marks the slot disconnected rather
	 * than removed, clears the camera and auto-connect flags (which also zeroes the reconnect
	 * count) and loads stored settings. Only this method is synchronized; the other setters here
	 * are not.
	 */
	public synchronized void setBleDevice (BluetoothDevice device) {
		super.setAddress(device.getAddress());
		super.setName(device.getName());
		super.setConnState(Constant.STATE_DISCONNECTED);
		setCameraOpen(false);
        setAutoConnect(false);
        
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(context);
        settingsValue = mDBmanager.readSettingsData(device.getAddress());
        // The database helper is opened per call and closed right after the read, so no connection
        // outlives this method.
        mDBmanager.closeDB();
	}

	/**
	 * True for every state except STATE_REMOVE, including a disconnected device still held in its
	 * slot.
	 */
	public boolean getBleDeviceExist() {
		return (super.getConnState() != Constant.STATE_REMOVE);
	}

	/**
	 * Address, name, settings and lost data are left as they were; only the state and the cached
	 * characteristics are reset.
	 */
	public void removeBleDevice() {
		super.setConnState(Constant.STATE_REMOVE);
		resetChara();
	}


	public boolean isConnected() {
		return (super.getConnState() == Constant.STATE_CONNECTED);
	}

	/**
	 * Returns the same field as isAutoConnect.
	 */
	public boolean getAutoConnect() {
		return isAutoConnect;
	}
	public boolean isAutoConnect() {
		return isAutoConnect;
	}
	/**
	 * Every call zeroes reconnCount, even when the flag value does not change, so each
	 * auto-connect run starts counting from zero.
	 */
	public void setAutoConnect(boolean isAutoConnect) {
		this.isAutoConnect = isAutoConnect;
		this.reconnCount = 0;
	}

	// not check the reconn count of max here
	public void reconnCountInc() {
		reconnCount ++;
	}
	public int getReconnCount() {
		return reconnCount;
	}

	public int getDisconnType() {
		return disconnType;
	}

	public void setDisconnType(int disconnType) {
		this.disconnType = disconnType;
	}

    public  void setSettingsEnable(boolean settingsEnable) {
        this.settingsEnable = settingsEnable;
    }

    public  boolean getSettingsEnable() {
        return settingsEnable;
    }

    public int getRtrivrSettings() {
        return rtrivrSettings;
    }
    
    public void setRtrivrSettings(int rtrivrSettings) {
        this.rtrivrSettings = rtrivrSettings;
    }

	public boolean isCameraOpen() {
		return isCameraOpen;
	}

	public void setCameraOpen(boolean isCameraOpen) {
		this.isCameraOpen = isCameraOpen;
	}
	
	public BleSettingsRecordData getSettingsValue() {
		return settingsValue;
	}

	public void setSettingsValue(BleSettingsRecordData settingsValue) {
		this.settingsValue = settingsValue;
	}
	
	public LostRecordData getLostData() {
		return lostData;
	}

	public void setLostData(LostRecordData lostData) {
		this.lostData = lostData;
	}

    /**
     * Cached GATT characteristics found for this device. Each is null until set, and resetChara,
     * called by removeBleDevice, sets all four back to null together.
     */
    private BluetoothGattCharacteristic productChara = null;
    private BluetoothGattCharacteristic battaryChara = null;
    private BluetoothGattCharacteristic immediateChara = null; //Immediate alert Service
    private BluetoothGattCharacteristic settingChara = null;

    private void resetChara(){
        productChara = null;
        battaryChara = null;
        immediateChara = null;
        settingChara = null;
    }

    public BluetoothGattCharacteristic getProductChara() {
        return productChara;
    }

    public void setProductChara(BluetoothGattCharacteristic productChara) {
        DebugLogger.i(TAG, "setProductChara");
        this.productChara = productChara;
    }

    public BluetoothGattCharacteristic getBattaryChara() {
        return battaryChara;
    }

    public void setBattaryChara(BluetoothGattCharacteristic battaryChara) {
        DebugLogger.i(TAG, "setBattaryChara");
        this.battaryChara = battaryChara;
    }

    public BluetoothGattCharacteristic getImmediateChara() {
        return immediateChara;
    }

    public void setImmediateChara(BluetoothGattCharacteristic immediateChara) {
        DebugLogger.i(TAG, "setImmediateChara");
        this.immediateChara = immediateChara;
    }
    
    public BluetoothGattCharacteristic getSettingChara() {
        return settingChara;
    }

    public void setSettingChara(BluetoothGattCharacteristic settingChara) {
        DebugLogger.i(TAG, "setSettingChara");
        this.settingChara = settingChara;
    }

    public void setAddressBack(String addr){
    	addressBack = addr;
    }

    public String getAddressBack(){
    	return addressBack;
    }
}
