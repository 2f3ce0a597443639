package com.dorsavik.android.premiumkeyfinder.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule that recognises a tag from its advertising record. */
@RunWith(RobolectricTestRunner.class)
public class RtrivrClassTest {
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");

    private static byte[] bytes(int... values) {
        byte[] record = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            record[i] = (byte) values[i];
        }
        return record;
    }

    @Test
    public void recordListingServiceF000IsTheTag() {
        // flags, then a complete 16-bit list 0x180F, 0xF000, then zero padding
        BleConnStateData tag = RtrivrClass.fromScanData(device, -60,
                bytes(2, 0x01, 0x06, 5, 0x03, 0x0F, 0x18, 0x00, 0xF0, 0, 0));
        assertEquals("C0:FF:EE:00:00:01", tag.getAddress());
        assertEquals("premium finder", tag.getName());
        assertEquals("C0:FF:EE:00:00:01",
                RtrivrClass.fromScanData(device, -60, bytes(3, 0x02, 0x00, 0xF0)).getAddress());
    }

    @Test
    public void otherEmptyOrMalformedRecordsAreNot() {
        assertNull(RtrivrClass.fromScanData(device, -60, bytes(3, 0x03, 0x0F, 0x18)));
        // 0xF000 outside a service list
        assertNull(RtrivrClass.fromScanData(device, -60, bytes(3, 0x16, 0x00, 0xF0)));
        assertNull(RtrivrClass.fromScanData(device, -60, new byte[0]));
        assertNull(RtrivrClass.fromScanData(device, -60, null));
        // the length runs past the end of the record
        assertNull(RtrivrClass.fromScanData(device, -60, bytes(5, 0x03, 0x00, 0xF0)));
    }
}
