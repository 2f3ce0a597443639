/*
 * Records where and when a device was lost, one row per event, and reads the records back per
 * device. addLostRecord, findAll and deleteLostRecord(LostRecordData) each take their own handle
 * from the helper and close it. deleteLostRecord(BleConnStateData) and getCursor replace the field
 * handle and leave it open for closeDB. Coordinates go in as text and come back as Double.
 */
package com.dorsavik.android.premiumkeyfinder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.util.ArrayList;

public class LostRecordDBManager {
	
	private static final String TAG = "LostRecordDBManager";
    private static final String mSQLiteName = "lostrecord";
    private DBHelper helper;
    private SQLiteDatabase db;
    
    public LostRecordDBManager(Context context){
    
    	helper = new DBHelper(context, mSQLiteName, LostRecordStruct.mLostRecordDBStruct);
        db = helper.getWritableDatabase();
        DebugLogger.d(TAG, "LostRecordDBManager Create");
    }
    
    public void closeDB(){
		
		db.close();
		DebugLogger.d(TAG, "closeDB");
	}
    
    /**
     * Always returns true. If the insert fails, id is -1, so the follow-up update by _id matches
     * no row.
     */
    public boolean addLostRecord(LostRecordData lostrecord){
		
		SQLiteDatabase db = helper.getWritableDatabase();
	    
		ContentValues cv = new ContentValues();
	    cv.put(LostRecordStruct.devAddress, lostrecord.getDevAddress());
	    cv.put(LostRecordStruct.devName, lostrecord.getName());
	    cv.put(LostRecordStruct.lostAddress, lostrecord.getLostAddress());
	    cv.put(LostRecordStruct.subAdminArea, lostrecord.getSubAdminArea());
	    cv.put(LostRecordStruct.lostTime, lostrecord.getLostTime());
	    // Stored as text; for example, 31.25 becomes "31.25", which findAll parses back with
	    // Double.valueOf.
	    cv.put(LostRecordStruct.lostLatitude, Double.toString(lostrecord.getLatitude()));
	    cv.put(LostRecordStruct.lostLongitude, Double.toString(lostrecord.getLongitude()));
	    
	    long id = db.insert(LostRecordStruct.mLostRecordTable, null, cv);
	    // Only the new row: the device's earlier records are its lost history.
	    db.update(LostRecordStruct.mLostRecordTable, cv,  "_id=?", new String[]{String.valueOf(id)});
	    db.close();
	    
	    return true;
	}
    
    public void deleteLostRecord(LostRecordData lostRecordData){
    	
    	SQLiteDatabase db = helper.getWritableDatabase();
    	// Matches on the time string alone, so every row with this exact lostTime is removed,
    	// whatever its device.
    	db.delete(LostRecordStruct.mLostRecordTable, LostRecordStruct.lostTime+"=?", new String[]{lostRecordData.getLostTime()});
    	db.close();
    }
    
    public void deleteLostRecord(BleConnStateData device) {

		// Removes all lost records of this device. add and findAll close the helper's database,
		// so the handle is taken again; closeDB closes it.
		db = helper.getWritableDatabase();
		db.delete(LostRecordStruct.mLostRecordTable, LostRecordStruct.devAddress+"=?", new String[]{device.getAddress()});

	}
    
    public boolean findLostRecord(LostRecordData lostrecord){
    	
    	return true;
    }
    
    /**
     * Scans the whole table and keeps the rows whose address equals devAddress. Returns an empty
     * list when none match and null only if rawQuery gave no cursor. The handle is closed before
     * returning.
     */
    public ArrayList<LostRecordData> findAll(String devAddress){
		
    	ArrayList<LostRecordData> lostrecords = null;
    	// get data items
    	SQLiteDatabase db = helper.getReadableDatabase();    
    	Cursor cursor = db.rawQuery("SELECT * FROM " + LostRecordStruct.mLostRecordTable, null);
        if (cursor != null) {
        	lostrecords = new ArrayList<LostRecordData>();
        	while (cursor.moveToNext()) {
        		LostRecordData lostrecord = new LostRecordData();
        		String address = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devAddress));
        		if(devAddress.equals(address)){
        			String name = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devName));
        			String lostAddress = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostAddress));
        			String subAdminArea = cursor.getString(cursor.getColumnIndex(LostRecordStruct.subAdminArea));
        			String time = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostTime));
        			String latitude = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostLatitude));
        			String longitude = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostLongitude));

        			lostrecord.setDevAddress(address);
        			lostrecord.setName(name);
        			lostrecord.setLostAddress(lostAddress);
        			lostrecord.setSubAdminArea(subAdminArea);
        			lostrecord.setName(name);
        			lostrecord.setLostTime(time);
        			// Parses the text written by addLostRecord; stored text that is not a number
        			// throws NumberFormatException.
        			lostrecord.setLatitude(Double.valueOf(latitude));
        			lostrecord.setLongitude(Double.valueOf(longitude));

        			lostrecords.add(lostrecord);
        			
        			// Column 0 is _id, the first column in the CREATE statement, so the log shows
        			// the row id ahead of the record.
        			DebugLogger.d(TAG, "lostrecord: " + cursor.getInt(0) + lostrecord.toString());
        		}
        	}
        	cursor.close();
        }
        db.close();
        
        return lostrecords;
	}
    
    /**
     * Returns every row of every device, unfiltered; the caller must close the cursor.
     */
    public Cursor getCursor(){
		
    	DebugLogger.d(TAG, "lostrecord: findAll");
    	
    	// get data items; the cursor reads the database lazily, so it stays open until closeDB
    	db = helper.getReadableDatabase();    
    	Cursor cursor = db.rawQuery("SELECT * FROM " + LostRecordStruct.mLostRecordTable, null);
        
        return cursor;
	}
}
