/*
 * Names the remembered-device table and its columns and builds the table's CREATE statement.
 */
package com.dorsavik.android.premiumkeyfinder.database;

public class BleConnectedRecordStruct {
	
	public static final String devAddress = "DEVADDRESS";//连接历史记录的MAC地址
	public static final String devName = "DEVNAME";//连接历史记录的设备名称
	
	public static final String mRecordTable = "connected_record";//表名：连接历史记录
	
	/**
	 * The address column has no unique constraint; duplicates are kept out only by the check in
	 * saveNewRtrivr.
	 */
	public static final String mRecordDBStruct= "CREATE TABLE IF NOT EXISTS " + mRecordTable
											+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
											+ devAddress+ " TEXT, "
											+ devName + " TEXT" +
											")";

}
