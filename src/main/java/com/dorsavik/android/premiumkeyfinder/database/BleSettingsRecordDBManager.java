/*
 * Stores per-device alarm settings, one row per address, and hands them out as a
 * BleSettingsRecordData. queryDevAddress answers whether an address has a row and, on a match,
 * copies that row into the single mSettingsRecordData object; readSettingsData and saveNewSettings
 * rely on that side effect. saveNewSettings seeds a new address with defaults, writeSettingsData
 * later overwrites that row, and the deleteDevRecord overloads remove it.
 */
package com.dorsavik.android.premiumkeyfinder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

public class BleSettingsRecordDBManager {

	private static final String TAG = "BleSettingsRecordDBManager";
    private static final String mSQLiteName = "dev_settings";
    private DBHelper helper;
    private SQLiteDatabase db;
    private Context mContext;
    
    /**
     * One shared object reused by every read: readSettingsData returns this same instance, so a
     * caller holding it sees later reads overwrite its fields.
     */
    BleSettingsRecordData mSettingsRecordData;
    
    public BleSettingsRecordDBManager(Context context){
    
    	helper = new DBHelper(context, mSQLiteName, BleSettingsRecordStruct.mSettingsDBStruct);
        db = helper.getWritableDatabase();
        DebugLogger.d(TAG, "SettingsInfoDBManager Create");
        
        //context
        mContext = context;
        
        //settings data
        mSettingsRecordData = new BleSettingsRecordData();
    }
    
    public void closeDB(){
		
		db.close();
		DebugLogger.d(TAG, "closeDB");
		
		// getDefaultRingtoneUri needs the context, so saveNewSettings should not run after
		// closeDB.
		mContext = null;
	}
    
    public boolean saveNewSettings(String deviceAddress){
    	
    	boolean mIsSaveOperationOk = false;

    	if(!queryDevAddress(deviceAddress)){
    		
    		// A new row takes the phone's current default ringtone as its alarm source, stored as
    		// a URI string.
    		String mDefaultRingtone = getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);

    		ContentValues cv = new ContentValues();
    		cv.put(BleSettingsRecordStruct.devAddress, deviceAddress);
    		// Flags are stored as 0 or 1 and read back as true when above 0. This row therefore
    		// reads as device alarm off, phone alarm on, vibrate on, light off, zone off and level
    		// 6, the same values a new BleSettingsRecordData starts with.
    		cv.put(BleSettingsRecordStruct.rtrivrDisconEnable, 0);
    		cv.put(BleSettingsRecordStruct.mobileDisconEnable, 1);
    		cv.put(BleSettingsRecordStruct.mobileVibrator, 1);
    		cv.put(BleSettingsRecordStruct.mobileLight, 0);
    		cv.put(BleSettingsRecordStruct.antilostZoonEnable, 0);
    		cv.put(BleSettingsRecordStruct.antilostLevel, 6);
    		cv.put(BleSettingsRecordStruct.mobileAlarmSrc, mDefaultRingtone);
    		db.insert(BleSettingsRecordStruct.mSettingsTable, null, cv);
    		
    		mIsSaveOperationOk = true;
    	}

    	return mIsSaveOperationOk;
    }
    
    private String getDefaultRingtoneUri(int type){
		
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
		
		// A phone with no default ringtone stores the empty source of a new BleSettingsRecordData.
		return uri == null ? "" : uri.toString();
	}

	private boolean queryDevAddress(String device){

		boolean mIsQueryOk = false;

		Cursor c = queryTheCursor();

		// Every column is read for each row before the address test; the loop stops at the first
		// match, so only one row per address is loaded.
		while(c.moveToNext()){

		    String address = c.getString(c.getColumnIndex(BleSettingsRecordStruct.devAddress));
		    
		    int rtrivrDisconEnable = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.rtrivrDisconEnable));
		    int mobileDisconEnable = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.mobileDisconEnable));
		    int mobileVibrator = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.mobileVibrator));
		    String mobileAlarmSrc = c.getString(c.getColumnIndex(BleSettingsRecordStruct.mobileAlarmSrc)); 
		    int mobileLight = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.mobileLight)); 
		    int antilostZoonEnable = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.antilostZoonEnable)); 
		    int antilostLevel = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.antilostLevel));

		    if(address.equals(device)){

		    	mIsQueryOk = true;
		    	mSettingsRecordData.setAddress(address);
		    	
		    	// Any positive value counts as enabled; for example, a stored 1 gives true and 0
		    	// gives false.
		    	mSettingsRecordData.setRtrivrNotification(rtrivrDisconEnable > 0 ? true : false);
		    	mSettingsRecordData.setMobileNotification(mobileDisconEnable > 0 ? true : false);
		    	mSettingsRecordData.setMobileVibrator(mobileVibrator > 0 ? true : false);
		    	mSettingsRecordData.setMobileLight(mobileLight > 0 ? true : false);
		    	mSettingsRecordData.setAntilostZoonEnable(antilostZoonEnable > 0 ? true : false);
		    	mSettingsRecordData.setAntilostLevel(antilostLevel);
		    	mSettingsRecordData.setMobileAlarmSrc(mobileAlarmSrc);
		    	break;
		    }
		}

		c.close();

		return mIsQueryOk;
	}
    
    public void deleteDevRecord(BleConnStateData device){
        
        db.delete(BleSettingsRecordStruct.mSettingsTable, BleSettingsRecordStruct.devAddress+"=?", new String[]{device.getAddress()});

    }
    
    public void deleteDevRecord(String device) {
		
		db.delete(BleSettingsRecordStruct.mSettingsTable, BleSettingsRecordStruct.devAddress+"=?", new String[]{device});

	}
    
    private Cursor queryTheCursor(){
		
		return db.rawQuery("SELECT * FROM " + BleSettingsRecordStruct.mSettingsTable, null);
	}
    
    /**
     * When the address has no row nothing is copied, so the result keeps its earlier values: the
     * constructor defaults before any match, otherwise those of the last device read.
     */
    public BleSettingsRecordData readSettingsData(String device){
    	
    	queryDevAddress(device);
    	
    	return mSettingsRecordData;
    }
    
    /**
     * Booleans are put as Boolean, which SQLite stores as 1 or 0, matching the greater-than-zero
     * reads. The row is found by the data's own address; if no row exists, update changes nothing
     * and nothing is inserted.
     */
    public void writeSettingsData(BleSettingsRecordData mSettingsRecordData){
    	
    	ContentValues values = new ContentValues();
    	values.put(BleSettingsRecordStruct.devAddress, mSettingsRecordData.getAddress());
    	values.put(BleSettingsRecordStruct.rtrivrDisconEnable, mSettingsRecordData.isRtrivrNotification());
    	values.put(BleSettingsRecordStruct.mobileDisconEnable, mSettingsRecordData.isMobileNotification());
    	values.put(BleSettingsRecordStruct.mobileVibrator, mSettingsRecordData.isMobileVibrator());
    	values.put(BleSettingsRecordStruct.mobileLight, mSettingsRecordData.isMobileLight());
    	values.put(BleSettingsRecordStruct.antilostZoonEnable, mSettingsRecordData.isAntilostZoonEnable());
    	values.put(BleSettingsRecordStruct.antilostLevel, mSettingsRecordData.getAntilostLevel());
    	values.put(BleSettingsRecordStruct.mobileAlarmSrc, mSettingsRecordData.getMobileAlarmSrc());
    	db.update(BleSettingsRecordStruct.mSettingsTable, values,  BleSettingsRecordStruct.devAddress+"=?", new String[]{mSettingsRecordData.getAddress()});
    }
	
}
