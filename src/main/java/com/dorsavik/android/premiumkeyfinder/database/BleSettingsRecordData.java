/*
 * Holds one device's alarm settings in memory; BleSettingsRecordDBManager fills it from a settings
 * row and writes it back, turning each 0/1 column into a boolean.
 */
package com.dorsavik.android.premiumkeyfinder.database;

public class BleSettingsRecordData {

	private String address;//地址
	
	private boolean rtrivrNotification;//防盗器丢失警告
	private boolean mobileNotification;//手机丢失警告
	private boolean mobileVibrator;//手机丢失震动
	private boolean mobileLight;
	private boolean antilostZoonEnable;
	/**
	 * Kept exactly as stored in the level column; no range is enforced here.
	 */
	private int antilostLevel;
	private String mobileAlarmSrc;//手机丢失报警铃声
	
	/**
	 * These defaults equal the values saveNewSettings inserts for a new address, except the alarm
	 * source, which a new row takes from the phone's default ringtone.
	 */
	public BleSettingsRecordData(){
		
		// Stays null until readSettingsData finds a row for the device and copies its address in.
		setAddress(null);
		
		setRtrivrNotification(false);
		setMobileNotification(true);
		setMobileVibrator(true);
		setMobileLight(false);
		
		setAntilostZoonEnable(false);
		setAntilostLevel(6);
		
		setMobileAlarmSrc("");
	}
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public boolean isRtrivrNotification() {
		return rtrivrNotification;
	}
	public void setRtrivrNotification(boolean rtrivrNotification) {
		this.rtrivrNotification = rtrivrNotification;
	}
	public boolean isMobileNotification() {
		return mobileNotification;
	}
	public void setMobileNotification(boolean mobileNotification) {
		this.mobileNotification = mobileNotification;
	}
	public boolean isMobileVibrator() {
		return mobileVibrator;
	}
	public void setMobileVibrator(boolean mobileVibrator) {
		this.mobileVibrator = mobileVibrator;
	}
	public boolean isMobileLight() {
		return mobileLight;
	}
	public void setMobileLight(boolean mobileLight) {
		this.mobileLight = mobileLight;
	}
	public boolean isAntilostZoonEnable() {
		return antilostZoonEnable;
	}
	public void setAntilostZoonEnable(boolean antilostZoonEnable) {
		this.antilostZoonEnable = antilostZoonEnable;
	}
	public int getAntilostLevel() {
		return antilostLevel;
	}
	public void setAntilostLevel(int antilostLevel) {
		this.antilostLevel = antilostLevel;
	}
	public String getMobileAlarmSrc() {
		return mobileAlarmSrc;
	}
	public void setMobileAlarmSrc(String mobileAlarmSrc) {
		this.mobileAlarmSrc = mobileAlarmSrc;
	}

	/**
	 * Lists every field in one line, for debug logging.
	 */
	@Override
	public String toString() {
		return "BleSettingsRecordData [address=" + address
				+ ", rtrivrNotification=" + rtrivrNotification
				+ ", mobileNotification=" + mobileNotification
				+ ", mobileVibrator=" + mobileVibrator + ", mobileLight="
				+ mobileLight + ", antilostZoonEnable=" + antilostZoonEnable
				+ ", antilostLevel=" + antilostLevel + ", mobileAlarmSrc="
				+ mobileAlarmSrc + "]";
	}
	
}
