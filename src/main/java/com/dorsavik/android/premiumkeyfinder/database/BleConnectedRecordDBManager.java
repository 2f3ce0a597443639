/*
 * Keeps a list of remembered Bluetooth devices, one address and name per row. Each lookup reads
 * the whole table through queryTheCursor and compares addresses in Java. saveNewRtrivr runs that
 * scan first, so an address is inserted only once. Updates and deletes match rows through a bound
 * address argument, and all methods share the one handle, so closeDB must come last.
 */
package com.dorsavik.android.premiumkeyfinder.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;

public class BleConnectedRecordDBManager {
	
	private static final String TAG = "ConnectRecordDBManager";
	private static final String mSQLiteName = "dev_list";
	private DBHelper helper;
    private SQLiteDatabase db;
	
	public BleConnectedRecordDBManager(Context context){
		
		// The helper gets the database name and the record table's CREATE statement; the writable
		// handle is kept until closeDB.
		helper = new DBHelper(context, mSQLiteName, BleConnectedRecordStruct.mRecordDBStruct);
	    db = helper.getWritableDatabase();
	    
	}

	/**
	 * Builds one entry per row, in cursor order; the list is empty when the table has no rows.
	 */
	public  List<BleConnStateData> getRecordList(){
			
		List<BleConnStateData> list = new ArrayList<BleConnStateData>();
		Cursor c = queryTheCursor();
		
		while(c.moveToNext()){
			
			String addr = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
			String name = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devName));
			list.add(new BleConnStateData(addr, name));
			
		}
		
		c.close();
		
		return list;
	}
	
	/**
	 * Returns true only when the address had no row and an insert was issued; a known address
	 * keeps its stored name and returns false.
	 */
	public boolean saveNewRtrivr(BleConnStateData device){
		
		boolean mIsSaveOperationOk = false;
		
		if(!queryDevAddress(device)){
		
			ContentValues cv = new ContentValues();
			cv.put(BleConnectedRecordStruct.devAddress, device.getAddress());
			cv.put(BleConnectedRecordStruct.devName, device.getName());
			db.insert(BleConnectedRecordStruct.mRecordTable, null, cv);
			
			mIsSaveOperationOk = true;
		}
		
		return mIsSaveOperationOk;
	}
	
	/**
	 * The scan does not stop at a match, so if an address were stored twice the last row's name
	 * wins; null means no row has this address.
	 */
	public String queryDevName(BluetoothDevice device){
		
		String mDeviceName = null;
		Cursor c = queryTheCursor();
		
		while(c.moveToNext()){
			
			String address = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
			String name = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devName));
			
			if(address.equals(device.getAddress()))
				mDeviceName = name;
		}
		
		c.close();
		
		return mDeviceName;
		
	}
	
	public boolean queryDevAddress(BleConnStateData device){
		
		boolean mIsQueryOk = false;
		
		Cursor c = queryTheCursor();
		
		while(c.moveToNext()){
			
			String address = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
			
			if(address.equals(device.getAddress()))
				mIsQueryOk = true;
		}
		c.close();
		
		return mIsQueryOk;
	}
	
	public void deleteDevRecord(BleConnStateData device){
		
		db.delete(BleConnectedRecordStruct.mRecordTable, BleConnectedRecordStruct.devAddress+"=?", new String[]{device.getAddress()});
	}
	
	/**
	 * Only the name column changes; an address with no row updates nothing.
	 */
	public void updateDevRecord(BleConnStateData device){
		
		ContentValues cv = new ContentValues();
		cv.put(BleConnectedRecordStruct.devName, device.getName());
		db.update(BleConnectedRecordStruct.mRecordTable, cv,  BleConnectedRecordStruct.devAddress+"=?", new String[]{device.getAddress()});
	}
	
	private Cursor queryTheCursor(){
		
		return db.rawQuery("SELECT * FROM " + BleConnectedRecordStruct.mRecordTable, null);
	}
	
    public void closeDB(){
		
		db.close();
	}

	public void deleteDevRecord(String device) {
		
		db.delete(BleConnectedRecordStruct.mRecordTable, BleConnectedRecordStruct.devAddress+"=?", new String[]{device});

	}
	
	
    
}
