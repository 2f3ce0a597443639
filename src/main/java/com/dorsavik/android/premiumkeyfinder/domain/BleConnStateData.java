/*
 * Carries one Bluetooth LE device's state (address, name, connection state, alarm flag, timestamp
 * and two battery values) and lets Android pass it between components as a Parcel. writeToParcel
 * flattens the seven fields in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so the two lists must always change together. Both plain
 * constructors leave every numeric field at zero, and the no-argument one also leaves address and
 * name null.
 */
package com.dorsavik.android.premiumkeyfinder.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BleConnStateData implements Parcelable{
    private  String address;
    private  String name;
    private  int connState;
    private  int alarmFlag;
    private  long timeStamp;
    
    private int batteryPercent;
    private int readBattery;

    public BleConnStateData() {
        super();
        this.address = null;
        this.name = null;
        this.connState = 0;
        this.alarmFlag = 0;
        this.timeStamp = 0;
        this.batteryPercent = 0;
        this.readBattery = 0;
    }

    public BleConnStateData(String address, String name) {
        super();
        this.address = address;
        this.name = name;
        this.connState = 0;
        this.alarmFlag = 0;
        this.timeStamp = 0;
        this.batteryPercent = 0;
        this.readBattery = 0;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them: two strings, two ints, one
     * long, then two ints. A field read out of turn would shift every later value into the wrong
     * field.
     */
    public BleConnStateData(Parcel source) {
        super();
        this.address = source.readString();
        this.name = source.readString();
        this.connState = source.readInt();
        this.alarmFlag = source.readInt();
        this.timeStamp = source.readLong();
        this.batteryPercent = source.readInt();
        this.readBattery = source.readInt();
    }

    /**getter and setter*/
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getConnState() {
        return connState;
    }

    public void setConnState(int connState) {
        this.connState = connState;
    }

    public int getAlarmFlag() {
        return alarmFlag;
    }

    public  void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public  int getBatteryPercent() {
        return batteryPercent;
    }

    public  void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

	public int getReadBattery() {
		return readBattery;
	}

	public void setReadBattery(int readBattery) {
		this.readBattery = readBattery;
	}

	/**
	 * Used by the Parcel machinery: createFromParcel rebuilds one object through the Parcel
	 * constructor, and newArray makes an array of the given size with every slot null.
	 */
	public static Parcelable.Creator<BleConnStateData> CREATOR = new Parcelable.Creator<BleConnStateData>() {
        @Override
        public BleConnStateData[] newArray(int size) {
            return new BleConnStateData[size];
        }

        @Override
        public BleConnStateData createFromParcel(Parcel source) {
            return new BleConnStateData(source);
        }
    };

    /**
     * Zero marks that no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not consulted, so the output is the same whatever flags the caller passes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(this.connState);
        dest.writeInt(this.alarmFlag);
        dest.writeLong(this.timeStamp);
        dest.writeInt(this.batteryPercent);
        dest.writeInt(this.readBattery);
    }
    
	@Override
	public String toString() {
		return "BleConnStateData [address=" + address + ", name=" + name
				+ ", connState=" + connState + ", alarmFlag=" + alarmFlag
				+ ", timeStamp=" + timeStamp + ", batteryPercent="
				+ batteryPercent + ", readBattery=" + readBattery + "]";
	}
    
}
