/*
 * Names the settings table and its columns and builds the CREATE statement. Flags are INTEGER 0/1,
 * the level is an INTEGER and the alarm source is a TEXT URI string.
 */
package com.dorsavik.android.premiumkeyfinder.database;

public class BleSettingsRecordStruct {

	public static final String devAddress = "DEVADDRESSAB";//设备的MAC地址
	
	public static final String rtrivrDisconEnable = "ANTILOSTENABLE";//防丢器断开时提示类型使能
	public static final String mobileDisconEnable = "MOBILELOSTENABLE";//手机断开时提示类型使能
	public static final String mobileVibrator = "MOBILEVIBRATOR";//手机丢失震动
	public static final String mobileAlarmSrc = "MOBILEALARMSRC";//断开时的音频选择
	public static final String mobileLight = "MOBLIELIGHT";
	public static final String antilostZoonEnable = "ANTILOSTZOONENABLE";
	public static final String antilostLevel = "ANTILOSTLEVEL";
	
	public static final String mSettingsTable = "settingstable";
	
	/**
	 * IF NOT EXISTS makes this statement a no-op when the table already exists, so a column added
	 * here does not appear in an existing table.
	 */
	public static final String mSettingsDBStruct= "CREATE TABLE IF NOT EXISTS " + mSettingsTable
											+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
											+ devAddress +" TEXT, "
											+ rtrivrDisconEnable + " INTEGER, "
											+ mobileDisconEnable + " INTEGER, "
											+ mobileVibrator + " INTEGER, "
											+ mobileLight + " INTEGER, "
											+ antilostZoonEnable + " INTEGER, "
											+ antilostLevel + " INTEGER, "
											+ mobileAlarmSrc + " TEXT" +
											")";
	
}
