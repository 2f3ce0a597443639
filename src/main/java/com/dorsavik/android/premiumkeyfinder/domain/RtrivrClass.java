package com.dorsavik.android.premiumkeyfinder.domain;

import android.bluetooth.BluetoothDevice;

import com.dorsavik.android.premiumkeyfinder.utility.Constant;

/**
 * Recognises a tag from its raw advertising record, for the scan below Lollipop.
 */
public class RtrivrClass {

	private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
	private static final int AD_TYPE_UUID16_COMPLETE = 0x03;

	/**
	 * Returns the tag, named as the Lollipop scan names it, when the record lists the 16-bit
	 * service UUID of Constant.RTRIVR_ADV_SERVICE_UUID; null for any other, empty or malformed
	 * record.
	 */
	public static BleConnStateData fromScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device == null || scanRecord == null) {
			return null;
		}
		int tagUuid = (int) (Constant.RTRIVR_ADV_SERVICE_UUID.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
		int pos = 0;
		while (pos < scanRecord.length) {
			int length = scanRecord[pos] & 0xFF;
			if (length == 0) {
				break;
			}
			if (pos + length >= scanRecord.length) {
				return null;
			}
			int type = scanRecord[pos + 1] & 0xFF;
			if (type == AD_TYPE_UUID16_INCOMPLETE || type == AD_TYPE_UUID16_COMPLETE) {
				for (int i = pos + 2; i + 1 <= pos + length; i += 2) {
					int uuid = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
					if (uuid == tagUuid) {
						return new BleConnStateData(device.getAddress(), "premium finder");
					}
				}
			}
			pos += length + 1;
		}
		return null;
	}
}
