/*
 * Shared constants for the app's BLE proximity tracking: RSSI thresholds, connection-state and
 * zone codes, GATT service and characteristic UUIDs, BUTTON_TYPE command codes sent to
 * BleProfileService, error texts, and action and extra names for broadcasts between the service,
 * receivers and screens. Everything is a compile-time constant except SelectMap, a single mutable
 * static seen by every reader in the process.
 */
package com.dorsavik.android.premiumkeyfinder.utility;

import android.os.ParcelUuid;

import java.util.UUID;

public class Constant {


    /**
     * RSSI is in negative dBm, so -85 marks a weak signal; RSSI_VALID and RSSI_SCAN_VALID hold the
     * same value.
     */
    public static final int   RSSI_VALID = -85;
    /**
     * These two are positive, while raw RSSI readings are negative dBm.
     */
    public static final int   RSSI_MIDDLE = 30;
    public static final int   RSSI_NEAR = 60;
    public static final int   RSSI_SCAN_VALID = -85;


    /**
     * Values do not follow declaration order: REMOVE 0, IDLE 1, DISCONNECTED 2, CONNECTING 3,
     * CONNECTED 4, DISCONNECTING 5.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_DISCONNECTING = 5;
    public static final int STATE_REMOVE = 0;


    /**
     * IN is 2 and OUT is 1, overlapping ZOON_MIDDLE (1) and ZOON_FAR (2), so a stored int only
     * means something together with the group it came from.
     */
    public static final int   ZOON_IDLE = 0;
    public static final int   ZOON_IN = 2;
    public static final int   ZOON_OUT = 1;

    public static final int   ZOON_NEAR = 0;
    public static final int   ZOON_MIDDLE = 1;
    public static final int   ZOON_FAR = 2;
    /**
     * DISABLE is 4, outside the 0 to 2 range of the distance levels.
     */
    public static final int   ZOON_DISABLE = 4;



    /**
     * Not final: defaults to GOOGLE_MAP (1), and any code can reassign it, changing the choice for
     * every reader at once.
     */
    public static int SelectMap = 1;
    public static final int   BAIDU_MAP = 0;
    public static final int   GOOGLE_MAP = 1;

    /**
     * Android API levels: 22 is Android 5.1 and 23 is Android 6.0, as reported by
     * Build.VERSION.SDK_INT.
     */
    public static final int   SDK_5_1 = 22;
    public static final int   SDK_6_0 = 23;



    public static final String devAddress = "devAddress";
    public static final String SZEUREKA_BLEFirstStart = "szeureka_blefirst_start";
    public static final String SZEUREKA_BLEInstall = "szeureka_bleinstall";
    public static final String SZEUREKA_Mapselect = "szeureka_map_select";
    /**
     * Each UUID here is a 16-bit value placed in the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static final ParcelUuid RTRIVR_ADV_SERVICE_UUID = ParcelUuid.fromString("0000F000-0000-1000-8000-00805f9b34fb");

    /**
     * 0x1802, 0x1803 and 0x2A06 are the Bluetooth SIG numbers for Immediate Alert, Link Loss and
     * Alert Level.
     */
    public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    /**
     * 0x180F and 0x2A19 are the standard Battery Service and Battery Level; 0x2902 is the Client
     * Characteristic Configuration descriptor.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID RTRIVR_SETTINGS_SERVICE_UUID = UUID.fromString("0000F002-0000-1000-8000-00805f9b34fb");
    public static final UUID RTRIVR_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("0000F802-0000-1000-8000-00805f9b34fb");
    /**
     * Same UUID as BATTERY_CLIENT_CHARACTERISTIC_CONFIG; this descriptor UUID is identical on
     * every characteristic, so the characteristic it is fetched from decides which one is meant.
     */
    public static final UUID RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");



    public static final UUID PRODUCT_TYPE_SERVICE_UUID = UUID.fromString("0000F003-0000-1000-8000-00805f9b34fb");
    public static final UUID PRODUCT_TYPE_CHARACTERISTIC_UUID = UUID.fromString("0000F803-0000-1000-8000-00805f9b34fb");



    public static final UUID ORBIT_SERVICE_UUID = UUID.fromString("0000F004-0000-1000-8000-00805f9b34fb");
    public static final UUID ORBIT_CHARACTERISTIC_UUID = UUID.fromString("0000F804-0000-1000-8000-00805f9b34fb");





    /**
     * Intent extra key; BootBroadcastReceiver sends AUTOCONNECT_BUTTON and CLOSEALARM_BUTTON under
     * it to BleProfileService.
     */
    public static final String BUTTON_TYPE = "buttonType";

    public static final int CREATE_BUTTON = 0;
    public static final int AUTOCONNECT_BUTTON = 1;
    public static final int CLOSECAMERA_BUTTON = 2;
    public static final int DISCONNECT1_BUTTON = 3;
    public static final int DISCONNECT2_BUTTON = 4;
    public static final int DISCONNECT3_BUTTON = 5;
    public static final int RECONNECT1_BUTTON = 6;
    public static final int RECONNECT2_BUTTON = 7;
    public static final int RECONNECT3_BUTTON = 8;
    public static final int CLOSEALARM_BUTTON = 9;
    /**
     * -1 lies outside the 0 to 9 range of the other codes, so it never equals a real one.
     */
    public static final int DEFAULT_BUTTON = -1;

    public static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    public static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    public static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
    public static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
    public static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";

    public static final String BROADCAST_CONNECTION_STATE = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_SERVICES_DISCOVERED";

    public static final String BROADCAST_BATTERY_LEVEL = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_BATTERY_LEVEL";

    public static final String BROADCAST_RSSI_VALUE = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_RSSI_VALUE";
    public static final String EXTRA_RSSI_VALUE = "com.dorsavik.android.premiumkeyfinder.proximity.EXTRA_RSSI_VALUE";
    public static final String EXTRA_MOBILE_ENABLE = "com.dorsavik.android.premiumkeyfinder.proximity.EXTRA_EXTRA_MOBILE_ENABLE";
    public static final String EXTRA_CONNECTION_STATE = "com.dorsavik.android.premiumkeyfinder.proximity.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_DEVICE_NAME = "com.dorsavik.android.premiumkeyfinder.proximity.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_OBJECT = "com.dorsavik.android.premiumkeyfinder.proximity.EXTRA_DEVICE_OBJECT";

    public static final String EXTRA_LOST_ADDR = "com.dorsavik.android.premiumkeyfinder.proximity.EXTRA_LOST";

    public static final String BROADCAST_CONNECT_TIME = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_CONNECT_TIME";
    /**
     * BootBroadcastReceiver sends these and BROADCAST_ACTION_SHUTDOWN through
     * LocalBroadcastManager, so only in-process receivers registered there get them.
     */
    public static final String BROADCAST_BLUETOOTH_ON = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_BLUETOOTH_ON";
    public static final String BROADCAST_BLUETOOTH_OFF = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_BLUETOOTH_OFF";
    public static final String BROADCAST_ERROR = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_ERROR";
    public static final String BROADCAST_SCAN_BLE_DEVICE = "com.dorsavik.android.premiumkeyfinder.scanbledevice";
    public static final String BROADCAST_SCAN_BLE_DEVICE_OVER = "com.dorsavik.android.premiumkeyfinder.scanbledevice_over";
    public static final String BROADCAST_SERVICE_BONDED = "com.dorsavik.android.premiumkeyfinder.service_bonded";

    public static final String BROADCAST_GATT_FAIL = "com.dorsavik.android.premiumkeyfinder.gatt_fail";
    public static final String BROADCAST_LOST_ADDR = "com.dorsavik.android.premiumkeyfinder.lost_addr";

    public static final String BROADCAST_FINDBUTTON_STATE = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_FINBUTTON_STATE";

    public static final String BROADCAST_DISCONNECT = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_DISCONNECT";

    public static final String BROADCAST_ACTION_SHUTDOWN = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_ACTION_SHUTDOWN";


    public static final String BROADCAST_CAMERA = "BRAODCAST_CAMERA";
    public static final String BROADCAST_CAMERA_STATE = "com.dorsavik.android.premiumkeyfinder.Camera";
    /**
     * The system's Bluetooth adapter state-change action, the same string BootBroadcastReceiver
     * matches as BTACTION.
     */
    public static final String BROADCAST_BLUETOOTH_STATE = "android.bluetooth.adapter.action.STATE_CHANGED";


    public static final String BROADCAST_RTRIVRSETTINGS_STATE = "com.dorsavik.android.premiumkeyfinder.proximity.BROADCAST_RTRIVRSETTINGS_STATE";

    public static final String BROADCAST_RTRIVR_CAMERA_CAPTURE = "com.dorsavik.android.premiumkeyfinder.photomsg";



}
