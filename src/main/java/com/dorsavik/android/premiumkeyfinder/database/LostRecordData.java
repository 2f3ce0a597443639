/*
 * Carries one lost event between the database and the rest of the app: device address and name,
 * place name, district, time text and coordinates. It can also be written to and rebuilt from a
 * Parcel, which depends on a single fixed field order.
 */
package com.dorsavik.android.premiumkeyfinder.database;

import android.os.Parcel;
import android.os.Parcelable;

public class LostRecordData implements Parcelable {
	
	private String devAddress;
	private String name;
	private String lostAddress;
	private String subAdminArea;
	private String lostTime;
	private Double latitude;
	private Double longitude;
	
	//methods
	public LostRecordData(){

		// Uses empty strings and 0.0 rather than null; clear() restores the same state.
		devAddress = "";
		name = "";
		lostAddress = "";
		subAdminArea = "";
		lostTime = "";
		latitude = 0.0;
		longitude = 0.0;

	}
	
	public LostRecordData(String devAddress, String name, String lostAddress, String subAdminArea, String lostTime, Double latitude, Double longitude){

		this.devAddress = devAddress;
		this.name = name;
		this.lostAddress = lostAddress;
		this.subAdminArea = subAdminArea;
		this.lostTime = lostTime;
		this.latitude = latitude;
		this.longitude = longitude;
		
	}

	public String getDevAddress() {
		return devAddress;
	}

	public void setDevAddress(String devAddress) {
		this.devAddress = devAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLostAddress() {
		return lostAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}

	public String getSubAdminArea() {
		return subAdminArea;
	}
	
	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public String getLostTime() {
		return lostTime;
	}

	public void setLostTime(String lostTime) {
		this.lostTime = lostTime;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void clear() {

		devAddress = "";
		lostAddress = "";
		name = "";
		lostTime = "";
		// Resets to the default constructor's state so the object can be reused.
		longitude = 0.0;
		latitude = 0.0;
		subAdminArea = "";
	}
	
	//CREATOR
	public static Parcelable.Creator<LostRecordData> CREATOR = new Parcelable.Creator<LostRecordData>() {

		// Required by Parcelable: Android finds the creator through this static field named
		// CREATOR.
		@Override
		public LostRecordData[] newArray(int size) {
			return new LostRecordData[size];
		}

		@Override
		public LostRecordData createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, which reads the fields in the order
			// writeToParcel wrote them.
			return new LostRecordData(source);
		}
	};
	
	//Parcel
	public LostRecordData(Parcel source){
		
		// Must match writeToParcel exactly: five strings, then latitude, then longitude. A Parcel
		// carries no field names, so a swapped order silently assigns values to the wrong fields.
		devAddress = source.readString();
		name = source.readString();
		lostAddress = source.readString();
		subAdminArea = source.readString();
		lostTime = source.readString();
		latitude = source.readDouble();
		longitude = source.readDouble();
	}

	//Parcel
	@Override
	public int describeContents() {
		
		// Returns 0 because no field is a file descriptor.
		return 0;
	}

	//Parcel
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Writes in the order the Parcel constructor reads; change both together.
		dest.writeString(devAddress);
		dest.writeString(name);
		dest.writeString(lostAddress);
		dest.writeString(subAdminArea);
		dest.writeString(lostTime);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	@Override
	public String toString() {
		return "LostRecordData [devAddress=" + devAddress + ", name=" + name
				+ ", lostAddress=" + lostAddress + ", subAdminArea="
				+ subAdminArea + ", lostTime=" + lostTime + ", latitude="
				+ latitude + ", longitude=" + longitude + "]";
	}
	
	
}
