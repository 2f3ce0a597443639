/*
 * Names the lost-record table and its columns and builds its CREATE statement.
 */
package com.dorsavik.android.premiumkeyfinder.database;

public class LostRecordStruct {
	
	//属性
	public static final String devAddress = "DEVADDRESS";//丢失的设备mac地址
	public static final String devName = "DEVNAME";//丢失的设备名
	
	public static final String lostAddress = "LOSTADDRESS";//丢失的地点名称
	public static final String subAdminArea = "SUBADMINAREA";//丢失的区
	
	/**
	 * Time is kept as free text, and deleteLostRecord(LostRecordData) matches rows by this exact
	 * string.
	 */
	public static final String lostTime = "LOSTTIME";//丢失的时间
	/**
	 * The coordinate columns are TEXT holding Double.toString output, not REAL numbers.
	 */
	public static final String lostLatitude = "LOSTLATITUDE";//丢失的纬度
	public static final String lostLongitude = "LOSTLONGITUDE";//丢失的经度

		
	//表
	public static final String mLostRecordTable = "lostrecordtable";
	
	//建表语句
	public static final String mLostRecordDBStruct= "CREATE TABLE IF NOT EXISTS " + mLostRecordTable
											+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
											+ devAddress + " TEXT, "
											+ devName + " TEXT, "
											+ lostAddress + " TEXT, "
											+ subAdminArea + " TEXT, "
											+ lostTime + " TEXT, "
											+ lostLatitude + " TEXT, "
											+ lostLongitude + " TEXT"
											+ ")";
	
}
