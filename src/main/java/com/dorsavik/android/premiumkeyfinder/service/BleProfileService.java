/*
 * Runs as a foreground Android service that keeps Bluetooth LE links to up to three tags in fixed
 * slots. Each slot's state is spread across parallel arrays that share one index: device manager,
 * RSSI manager, GATT, alarm manager, location manager and lost record. Connect requests from bound
 * activities, start intents and local broadcasts all go through openGatt. The GATT callback then
 * discovers services and writes the product ID, and only the acknowledgement of that write marks
 * the slot connected and schedules the tag's notification settings. Battery notifications are
 * decoded into battery levels, button presses and alarm toggles, and a 3-second timer drives RSSI
 * reads that are smoothed into a zone check which raises or clears out-of-range alarms. A
 * disconnect raises a phone alarm, restarts reconnection and passes a lost record to a looper
 * thread, which requests a location, reverse-geocodes it and saves it.
 */
package com.dorsavik.android.premiumkeyfinder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.activity.DeviceListActivity;
import com.dorsavik.android.premiumkeyfinder.activity.MainActivity;
import com.dorsavik.android.premiumkeyfinder.application.MyApplication;
import com.dorsavik.android.premiumkeyfinder.database.BleConnectedRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordData;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordData;
import com.dorsavik.android.premiumkeyfinder.domain.AddrHolder;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.domain.BleDeviceManager;
import com.dorsavik.android.premiumkeyfinder.domain.LocalAlarmManager;
import com.dorsavik.android.premiumkeyfinder.domain.LocationMge;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Slot indexes 0 to 2 address every per-device array. Most public methods either take such an
 * index or map an address to one through getBleDeviceIndex, and they treat -1, or any value at or
 * past bleMangerLength(), as no slot.
 */
public class BleProfileService extends Service{
    private final static String TAG = "BleProfileService";
    /**
     * What codes for messages to the location looper thread. The two request codes carry the slot
     * as an Integer in obj, while REQUEST_SUCCESS and REQUEST_FAIL carry the slot in arg1 and, on
     * success, a Location in obj.
     */
    private static final int REQUEST_LOSTLOCATION = 100;
    private static final int REQUEST_CURRLOCATION = 101;
    public static final int REQUEST_SUCCESS = 102;
    public static final int REQUEST_FAIL = 103;
    public static final int LINK_DEVICES_MAX_NUMBER = 3;
    /**
     * Id of the foreground notification. It stays apart from the per-slot alarm notifications,
     * which createNotifi posts and closeLocalAlarm cancels under ids 0 to 2.
     */
    private static final int NOTIFICATION_ID = 10;

    /**
     * Handler case labels use LINK_DEVICE_NUM1 * 2 and LINK_DEVICE_NUM1 * 2 + 1, so with this
     * value of 0 the first slot's settings messages are 0 and 1.
     */
    public static final int LINK_DEVICE_NUM1 = 0;
    /**
     * Single bytes written to the tag's immediate alert characteristic. openRtrivrAlarm sends
     * FIND_RTRIVR, OR-ed with DISCONNOTIFICATION_ON to give 0x81 when the slot settings ask for
     * tag notification, and closeRtrivrAlarm sends 0x00 or 0x80. The reconnect and disconnect
     * notification settings send 0x20/0x21 and 0x00/0x80.
     */
    private static final int OFF_RTRIVR = 0x00;
    private static final int FIND_RTRIVR = 0x01;
    /**
     * Written to the product characteristic by writeProductTypeID. The acknowledgement of that
     * write is what completes a connection.
     */
    private static final int ANTILOST_ID = 1;
    private static final int ALERT_ENABLE = 0x80;
    private static final int DISCONNOTIFICATION_OFF = 0x00;
    private static final int DISCONNOTIFICATION_ON = 0x80;
    private static final int DISCON_NORECONNECT = 0x20;
    private static final int DISCON_RECONNECT = 0x21;
    /**
     * RSSI_AVERAGE_MAX is how many raw readings fill the buffer before the smoothed value is
     * updated. RSSI_DEFAULT_VALUE is returned for invalid slots, seeds the maximum search and
     * marks a lastRssi that has no reading yet.
     */
    public static final int RSSI_AVERAGE_MAX = 3;
    public static final int RSSI_DEFAULT_VALUE = -200;

    /**
     * Static and reassigned in onCreate from LINK_DEVICES_MAX_NUMBER before any per-slot array is
     * sized.
     */
    public static int LINK_DEVICE_MAX = 3;
    private Context mContext;
    /**
     * Set by bound callers. When false, the RSSI timer reads nothing and onRSSIValueReceived
     * broadcasts nothing.
     */
    private boolean mCurrActivity;
    private boolean canGetLocation = false;
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    /**
     * Parallel per-slot arrays. They are created together in onCreate with length LINK_DEVICE_MAX,
     * and index i in each refers to the same tag.
     */
    private BleDeviceManager bleDeviceManager[];
    private RssiManager rssiManager[];
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt bluetoothGatt[];
    private LocalAlarmManager localAlarmManager[];
    private LocationMge locationMge[];
    /**
     * Last fix delivered to requestSuccess, returned as is by getCurrLocation. It stays null until
     * the first success.
     */
    private Location currLocation;
    /**
     * Slot shown by the UI. -2 means none is selected, and every selection-based broadcast checks
     * for it.
     */
    private int mDeviceSelected;
    private LocationLooperThread locationThread;
    /**
     * Lost record being filled for each slot. It gets a device address and time when a connected
     * tag drops, then coordinates and an address text from the location thread.
     */
    private LostRecordData lostAddr[];

    private static final int RESETTING_DELAY = 2000;
    public static final int READ_BATTERY_DELAY = 60;
    private static final int RESETTING2_DELAY = 2000;
    /**
     * MSG_READ_RSSI lies outside 0 to 5, the range used by the per-slot settings messages (slot *
     * 2 and slot * 2 + 1), so both kinds can share mHandler.
     */
    private static final int MSG_READ_RSSI = 90;
    private static final int READRSSIDELAY = 3000;
    /**
     * Only stored and returned here, through setLocalAlarmDialogFlag and getLocalAlarmDialogFlag.
     */
    private boolean mLocalAlarmDialog = false;
    private NotificationManager mNM;
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Chooses the reflection path in startForegroundCompat and stopForegroundCompat. When false,
     * the SDK level decides instead.
     */
    private boolean mReflectFlg = false; //reflect state

    /**
     * Argument arrays reused for each reflective call, filled just before invokeMethod.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    private final IBinder mBinder = new LocalBinder();

    /**
     * Registered with the system through registerReceiver, because screen on and off are system
     * broadcasts. Either event closes every local alarm.
     */
    private BroadcastReceiver systemBroadcastReceive = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            DebugLogger.i("systemBroadcastReceive", "systemBroadcastReceive: " + action);

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                closeAllLocalAlarm();
            }

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                closeAllLocalAlarm();
            }
        }
    };

    /**
            * broadcast  message received receive
    */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        // Handles in-app broadcasts sent through LocalBroadcastManager. The actions it accepts are
        // the ones listed in makeIntentFilter.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLogger.i("mCommonBroadcastReceiver", "mCommonBroadcastReceiver: " + action);
            // The camera state applies to the currently selected slot. While mDeviceSelected is
            // -2, setCameraOpen's bounds check makes this a no-op.
            if (Constant.BROADCAST_CAMERA.equals(action)) {
                boolean isCameraFlag = intent.getBooleanExtra(Constant.BROADCAST_CAMERA_STATE, false);
                setCameraOpen(mDeviceSelected, isCameraFlag);
            }else if (action.equals(Constant.BROADCAST_ACTION_SHUTDOWN)) {
                // Shutdown stops the RSSI timer before tearing links down, so no further read
                // messages are posted for GATT objects that are being closed.
                if (readRssiTimer != null) {
                    readRssiTimer.purge();
                    readRssiTimer.cancel();
                    readRssiTimer = null;
                }
                // Auto-connect is cleared first so openGatt refuses to reopen the slot.
                // onDeviceDisconnected then reports the state itself, because the GATT is closed
                // before any disconnect callback could do so.
                for (int i = 0; i < bleMangerLength(); i++) {
                    if (bleDeviceManager[i].getBleDeviceExist() == true) {
                        setAutoConnect(i, false);
                        disconnect(i);
                        closeGatt(i);
                        onDeviceDisconnected(i);
                    }
                }
            } else if (action.equals(Constant.BROADCAST_BLUETOOTH_ON)) {
                // A new timer is built only when none is running, so repeated Bluetooth-on
                // broadcasts do not stack timers that each post reads every 3 s.
                if (readRssiTimer == null) {
                    readRssiTimer = new Timer();
                    readRssiTimer.schedule(new MyReadRssiTask(), 0, READRSSIDELAY);
                }
            }else if (action.equals(Constant.BROADCAST_BLUETOOTH_OFF)) {
                for (int i = 0; i < bleMangerLength(); i++) {
                    // The timer is stopped on the first pass; later passes find it null.
                    if (readRssiTimer != null) {
                        readRssiTimer.purge();
                        readRssiTimer.cancel();
                        readRssiTimer = null;
                    }

                    // Clearing first lets saveLostRecord start a fresh record, since it proceeds
                    // only when no lost time is stored. Only slots that were fully connected get a
                    // lost record.
                    if (getConnState(i) == Constant.STATE_CONNECTED) {
                        lostAddr[i].clear();
                        saveLostRecord(i);
                    }
                    if (bleDeviceManager[i].getBleDeviceExist() == true) {
                        setAutoConnect(i, false);
                    }
                    // Reconnect handlers for every slot are stopped while Bluetooth is off,
                    // whether or not the slot holds a device.
                    MyApplication.getInstance().stopSimpleReconnectHandler( i );
                }

            }else if (action.equals(MyApplication.ACT_DEVICE1_DISCONNECT)) {
                // The ACT_DEVICE1, 2 and 3 actions map to slots 0, 1 and 2 in turn, and each
                // disconnect repeats the shutdown teardown for one slot.
                setAutoConnect(0, false);
                disconnect(0);
                closeGatt(0);
                onDeviceDisconnected(0);
            }else if (action.equals(MyApplication.ACT_DEVICE1_RECONNECT)) {
                // A reconnect request opens the GATT only for an occupied slot that is not
                // connected. In every other case it stops that slot's reconnect handler.
                if (bleDeviceManager[0].getBleDeviceExist() == true) {

                    if (bleDeviceManager[0].isConnected() == false) {
                        openGatt(0);
                    } else {
                        MyApplication.getInstance().stopSimpleReconnectHandler( 0 );
                    }
                } else {
                    MyApplication.getInstance().stopSimpleReconnectHandler( 0 );
                }
            }else if (action.equals(MyApplication.ACT_DEVICE2_DISCONNECT)) {
                setAutoConnect(1, false);
                disconnect(1);
                closeGatt(1);
                onDeviceDisconnected(1);
            }else if (action.equals(MyApplication.ACT_DEVICE2_RECONNECT)) {
                if (bleDeviceManager[1].getBleDeviceExist() == true) {

                    if (bleDeviceManager[1].isConnected() == false) {
                        openGatt(1);
                    } else {
                        MyApplication.getInstance().stopSimpleReconnectHandler( 1 );
                    }
                } else {
                    MyApplication.getInstance().stopSimpleReconnectHandler( 1 );
                }
            }else if (action.equals(MyApplication.ACT_DEVICE3_DISCONNECT)) {
                setAutoConnect(2, false);
                disconnect(2);
                closeGatt(2);
                onDeviceDisconnected(2);
            }else if (action.equals(MyApplication.ACT_DEVICE3_RECONNECT)) {
                if (bleDeviceManager[2].getBleDeviceExist() == true) {

                    if (bleDeviceManager[2].isConnected() == false) {
                        openGatt(2);
                    } else {
                        MyApplication.getInstance().stopSimpleReconnectHandler( 2 );
                    }
                } else {
                    MyApplication.getInstance().stopSimpleReconnectHandler( 2 );
                }
            }

        }
    };


    /**
     * Null means RSSI polling is stopped. The timer is created in onCreate and on Bluetooth-on,
     * and cancelled on shutdown, Bluetooth-off and onDestroy.
     */
    private Timer readRssiTimer;

    /**
     * Parameter lists used to look up setForeground, startForeground and stopForeground by
     * reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class
    };
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class
    };
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class
    };

    /**
     * Returns the addresses of occupied slots in slot order. The list is empty when no slot holds
     * a device.
     */
    public ArrayList<String> getAddresslist() {
        ArrayList<String> temp_addresslist = new ArrayList<String>();
        for (int i = 0; i < bleMangerLength(); i++) {

            if (getBleDeviceExist(i) == true) {
                temp_addresslist.add(bleDeviceManager[i].getAddress());
            }
        }
        return temp_addresslist;
    }

    /**
     * Adds the slot BleDeviceManager objects themselves rather than copies, so callers see later
     * state changes through this list.
     */
    public ArrayList<BleConnStateData> getConnStateList() {

        ArrayList<BleConnStateData> tempList = new ArrayList<BleConnStateData>();

        for (int i = 0; i < bleMangerLength(); i++) {
            if (getBleDeviceExist(i) == true) {
                tempList.add(bleDeviceManager[i]);
            }
        }
        return tempList;
    }

    /**
     * Stores a new connected-device row. A fresh DB manager is opened and closed for each call, as
     * in every database access in this service.
     */
    public void saveDevice(BleConnStateData mBleConnstate) {
        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
        mDBManger.saveNewRtrivr(mBleConnstate);
        mDBManger.closeDB();
    }

    /**
     * Only an address already held in a slot is accepted. A settings row is created for it and
     * read back, so the slot holds exactly what the database stored.
     */
    public void saveDefaultRingtone(BleConnStateData devAddress) {
        int index = getBleDeviceIndex(devAddress.getAddress());
        if (index >= bleMangerLength() || index < 0) {
            return;
        }
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(mContext);
        mDBmanager.saveNewSettings(devAddress.getAddress());
        BleSettingsRecordData tempData = mDBmanager.readSettingsData(devAddress.getAddress());
        mDBmanager.closeDB();
        bleDeviceManager[index].setSettingsValue(tempData);
    }

    /**
     * Returns null for any index outside 0 to bleMangerLength() - 1, which includes the offset
     * values getBleDeviceIndex gives for unknown addresses.
     */
    public BleDeviceManager getDeviceManager(int index) {
        if (index >= bleMangerLength() || index < 0) {
            return null;
        }
        return bleDeviceManager[index];
    }

    /**
     * Returns the slot holding the address. For an unknown address it returns the first free slot
     * plus the slot count; for example, with 3 slots and only slot 0 taken it returns 4, and
     * callers subtract 3. It returns -1 for a null or empty address or when all slots are taken.
     */
    public int getBleDeviceIndex(String devAddress) {
        int index = -1;
        if(devAddress == null || devAddress.equals("")) return index;
        for (int i = 0; i < bleMangerLength(); i++) {

            if (bleDeviceManager[i].getBleDeviceExist() == true) {
                if (devAddress.equals(bleDeviceManager[i].getAddress())) {
                    return i;
                }
            }
        }

        // unknown address: first free slot, offset by the array length
        for (int i = 0; i < bleMangerLength(); i++) {

            if (bleDeviceManager[i].getBleDeviceExist() == false) {
                index = i + bleMangerLength();
                break;
            }
        }
        return index;
    }

    /**
     * Runnable that plays the connection notice on its own thread. It captures the slot settings
     * when it is constructed, so later settings changes do not affect a notice that is already
     * queued.
     */
    class LocalNotificationThread implements Runnable {

        private int index;
        private BleSettingsRecordData mRecordData;

        public LocalNotificationThread(int index) {
            this.index = index;
            mRecordData = bleDeviceManager[index].getSettingsValue();
        }

        @Override
            public void run() {
                // Any alarm still sounding for the slot is stopped first, then the notice plays
                // according to isRtrivrNotification, and the find-button state is rebroadcast.
                closeLocalAlarm(index);
                localAlarmManager[index].onNotiAlarm(mRecordData.isRtrivrNotification());
                onFindButtonBroadCast(index);
            }

    }

    /**
     * Restores stored devices into free slots at start-up. For each one it sets the remote device
     * and name, the first lost record found for the address and the saved settings.
     */
    private void addRecordedDevices() {
        DebugLogger.d(TAG,"addRecordedDevices");
        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
        List<BleConnStateData> listData = mDBManger.getRecordList();
        mDBManger.closeDB();

        for (BleConnStateData record : listData) {
            BluetoothDevice device;

            int index = getBleDeviceIndex(record.getAddress());
            // Also covers -1, which is less than the slot count: records are skipped both when the
            // address is already loaded and when no slot is free.
            if (index < bleMangerLength()) {
                continue;
            }
            index -= bleMangerLength();

            device = mBluetoothAdapter.getRemoteDevice(record.getAddress());
            bleDeviceManager[index].setBleDevice(device);
            bleDeviceManager[index].setName(record.getName());
            LostRecordDBManager mLostRecordDB = new LostRecordDBManager(this); 
            List<LostRecordData> newlostDbList = mLostRecordDB.findAll(record.getAddress());
            mLostRecordDB.closeDB();
            // Only the first entry returned by findAll is kept as the slot's lost record. With no
            // entries, the blank record from onCreate stays in place.
            if(newlostDbList!=null && newlostDbList.size()>0){
                lostAddr[index]=newlostDbList.get(0);
            }
            BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(mContext);
            BleSettingsRecordData tempData = mDBmanager.readSettingsData(device.getAddress());
            mDBmanager.closeDB();
            bleDeviceManager[index].setSettingsValue(tempData);
        }
    }

    public void setLocalAlarmDialogFlag(boolean flag) {
        mLocalAlarmDialog = flag;
    }

    public boolean getLocalAlarmDialogFlag() {
        return mLocalAlarmDialog;
    }

    /**
     * Package-private lookup. It returns null for unknown addresses and for the offset index
     * getBleDeviceIndex gives them.
     */
    LocalAlarmManager getAlarmManager(String devAddress) {
        int index = getBleDeviceIndex(devAddress);
        if (index >= bleMangerLength() || index < 0) {
            return null;
        }
        return localAlarmManager[index];
    }

    private IntentFilter systemIntentFilter(){
        final IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return intentFilter;
    }

    /**
     * Actions handled by mCommonBroadcastReceiver. They are registered through
     * LocalBroadcastManager, so only broadcasts from inside this app reach it.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.BROADCAST_CAMERA);
        intentFilter.addAction(Constant.BROADCAST_ACTION_SHUTDOWN);
        intentFilter.addAction(Constant.BROADCAST_BLUETOOTH_ON);
        intentFilter.addAction(Constant.BROADCAST_BLUETOOTH_OFF);
        intentFilter.addAction(MyApplication.ACT_DEVICE1_DISCONNECT);
        intentFilter.addAction(MyApplication.ACT_DEVICE1_RECONNECT);
        intentFilter.addAction(MyApplication.ACT_DEVICE2_DISCONNECT);
        intentFilter.addAction(MyApplication.ACT_DEVICE2_RECONNECT);
        intentFilter.addAction(MyApplication.ACT_DEVICE3_DISCONNECT);
        intentFilter.addAction(MyApplication.ACT_DEVICE3_RECONNECT);
        return intentFilter;
    }

    /**
     * Fetches the Bluetooth manager and adapter once. It returns false when either is unavailable,
     * which leaves mBluetoothAdapter null, and isBleEnabled and disconnect check for that.
     */
    public final boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the foreground methods by reflection and puts the service into the foreground with
     * a notification that opens DeviceListActivity. mNM is set here, as the last step of onCreate.
     */
    private void createStartForeground() {

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // If either public method is missing, both are nulled, so the compat wrappers treat
            // start and stop as one unit.
            mStartForeground = BleProfileService.class.getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = BleProfileService.class.getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
        }

        // getMethod sees only public methods. When neither startForeground nor setForeground can
        // be found, onCreate fails with IllegalStateException.
        try {
            mSetForeground = getClass().getMethod("setForeground",
                    mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            if (mStartForeground == null)
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
        }

        Notification.Builder builder = new Notification.Builder(this);
        // Put the service into the foreground
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DeviceListActivity.class), 0);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Tap to manage the " + getResources().getString(R.string.app_name));
        Notification notification=builder.build();
        startForegroundCompat(NOTIFICATION_ID, notification);
    }

    /**
     * Calls a reflected method on this service. A failed call is only logged, so the service keeps
     * running without the foreground state.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
           method.invoke(this, args);
        } catch (InvocationTargetException e) {
            DebugLogger.i(TAG, "Unable to invoke method: " + e);
        } catch (IllegalAccessException e) {
            DebugLogger.i(TAG, "Unable to invoke method: " + e);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mReflectFlg) {
            // The reflected startForeground is preferred. Otherwise setForeground is called and
            // the notification is posted through mNM under the same id.
            if (mStartForeground != null) {
                mStartForegroundArgs[0] = Integer.valueOf(id);
                mStartForegroundArgs[1] = notification;
                invokeMethod(mStartForeground, mStartForegroundArgs);
                return;
            } else {
                // Fall back on the old API.
                mSetForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
                mNM.notify(id, notification);
            }
        } else {
            // Without reflection the choice rests only on the SDK level. On ECLAIR and later, the
            // platform startForeground is called directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                BleProfileService.this.startForeground(id, notification);
            } else {
                mSetForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
                mNM.notify(id, notification);
            }
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mReflectFlg) {
            // Mirrors startForegroundCompat. The reflected stopForeground is called with true, so
            // the notification is removed along with the foreground state.
            if (mStopForeground != null) {
                mStopForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mStopForeground, mStopForegroundArgs);
                return;
            } else {
                // Fall back on the old API.  Note to cancel BEFORE changing the
                // foreground state, since we could be killed at that point.
                mNM.cancel(id);
                mSetForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
            }
        } else {
            // On ECLAIR and later, stopForeground(true) drops both the foreground state and the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                BleProfileService.this.stopForeground(true);
            } else {
                mNM.cancel(id);
                mSetForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
            }
        }
    }

    @Override
        public void onCreate() {
        super.onCreate();
        DebugLogger.i(TAG, "BleProfileService onCreate service");

        initialize();
        // No slot is selected until a caller uses setSelectIndex.
        mDeviceSelected = -2;
        mContext = this;

        LINK_DEVICE_MAX = LINK_DEVICES_MAX_NUMBER;
        bleDeviceManager = new BleDeviceManager[LINK_DEVICE_MAX];
        rssiManager = new RssiManager[LINK_DEVICE_MAX];
        bluetoothGatt = new BluetoothGatt[LINK_DEVICE_MAX];
        localAlarmManager = new LocalAlarmManager[LINK_DEVICE_MAX];
        locationMge = new LocationMge[LINK_DEVICE_MAX];
        lostAddr = new LostRecordData[LINK_DEVICE_MAX];
        // The location thread starts early, but its handler exists only once its run has prepared
        // the looper. Until then getLooperHandler returns null.
        locationThread = new LocationLooperThread();
        locationThread.start();

        for (int i = 0; i < LINK_DEVICE_MAX; i++) {
            bleDeviceManager[i] = new BleDeviceManager(mContext);
            rssiManager[i] = new RssiManager();

            bluetoothGatt[i] = null;
            rssiManager[i].clearRssiValue();
            // Final copy of the loop index, so each listener keeps its own slot.
            final int index = i;
            // When an alarm closes on its own, the listener rebroadcasts the find-button state so
            // the UI stops showing the alarm.
            localAlarmManager[index] = new LocalAlarmManager(mContext, index, new LocalAlarmManager.OnAlarmCloseListener() {
                @Override
                public void onListener(int index) {
                    onFindButtonBroadCast(index);
                }

            });
            lostAddr[index]=new LostRecordData();
        }
        // The call state is assumed idle until the phone listener reports otherwise. Alarms and
        // notices open only while it is idle.
        mTelePhoneState = TelephonyManager.CALL_STATE_IDLE;
        setLocalAlarmDialogFlag(false);
        // Runs after the arrays are filled, because it writes into bleDeviceManager and lostAddr
        // slots.
        addRecordedDevices();


        // A delay of 0 makes the first RSSI read message post at once. Later ones follow every
        // READRSSIDELAY ms.
        readRssiTimer = new Timer();
        readRssiTimer.schedule(new MyReadRssiTask(), 0, READRSSIDELAY);

        //listen for phone state
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr!= null)
            tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        registerReceiver(systemBroadcastReceive, systemIntentFilter());

        mSensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        sensor = new sensorListener();
        mSensorManager
        .registerListener(sensor, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        createStartForeground();
    }

    /**
     * Reverse-geocodes one result. It joins feature name, thoroughfare and sub-locality, each
     * followed by a space. When fewer than two of them exist, it appends every address line with
     * no separator. It returns true on NullPointerException or IOException.
     */
    private boolean decodeAddrHolder(Double Latitude,Double Longitude,AddrHolder addrHolder){
        StringBuilder mySB = new StringBuilder("");
        Geocoder gc;
        boolean isCrash= false;
        try{
            gc = new Geocoder(this, Locale.getDefault());
            List<Address> locationList = gc.getFromLocation(Latitude,
                    Longitude, 1);

            if (locationList != null && locationList.size() > 0) {
                Address address = locationList.get(0);
                int iadd = 0;
                if(address.getFeatureName()!=null){
                    iadd++;
                    mySB.append(address.getFeatureName()+" ");
                }
                if(address.getThoroughfare()!=null){
                    iadd++;
                    mySB.append(address.getThoroughfare()+" ");
                }
                if(address.getSubLocality()!=null){
                    iadd++;
                    mySB.append(address.getSubLocality()+" ");
                }
                // Example: only a thoroughfare present gives iadd 1, so the address lines are
                // appended after it. With feature name and thoroughfare both present, iadd is 2
                // and no address lines are added.
                if(iadd<2){
                    for(int i = 0;address.getAddressLine(i)!=null;i++){
                        mySB.append(address.getAddressLine(i));
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isCrash= true;
        } catch (IOException e) {
            e.printStackTrace();
            isCrash= true;
        }finally{
            if(mySB!=null){
                addrHolder.setAddr(mySB.toString());
                addrHolder.setSubAddr(mySB.toString());
            }
        }
        return isCrash;
    }

    @Override
        public void onDestroy() {
        DebugLogger.i(TAG,"onDestroy");
        super.onDestroy();
        stopForegroundCompat(NOTIFICATION_ID);
        if (readRssiTimer != null) {
            readRssiTimer.cancel();
            readRssiTimer = null;
        }
        for (int i = 0; i < bleMangerLength(); i++) {
            setAutoConnect(i, false);
            disconnect(i);
            closeGatt(i);
        }
        mBluetoothAdapter = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
        unregisterReceiver(systemBroadcastReceive);
        mSensorManager.unregisterListener(sensor);

        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr!= null)
            tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        closeAllLocalAlarm();
        // The handler is null if the location thread never reached its run. Quitting the looper
        // ends that thread.
        if (locationThread.getLooperHandler() != null)
            locationThread.getLooperHandler().getLooper().quit();

    }

    @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
        // DO NOT rebuild the services if it had been destroyed by the system
        if (intent == null) {
            // this should never happen
            throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
        }
        int buttonType = intent.getIntExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
        // DEFAULT_BUTTON, which is also what a missing extra reads as, skips every action.
        if (buttonType != Constant.DEFAULT_BUTTON) {
            // stop all alarms
            if (buttonType == Constant.CLOSEALARM_BUTTON) {
                closeAllLocalAlarm();
            }

            // connect all
            if (buttonType == Constant.AUTOCONNECT_BUTTON) {
                // Connect-all opens only occupied slots that are not connected. openGatt(int)
                // turns auto-connect back on for each.
                for (int i = 0; i < bleMangerLength(); i++) {
                    if (bleDeviceManager[i].getBleDeviceExist() == true) {
                        if (bleDeviceManager[i].isConnected() == false) {
                            openGatt(i);
                        }
                    }
                }
            }

            if (buttonType == Constant.RECONNECT1_BUTTON) {
                if (bleDeviceManager[0].getBleDeviceExist() == true) {
                    if (bleDeviceManager[0].isConnected() == false) {
                        openGatt(0);
                    }
                }
            }

            if (buttonType == Constant.RECONNECT2_BUTTON) {
                if (bleDeviceManager[1].getBleDeviceExist() == true) {
                    if (bleDeviceManager[1].isConnected() == false) {
                        openGatt(1);
                    }
                }
            }

            if (buttonType == Constant.RECONNECT3_BUTTON) {
                if (bleDeviceManager[2].getBleDeviceExist() == true) {
                    if (bleDeviceManager[2].isConnected() == false) {
                        openGatt(2);
                    }
                }
            }

            // Button types 3–5 disconnect slots 0–2 and types 6–8 connect them. Both disconnect
            // and closeGatt are needed so a later connect builds a new GATT. A closed GATT reports
            // no disconnect, so the state is set here.
            if (buttonType == Constant.DISCONNECT1_BUTTON) {
                disconnect(0);
                closeGatt(0);
                onDeviceDisconnected(0);
            }

            if (buttonType == Constant.DISCONNECT2_BUTTON) {
                disconnect(1);
                closeGatt(1);
                onDeviceDisconnected(1);
            }

            if (buttonType == Constant.DISCONNECT3_BUTTON) {
                disconnect(2);
                closeGatt(2);
                onDeviceDisconnected(2);
            }
            String devAddress = intent.getStringExtra(Constant.devAddress);
            // The address extra is optional. Without it, types handled only by
            // RevButtonStartService, such as closing the camera, do nothing.
            if (devAddress != null) {
                RevButtonStartService(devAddress, buttonType);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
        public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
        public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
        public void onRebind(Intent intent) {
        // when the activity rebinds to the service. Nothing to do here.
    }

    /**
     * Binder for callers in the same process. getService hands back the running service instance
     * so activities can call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public BleProfileService getService() {

            return BleProfileService.this;
        }
    }

    /**
     * Handles button types that need a known device. Both -1 and the offset index for unknown
     * addresses are rejected, and only CLOSECAMERA_BUTTON does anything.
     */
    private void RevButtonStartService(String devAddress, int buttonType) {
        int index = getBleDeviceIndex(devAddress);
        if (index == -1) {
            return;
        }
        if (index >= bleMangerLength()) {
            return;
        }

        switch (buttonType) {
            case Constant.CLOSECAMERA_BUTTON:
                setCameraOpen(index, false);
                break;
            default:
                break;
        }
    }

    /**
         * 向已连接列表中添加设备,开启Gatt去连它
         * 
         * @param mBleConnstate
         */
    public void createButton(BleConnStateData mBleConnstate) {

        int index = getBleDeviceIndex(mBleConnstate.getAddress());
        if (index == -1) {
            return;
        }
        if (index >= bleMangerLength()) {
            index -= bleMangerLength();

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBleConnstate
                    .getAddress());
            bleDeviceManager[index].setBleDevice(device);
            bleDeviceManager[index].setName(mBleConnstate.getName());

            saveDevice(mBleConnstate);
        }

        DebugLogger.d(TAG,"onStartCommand CREATE_BUTTON");

        // Connecting and idle slots are also reopened, since only STATE_CONNECTED is skipped.
        if (getConnState(index) != Constant.STATE_CONNECTED) {
            openGatt(index);
        }
    }

    /**
         * 
         * @param devAddress
         * 开启或关闭这一连接
         */
    public void powerButton(String devAddress) {
        // Toggles one link. A disconnected slot is opened. Any other state, including connecting,
        // is torn down with auto-connect off, so no disconnect alarm or reconnect follows.
        int index = getBleDeviceIndex(devAddress);
        if (index == -1) {
            return;
        }
        if (index >= bleMangerLength()) {
            return;
        }

        closeLocalAlarm(index);

        if (getConnState(index) == Constant.STATE_DISCONNECTED) {
            openGatt(index);
        } else {
            setAutoConnect(index, false);
            onDoDisconnected(index);
            onDeviceDisconnected(index);
        }
    }

    /**
         * 
         * @param devAddress
         * 开启或关闭目标防丢或远程报警
         */
    public void targetAlarmButton(String devAddress) {
        // A sounding phone alarm is silenced first. Otherwise the remote alarm flag is toggled
        // with CONVERT_SETFLAG, and the tag is told to ring or stop to match the new flag.
        int index = getBleDeviceIndex(devAddress);
        if (index == -1) {
            return;
        }
        if (index >= bleMangerLength()) {
            return;
        }
        if (getLocalAlarm(index) == true) {
            closeLocalAlarm(index);
        }
        else {
            if(setRemoteAlarm(index, LocalAlarmManager.CONVERT_SETFLAG) == true){
                openRtrivrAlarm(index);

            }
            else {
                closeRtrivrAlarm(index);
            }
        }
        onFindButtonBroadCast(index);
    }

    /**
     * Returns -1 before onCreate builds the arrays, so every loop bounded by it runs zero times
     * and every range check on it rejects any index.
     */
    public int bleMangerLength() {
        if (bleDeviceManager == null) {
            return -1;
        } else {
            return bleDeviceManager.length;
        }
    }

    /**
         * 修改解绑名称
         * 
         * @param devAddress
         * @param name
         */
    public void setName(BleConnStateData devAddress, String name) {
        // Renames the slot holding this address and writes the whole slot record back to the
        // database. Unknown or unslotted addresses are ignored.
        int index = getBleDeviceIndex(devAddress.getAddress());
        if (index >= bleMangerLength() || index == -1) {
            return;
        }
        bleDeviceManager[index].setName(name);

        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
        mDBManger.updateDevRecord(bleDeviceManager[index]);
        mDBManger.closeDB();
    }

    /**
         * 修改解绑名称
         * 
         * @param index
         * @param name
         */
    public void setName(int index, String name) {
        // Same as the address version but keyed by slot. Only -1 and indexes at or past the slot
        // count are rejected.
        if (index >= bleMangerLength() || index == -1) {
            return;
        }

        bleDeviceManager[index].setName(name);

        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
        mDBManger.updateDevRecord(bleDeviceManager[index]);
        mDBManger.closeDB();
    }

    /**
         * 修改子项设置
         * 
         * @param index
         * @param value
         */
    public void setSettingsValue(int index, BleSettingsRecordData value) {
        // Updates the in-memory settings first, then persists them. The zone level used by the
        // RSSI check changes only on the next connect or an upDateZoonLevel call.
        if (index >= bleMangerLength() || index == -1) {
            return;
        }

        bleDeviceManager[index].setSettingsValue(value);
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(mContext);

        mDBmanager.writeSettingsData(value);
        mDBmanager.closeDB();
    }

    public void setCurrActivity(boolean flag) {
        mCurrActivity = flag;
    }

    /**
         * 选择子项
         * 
         * @param index
         */
    public void setSelectIndex(int index) {
        // Any valid slot can be chosen. Nothing in this method resets the selection to -2.
        if (index >= bleMangerLength() || index == -1) {
            return;
        }
        mDeviceSelected = index;
    }

    public void setLostAddr(int index, LostRecordData value) {
        if (index >= bleMangerLength() || index < 0) {
            return;
        }
        lostAddr[index] = value;
    }

    public LostRecordData getLostAddr(int index) {
        if (index >= bleMangerLength() || index == -1) {
            return null;
        }
        return lostAddr[index];
    }

    /**
     * Returns 1 when either the tag's remote alarm or the phone's local alarm is active, and 0
     * otherwise or for invalid slots. onFindButtonBroadCast stores this as the slot's alarm flag.
     */
    public int getFindLogoState(int index) {

        if (index >= bleMangerLength() || index == -1) {
            return 0;
        }

        if (getRemoteAlarm(index) == true || getLocalAlarm(index) == true) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getConnectedTime(int index) {
        if (index >= bleMangerLength() || index == -1) {
            return 0;
        }
        return bleDeviceManager[index].getTimeStamp();
    }

    /**
     * Stores connect time in whole seconds since the epoch, not milliseconds.
     */
    private void setConnectedTime(int index) {
        if (index >= bleMangerLength() || index == -1) {
            return;
        }
        bleDeviceManager[index].setTimeStamp(System.currentTimeMillis() / 1000);
    }

    private void setBattaryValue(int index, int value) {

        bleDeviceManager[index].setBatteryPercent(value);
    }

    public int getBattaryPercent(int index) {

        if (index >= bleMangerLength() || index == -1) {
            return 0;
        }
        return bleDeviceManager[index].getBatteryPercent();
    }

    /**
     * Returns the mapped 0–99 style value from getNewRSSIValue, not raw dBm. Invalid slots get
     * RSSI_DEFAULT_VALUE.
     */
    public int getRSSIValue(int index) {

        if(index >= bleMangerLength() || index == -1){ 
            return RSSI_DEFAULT_VALUE;
        }else{
            return rssiManager[index].newRSSIBack;
        }
    }

    public void setRtrivrSettingsEnable(int index, boolean enable) {

        if (index >= bleMangerLength() || index == -1) {
            return;
        }
        bleDeviceManager[index].setSettingsEnable(enable);
    }

    public boolean getRtrivrSettingsEnable(int index) {

        if (index >= bleMangerLength() || index == -1) {
            return false;
        }

        return bleDeviceManager[index].getSettingsEnable();
    }

    public int getRtrivrSettingsValue(int index) {

        if (index >= bleMangerLength() || index == -1) {
            return 0;
        }

        return bleDeviceManager[index].getRtrivrSettings();
    }

    private void setCameraOpen(int index, boolean flag) {
        if (index >= 0 && index < bleDeviceManager.length) {
            bleDeviceManager[index].setCameraOpen(flag);
        }
    }

    /**
     * Connected and disconnected changes are broadcast for every slot, unlike connecting, which is
     * reported only for the selected slot.
     */
    private void onDeviceConnected(int index) {
        setConnState(index, Constant.STATE_CONNECTED);
        final Intent broadcast = new Intent(Constant.BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * The state is stored for every slot, but the broadcast goes out only when this slot is the
     * one selected.
     */
    private void onDeviceConnecting(int index) {
        setConnState(index, Constant.STATE_CONNECTING);
        if (mDeviceSelected == -2 || index != mDeviceSelected) {
            return;
        }
        final Intent broadcast = new Intent(Constant.BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    private void onDeviceDisconnected(int index) {

        setConnState(index, Constant.STATE_DISCONNECTED);
        final Intent broadcast = new Intent(Constant.BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Runs once the product-ID write is acknowledged. It clears the pending lost record, re-arms
     * auto-connect, stamps the time, plays the connection notice, loads the zone level from
     * settings and enables battery notifications.
     */
    private void onDoConnected(int index) {

        lostAddr[index].clear();
        setAutoConnect(index, true);
        setConnectedTime(index);
        openLocalNotice(index);
        upDateZoonLevel(index);
        battaryNotificationEnable(index);
        // 0 marks a live link; resetReadBattery sets -1 on disconnect. openRtrivrAlarm resets the
        // value only when it is not -1.
        bleDeviceManager[index].setReadBattery(0);
    }

    /**
     * Local teardown of one slot. It closes and drops the GATT, clears RSSI history and the
     * battery marker, and cancels the pending settings messages for the slot.
     */
    private void onDoDisconnected(int index) {
        DebugLogger.i(TAG,"onDoDisconnected");
        setRtrivrSettingsEnable(index, false);
        disconnect(index);
        closeGatt(index);
        rssiManager[index].clearRssiValue();
        resetReadBattery(index);
        // Example: slot 2 removes messages 4 and 5, the two settings writes scheduled after its
        // connect.
        mHandler.removeMessages(index * 2);
        mHandler.removeMessages(index * 2 + 1);
    }

    /**
     * Refreshes the slot alarm flag before broadcasting, so receivers read a current value through
     * the slot object.
     */
    private void onFindButtonBroadCast(int index) {
        DebugLogger.d(TAG,"onFindButtonBroadCast");

        bleDeviceManager[index].setAlarmFlag(getFindLogoState(index));
        final Intent broadcast = new Intent(Constant.BROADCAST_FINDBUTTON_STATE);
        broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Sent with sendBroadcast rather than through LocalBroadcastManager, so receivers registered
     * with the system get it.
     */
    private void onCameraButtonBroadCast() {
        DebugLogger.d(TAG,"onCameraButtonBroadCast");
        Intent intent = new Intent();
        intent.setAction(Constant.BROADCAST_RTRIVR_CAMERA_CAPTURE);
        sendBroadcast(intent);
    }

    /**
     * Thin wrappers over the slot's BleDeviceManager. Apart from getAutoConnect, none checks
     * bounds, so callers must pass a valid slot.
     */
    private void setAutoConnect(int index, boolean value) {
        bleDeviceManager[index].setAutoConnect(value);
    }

    public boolean getAutoConnect(int index) {
        if (index >= 0 && index < bleDeviceManager.length) {
            return bleDeviceManager[index].getAutoConnect();
        }
        return false;
    }

    private boolean isAutoConnect(int index) {
        return bleDeviceManager[index].isAutoConnect();
    }

    private int getReconnCount(int index) {
        return bleDeviceManager[index].getReconnCount();
    }

    private void reconnCountInc(int index) {
        bleDeviceManager[index].reconnCountInc();
    }

    private boolean getBleDeviceExist(int index) {
        return bleDeviceManager[index].getBleDeviceExist();
    }
    /*
             * REMOTE ALARM
             */
    private boolean getRemoteAlarm(int index) {
        return localAlarmManager[index].getRemoteAlarm();
    }

    private boolean setRemoteAlarm(int index, int setFlag) {
        return localAlarmManager[index].setRemoteAlarm(setFlag);
    }

    /*
             * LOCAL ALARM
             */
    private boolean getLocalAlarm(int index) {
        return localAlarmManager[index].getLocalAlarm();
    }

    /**
     * The notice thread starts only while no call is ringing or active; during a call, connect
     * notices are dropped.
     */
    private void openLocalNotice(int index) {
        if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {
            Thread mThread = new Thread(new LocalNotificationThread(index));
            mThread.start();
        }
    }

    /**
     * Opens the phone alarm for a find request or a disconnect. It also posts a notification under
     * the slot id and rebroadcasts the find state. Nothing happens while a call is ringing or
     * active.
     */
    private void openLocalAlarm(int index, int openType) {
        if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {
            BleSettingsRecordData mRecordData = bleDeviceManager[index].getSettingsValue();

            if(openType == LocalAlarmManager.FIND_ALARM){
                localAlarmManager[index].openAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.isMobileNotification(),
                        mRecordData.isMobileVibrator());
            } else {
                localAlarmManager[index].onDisconnectAlarm(mRecordData.getMobileAlarmSrc(), mRecordData.isRtrivrNotification());
            }
            createNotifi(index, openType,bleDeviceManager[index]);
            onFindButtonBroadCast(index);
        }
    }

    /**
     * Silences the slot alarm, rebroadcasts the find state and cancels the slot notification. It
     * is safe to call on a slot with no alarm.
     */
    private void closeLocalAlarm(int index) {
        DebugLogger.i(TAG,"closeLocalAlarm");
        localAlarmManager[index].closeLocalAlarm();
        onFindButtonBroadCast(index);

        // mNM is set only in createStartForeground, the last step of onCreate.
        if (mNM != null) {
            mNM.cancel(index);
        }
    }

    /**
     * Iterates the alarm manager array, so it must not run before onCreate has built it.
     */
    public void closeAllLocalAlarm() {
        for (int i = 0; i < localAlarmManager.length; i++) {
            closeLocalAlarm(i);
        }
    }

    /**
     * Decodes one byte from the battery characteristic, which also carries tag events. The checks
     * run in order: 255 is ignored, 128 is a button press, 64 clears the remote alarm, then the
     * battery ranges, then any other value with bit 7 or bit 6 set.
     */
    public void onDecodeRXValue(int index, UUID uuid, int value) {
        if (uuid.equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
            if (value == 255) {

                DebugLogger.i("onDecodeRXValue","no read battary");
            } else if(value == 128){
                DebugLogger.i("onDecodeRXValue","new profile localAlarm open/close");
                if(getLocalAlarm(index)==true){
                    closeLocalAlarm(index);
                } else if(!bleDeviceManager[index].isCameraOpen()){
                    if(getLocalAlarm(index)==true){
                        closeLocalAlarm(index);
                    }else {
                        openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
                    }

                }else {
                    onCameraButtonBroadCast();
                }

            }else if(value == 64){
                setRemoteAlarm(index, LocalAlarmManager.CLEAR_SETFLAG);
                onFindButtonBroadCast(index);
            } else if (value < 0x25 && (value & 0xC0) == 0) {

                setBattaryValue(index, value + 0x25);
                onBatteryValueReceived(index);
            } else if (value >= 0xC0 && value <= 0xE4) {

                setBattaryValue(index, value & 0x3F);
                onBatteryValueReceived(index);
            } else if ((value & 0x80) == 0x80) {
                if(getLocalAlarm(index)==true){
                    closeLocalAlarm(index);
                } else if(!bleDeviceManager[index].isCameraOpen()){
                    if(getLocalAlarm(index)==true){
                        closeLocalAlarm(index);
                    }else {
                        openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
                    }

                }else {
                    onCameraButtonBroadCast();
                }

            }else if ((value & 0x40) == 0x40) {
                setRemoteAlarm(index, LocalAlarmManager.CLEAR_SETFLAG);
                onFindButtonBroadCast(index);
            } else {
                setBattaryValue(index, (value & 0x3F) + 0x25);
                onBatteryValueReceived(index);
            }

        } else if (uuid.equals(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
            // settings notifications carry nothing to act on
        }
    }

    /**
     * A read while connected feeds the zone check. A read in the idle state reconnects when the
     * signal is at least Constant.RSSI_VALID.
     */
    private void DecodeRSSI(int index, int rssi) {
        int state = getConnState(index);

        if (state == Constant.STATE_CONNECTED) {
            DecodeConnectedDevRSSI(index, rssi);
        } else if (state == Constant.STATE_IDLE) {
            if (rssi >= Constant.RSSI_VALID) {
                openGatt(index);
            }
        }
    }

    /**
     * While lastRssi holds RSSI_DEFAULT_VALUE, the first reading seeds it. After that, every third
     * reading replaces it with the average of itself and the buffer's maximum. For example,
     * lastRssi -70 and buffer {-80, -66, -74} give (-70 - 66 + 1) / 2 = -67 with Java truncation.
     */
    private void DecodeConnectedDevRSSI(int index, int rssi) {
        if (rssiManager[index].lastRssi == RSSI_DEFAULT_VALUE) {
            rssiManager[index].lastRssi = rssi;
        } else { 

            rssiManager[index].rssiBuffer[rssiManager[index].rssiindex++] = rssi;
            if(rssiManager[index].rssiindex >= RSSI_AVERAGE_MAX){       
                rssiManager[index].rssiindex = 0;
                rssiManager[index].lastRssi = (rssiManager[index].lastRssi + getMaxRssiValue(rssiManager[index].rssiBuffer, RSSI_AVERAGE_MAX) + 1) / 2;  
            }
        }
        // The mapped value is what callers see. For example, -67 falls in the over -70 band: 70 +
        // 3 * 2 = 76.
        rssiManager[index].newRSSIBack = getNewRSSIValue(rssiManager[index].lastRssi);
        int rssiFlag = onRSSIZoonCompare(getRSSIZoon(rssiManager[index].newRSSIBack), rssiManager[index].setZoonLevel);
        onRSSIValueReceived(index, rssiManager[index].newRSSIBack);

        // Three consecutive out-of-range readings, about 9 s at one read per 3 s, raise both the
        // phone and tag alarms. The zone flag then blocks repeats until the tag comes back in
        // range. No out-of-range alarm is raised while the camera is open.
        if (rssiFlag == Constant.ZOON_OUT) { 
            if (localAlarmManager[index].getZoonAlarmFlag() == false && !bleDeviceManager[index].isCameraOpen()){
                rssiManager[index].newRSSICnt++;
                if(rssiManager[index].newRSSICnt >= 3){
                    rssiManager[index].newRSSICnt = 0;  
                    openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
                    openRtrivrAlarm(index);
                    localAlarmManager[index].setZoonAlarmFlag(true);
                }
            }
        } else if(rssiFlag == Constant.ZOON_IN){
            rssiManager[index].newRSSICnt = 0;
            if (localAlarmManager[index].getZoonAlarmFlag() == true) {
                closeLocalAlarm(index);
                closeRtrivrAlarm(index);
                localAlarmManager[index].setZoonAlarmFlag(false);
            }
        } else {
            rssiManager[index].newRSSICnt = 0;
        }
    }

    /**
     * Broadcasts only for the selected slot. The level itself is read from the slot object by the
     * receiver.
     */
    private void onBatteryValueReceived(int index) {
        if (mDeviceSelected != -2 && index == mDeviceSelected) {
            final Intent broadcast = new Intent(Constant.BROADCAST_BATTERY_LEVEL);
            broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Maps dBm onto a rough 0–99 scale with bands of 5 dBm, mostly 2 points per dBm. For example,
     * -55 gives 90 + 5 = 95, -72 gives 60 + 3 * 2 = 66, -105 gives 5, and -50 or stronger gives
     * 99.
     */
    private int getNewRSSIValue(int rssiValue) {

        int de_value = 0;
        if(rssiValue >= -50){
            de_value = 99;
        }else if (rssiValue > -60) {
            de_value = 90 + rssiValue + 60;
        } else if (rssiValue > -65) {
            de_value = 80 + (rssiValue + 65) * 2;
        } else if (rssiValue > -70) {
            de_value = 70 + (rssiValue + 70) * 2;
        } else if (rssiValue > -75) {
            de_value = 60 + (rssiValue + 75) * 2;
        } else if (rssiValue > -80) {
            de_value = 50 + (rssiValue + 80) * 2;
        } else if (rssiValue > -85) {
            de_value = 40 + (rssiValue + 85) * 2;
        } else if (rssiValue > -90) {
            de_value = 30 + (rssiValue + 90) * 2;
        } else if (rssiValue > -95) {
            de_value = 20 + (rssiValue + 95) * 2;
        } else if (rssiValue > -100) {
            de_value = 0 + (rssiValue + 100) * 2;
        } else {
            de_value = rssiValue + 110;
        }
        return de_value;
    }

    /**
     * Buckets the mapped value using the Constant.RSSI_NEAR and RSSI_MIDDLE thresholds. Anything
     * below RSSI_MIDDLE counts as far.
     */
    private int getRSSIZoon(int newRSSI) {
        int zoon = Constant.ZOON_NEAR;
        if (newRSSI >= Constant.RSSI_NEAR) {
            zoon = Constant.ZOON_NEAR;
        } else if (newRSSI >= Constant.RSSI_MIDDLE) {
            zoon = Constant.ZOON_MIDDLE;
        } else {
            zoon = Constant.ZOON_FAR;
        }
        return zoon;
    }

    /**
     * Compares the current zone with the configured one numerically. A current zone at or below
     * the setting is in range, anything above it is out. If either value is ZOON_DISABLE or
     * higher, the result is ZOON_IDLE and no alarm logic runs.
     */
    private int onRSSIZoonCompare(int nRSSIZoon, int setRSSIZoon) {
        int result = Constant.ZOON_IDLE;
        if (nRSSIZoon < Constant.ZOON_DISABLE) {
            if (setRSSIZoon < Constant.ZOON_DISABLE) {
                if (nRSSIZoon <= setRSSIZoon) {
                    result = Constant.ZOON_IN; //within range
                } else {
                    result = Constant.ZOON_OUT; //alert
                }
            } else {
                //do nothing
            }
        } else {
            result = Constant.ZOON_IDLE; //do nothing;
        }
        return result;
    }

    /**
     * Loads the configured antilost level from the slot settings into the RSSI zone check.
     * onDoConnected calls this on each connect.
     */
    public void upDateZoonLevel(int index){

        BleSettingsRecordData mRecordData = bleDeviceManager[index].getSettingsValue();
        upDateZoonLevel(index,mRecordData.getAntilostLevel());
    }

    public void upDateZoonLevel(int index,int value){
        rssiManager[index].setZoonLevel = value;
    }

    /**
     * Address form for callers that hold a device rather than a slot. Unknown addresses are
     * ignored.
     */
    public void upDateZoonLevel(String devAddress, int value){

        int index = getBleDeviceIndex(devAddress);
        if (index >= bleMangerLength() || index == -1) {
            return;
        }
        rssiManager[index].setZoonLevel = value;
    }

    /**
     * Broadcasts only for the selected slot and only while mCurrActivity is set. The smoothing
     * above runs either way.
     */
    private void onRSSIValueReceived(int index, int rssi) { 

        if(mDeviceSelected == -2 || mCurrActivity == false){
            return;
        }
        if(index == mDeviceSelected){
            final Intent broadcast = new Intent(Constant.BROADCAST_RSSI_VALUE);

            broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
            broadcast.putExtra(Constant.EXTRA_RSSI_VALUE, rssi);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }       
    }

    public int getBleDeviceIndex(BluetoothDevice device) {
        return getBleDeviceIndex(device.getAddress());
    }

    /**
     * Returns 0 for invalid slots rather than a Constant state.
     */
    public int getConnState(int index) {
        if (index >= bleMangerLength() || index == -1) {
            return 0;
        }
        return bleDeviceManager[index].getConnState();
    }

    private void setConnState(int index, int value) {
        bleDeviceManager[index].setConnState(value);
    }

    /**
     * Re-arms auto-connect before delegating, because the private overload refuses to connect a
     * slot whose auto-connect is off.
     */
    public boolean openGatt(int index) {
        if (index >= bleMangerLength() || index < 0) {
            return false;
        }
        setAutoConnect(index, true);
        return openGatt(index, bleDeviceManager[index].getAddress());
    }

    /**
     * Connects only with Bluetooth on, an address and auto-connect set, and restarts the app's
     * reconnect handler for the slot each time. It reuses the existing GATT when it was opened for
     * the same address. Otherwise it creates a new one and records the address in addressBack.
     */
    private boolean openGatt(int index, String address) {
        if (isBleEnabled() && address != null && getAutoConnect(index)) {

            MyApplication.getInstance().stopSimpleReconnectHandler( index );
            MyApplication.getInstance().startSimpleReconnectHandler( index );

            // addressBack is cleared by closeGatt, so after any teardown this check fails and a
            // fresh GATT is built.
            if (bleDeviceManager[index].getAddressBack() != null
                    && address.equals(bleDeviceManager[index].getAddressBack())
                    && bluetoothGatt[index] != null) {
                DebugLogger.d(TAG,"从存在的mBluetoothGatt获取连接.");
                if (bluetoothGatt[index].connect()) {
                    onDeviceConnecting(index);
                    reconnCountInc(index);
                    return true;
                } else {
                    return false;
                }
            } else {
                final BluetoothDevice btdevice = mBluetoothAdapter.getRemoteDevice(address);
                if (btdevice == null) {
                    DebugLogger.w(TAG,"找不到设备，无法连接.");
                    return false;
                }

                DebugLogger.d(TAG,"尝试新的连接.");
                // autoConnect false makes this a direct connection attempt. Retries come from the
                // app's reconnect handler instead of the platform.
                bluetoothGatt[index] = btdevice.connectGatt(mContext, false, mGattCallback);
                bleDeviceManager[index].setAddressBack(address);
                onDeviceConnecting(index);
                reconnCountInc(index);

                return true;
            }
        }
        return false;
    }

    /**
     * Disconnects and closes the GATT and cancels its pending settings writes. It leaves the array
     * entry in place, so callers follow it with closeGatt.
     */
    private void disconnect(int index) {
        if (mBluetoothAdapter == null || bluetoothGatt[index] == null) {
            DebugLogger.w(TAG,"BluetoothAdapter not initialized");
            return;
        }
        if (bluetoothGatt[index] != null) {
            bluetoothGatt[index].disconnect();
        }

        if (bluetoothGatt[index] != null) {
            bluetoothGatt[index].close();
        }

        mHandler.removeMessages(index * 2);
        mHandler.removeMessages(index * 2 + 1);
    }

    /**
     * Drops the GATT reference and addressBack, so the next openGatt builds a new connection
     * instead of reusing this one.
     */
    private void closeGatt(int index) {
        bleDeviceManager[index].setAddressBack(null);
        if (bluetoothGatt[index] != null) {

            bluetoothGatt[index] = null;
        }
    }

    /**
     * Runs on a disconnect callback. The state is read before teardown overwrites it, so a record
     * and an alarm follow only if the tag was fully connected. With auto-connect still on, the
     * disconnect alarm is raised unless an alarm already sounds, and reconnection restarts.
     */
    private void onError(int index, String message, int errorCode) {
        int status = getConnState(index);
        onDoDisconnected(index);
        onDeviceDisconnected(index);
        if(status == Constant.STATE_CONNECTED) {
            saveLostRecord(index);
        }

        if (getAutoConnect(index)) {
            if(status == Constant.STATE_CONNECTED && getLocalAlarm(index)==false) {
                openLocalAlarm(index, LocalAlarmManager.DISCONNECT_ALARM);
            }
            MyApplication.getInstance().stopSimpleReconnectHandler( index );
            MyApplication.getInstance().startSimpleReconnectHandler( index );
        }
    }

    /**
     * The address is not consulted; the result only reflects whether Bluetooth is on.
     */
    public boolean getReconnect(String devAddress) {

        return isBleEnabled();
    }

    /**
     * Database rows are deleted before the slot lookup, so they are removed even for an address
     * not loaded in a slot. A loaded slot is then silenced, torn down and freed, and its lost
     * record is cleared.
     */
    public void deleteDevice(String devAddress) {

        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
        mDBManger.deleteDevRecord(devAddress);
        mDBManger.closeDB();
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(mContext);
        mDBmanager.deleteDevRecord(devAddress);
        mDBmanager.closeDB();
        int index = getBleDeviceIndex(devAddress);
        if (index >= bleMangerLength() || index < 0) {
            return;
        }

        DebugLogger.d(TAG,"deleteDevice");
        setAutoConnect(index, false);
        closeLocalAlarm(index);
        onDoDisconnected(index);

        bleDeviceManager[index].removeBleDevice();
        lostAddr[index].clear();
        MyApplication.getInstance().stopSimpleReconnectHandler( index );
    }

    /**
     * Returns whether discovery was started. The services arrive later in onServicesDiscovered.
     */
    private boolean startDiscoverServices(int index) {

        if (index >= bleMangerLength() || index == -1) {
            return false;
        }

        if (bluetoothGatt[index] != null)
            return bluetoothGatt[index].discoverServices();
        else
            return false;
    }

    /**
     * Writes one unsigned byte at offset 0 without waiting for a response. It returns false when
     * there is no GATT or characteristic, or when writing throws.
     */
    boolean writeCharaValue(int index, BluetoothGattCharacteristic characteristic, int value) {

        boolean flag = false;
        if (bluetoothGatt[index] != null && characteristic != null) {
            DebugLogger.i(TAG,"writeCharaValue " + characteristic.getUuid().toString() + " " + characteristic.toString());

            try {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                flag = bluetoothGatt[index].writeCharacteristic(characteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return flag;
    }

    /**
     * Rings the tag with FIND_RTRIVR, OR-ed with DISCONNOTIFICATION_ON when tag notification is
     * on, giving 0x01 or 0x81.
     */
    private boolean openRtrivrAlarm(int index) {

        int alertLevel = FIND_RTRIVR;

        DebugLogger.i(TAG,"openRtrivrAlarm");

        BleSettingsRecordData mRecordData = bleDeviceManager[index].getSettingsValue();

        if (mRecordData.isRtrivrNotification()) {
            alertLevel = alertLevel | DISCONNOTIFICATION_ON;
        }
        // The battery marker is reset to 0 only on a live link, leaving the -1 set at disconnect
        // untouched.
        if (bleDeviceManager[index].getReadBattery() != -1) {
            bleDeviceManager[index].setReadBattery(0);
        }

        return writeCharaValue(index, bleDeviceManager[index].getImmediateChara(), alertLevel);
    }

    /**
     * Stops the tag alarm with 0x00, or with 0x80 when tag notification is on, so the notification
     * bit stays set either way.
     */
    private boolean closeRtrivrAlarm(int index) {

        int alertLevel = OFF_RTRIVR;

        DebugLogger.i(TAG,"closeRtrivrAlarm");

        BleSettingsRecordData mRecordData = bleDeviceManager[index].getSettingsValue();

        if (mRecordData.isRtrivrNotification()) {
            alertLevel = alertLevel | DISCONNOTIFICATION_ON;
        }

        return writeCharaValue(index, bleDeviceManager[index].getImmediateChara(), alertLevel);
    }

    /**
     * Writes DISCON_RECONNECT (0x21) when enabled and DISCON_NORECONNECT (0x20) otherwise. It
     * needs both a GATT and the immediate alert characteristic.
     */
    public boolean setRtrivrConNotification(int index, boolean enableFlag) {

        if (index >= bleMangerLength() || index == -1) {
            return false;
        }

        DebugLogger.i(TAG,"setRtrivrConNotification");

        if (bluetoothGatt[index] != null && bleDeviceManager[index].getImmediateChara() != null) {
            int connectFlag = DISCON_NORECONNECT;

            if (enableFlag) {
                connectFlag = DISCON_RECONNECT;
            }

            return writeCharaValue(index, bleDeviceManager[index].getImmediateChara(), connectFlag);
        } else {
            return false;
        }
    }

    /**
     * Reschedules the two settings writes for a slot, the reconnect byte after 2000 ms and the
     * disconnect byte after 2500 ms. Earlier pending ones are removed first, so repeated calls do
     * not queue duplicates.
     */
    public void setReTxValue(int index) {

        mHandler.removeMessages(index * 2);
        mHandler.removeMessages(index * 2 + 1);
        mHandler.sendEmptyMessageDelayed(index * 2 + 0, RESETTING_DELAY);
        mHandler.sendEmptyMessageDelayed(index * 2 + 1, 2500);

    }

    /**
     * Writes ALERT_ENABLE (0x80) or DISCONNOTIFICATION_OFF (0x00) to the same immediate alert
     * characteristic used by the reconnect setting.
     */
    public boolean setRtrivrDisconNotification(int index, boolean enableFlag) {

        if (index >= bleMangerLength() || index == -1) {
            return false;
        }

        DebugLogger.i(TAG,"setRtrivrDisconNotification");

        if (bluetoothGatt[index] != null && bleDeviceManager[index].getImmediateChara() != null) {
            int alertLevel = DISCONNOTIFICATION_OFF;

            if (enableFlag) {
                alertLevel = ALERT_ENABLE;
            }
            return writeCharaValue(index, bleDeviceManager[index].getImmediateChara(), alertLevel);
        } else {
            return false;
        }
    }

    /**
     * Turns on notifications for the settings characteristic, locally and by writing the enable
     * value to its configuration descriptor. It returns whether the write was queued, and a false
     * result lets the next battery notification try again.
     */
    private boolean readRtrivrSettingsState(int index) {

        boolean flag = false;

        if (bluetoothGatt[index] != null && bleDeviceManager[index].getSettingChara() != null) {
            try {

                bluetoothGatt[index].setCharacteristicNotification(bleDeviceManager[index]
                        .getSettingChara(), true);
                final BluetoothGattDescriptor descriptor = bleDeviceManager[index]
                    .getSettingChara().getDescriptor(
                            Constant.RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG);

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                flag = bluetoothGatt[index].writeDescriptor(descriptor);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return flag;
    }

    /**
     * Writes ANTILOST_ID to whichever product characteristic discovery found. Its acknowledgement
     * in onCharacteristicWrite completes the connection.
     */
    private boolean writeProductTypeID(int index) {

        return writeCharaValue(index, bleDeviceManager[index].getProductChara(), ANTILOST_ID);
    }

    /**
     * Same pattern as readRtrivrSettingsState for the battery characteristic. Once enabled,
     * battery values and tag events arrive through onCharacteristicChanged.
     */
    private boolean battaryNotificationEnable(int index) {

        boolean flag = false;

        if (bluetoothGatt[index] != null && bleDeviceManager[index].getBattaryChara() != null) {
            try {
               
                bluetoothGatt[index].setCharacteristicNotification(bleDeviceManager[index]
                        .getBattaryChara(), true);
                BluetoothGattDescriptor descriptor = bleDeviceManager[index].getBattaryChara()
                    .getDescriptor(Constant.BATTERY_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                flag = bluetoothGatt[index].writeDescriptor(descriptor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return flag;
    }

    private void resetReadBattery(int index) {

        bleDeviceManager[index].setReadBattery(-1);
    }

    /**
     * Returns the largest of the first length entries. It starts from RSSI_DEFAULT_VALUE (-200),
     * so any real reading replaces it.
     */
    private int getMaxRssiValue(int[] array, int length) {
        int maxValue = RSSI_DEFAULT_VALUE;
        for (int i = 0; i < length; i++) {
            if (maxValue <= array[i]) {
                maxValue = array[i];
            }
        }
        return maxValue;
    }

    /**
     * Bound to the looper of the thread that constructs the service. Timer ticks and delayed
     * settings writes are therefore handled there, not on the Timer thread.
     */
    private Handler mHandler = new Handler() {

        @Override
            public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reads RSSI only for the selected, connected slot while mCurrActivity is set.
                // Other slots get no RSSI updates, so their zone checks stay idle.
                case MSG_READ_RSSI:  
                    for (int i = 0; i < bleMangerLength(); i++) {
                        if (mBluetoothAdapter == null) {
                            return;
                        }
                        if (bleDeviceManager[i].getBleDeviceExist() == true) {
                            int state = getConnState(i);
                            // read once: a disconnect callback may clear the slot meanwhile
                            BluetoothGatt gatt = bluetoothGatt[i];
                            if (gatt != null && state == Constant.STATE_CONNECTED
                                    && i == mDeviceSelected && mCurrActivity) {
                                gatt.readRemoteRssi(); 
                            }
                        }
                    }
                    break;

                // even messages (index * 2): reconnect notification setting
                case LINK_DEVICE_NUM1 * 2:
                case 2:
                case 4:
                    {
                        // Dividing by 2 recovers the slot from the message code; for example,
                        // codes 2 and 3 both give slot 1.
                        int index = msg.what / 2;
                        BleSettingsRecordData mRecordData= bleDeviceManager[index].getSettingsValue();
                        DebugLogger.i("setRtrivrConNotification","flag: " + mRecordData.isRtrivrNotification());
                        setRtrivrConNotification(index ,mRecordData.isRtrivrNotification()); 
                        break;
                    }

                // odd messages (index * 2 + 1): disconnect notification setting
                case LINK_DEVICE_NUM1 * 2 + 1:
                case 3: 
                case 5:
                    {
                        int index = msg.what / 2;
                        BleSettingsRecordData mRecordData= bleDeviceManager[index].getSettingsValue();
                        DebugLogger.i("setRtrivrConNotification","flag: " + mRecordData.isRtrivrNotification());
                        setRtrivrDisconNotification(index, mRecordData.isRtrivrNotification());

                        break;
                    }

                default:
                    break;
            }
        }
    };

    /**
     * Receives the platform GATT events for every slot and maps each back to a slot through the
     * device address. Connection runs in this order: state connected, service discovery,
     * product-ID write, then write acknowledged.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            int index = getBleDeviceIndex(gatt.getDevice());
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                DebugLogger.i(TAG,"Start DISCOVERY SERVICE");
                // Discovery is started and the slot is reported as connecting. It counts as
                // connected only after the product-ID write succeeds.
                startDiscoverServices(index);

                onDeviceConnecting(index);

                MyApplication.getInstance().stopSimpleReconnectHandler( index );
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                DebugLogger.i(TAG,"DISCONNECTED");
                // Every disconnect, expected or not, goes through onError. Whether it raises an
                // alarm depends on auto-connect and the state before it.
                onError(index, Constant.ERROR_CONNECTION_STATE_CHANGE, status);

            }
        }

        @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            int index = getBleDeviceIndex(gatt.getDevice());
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Stores the characteristic for each known service. Either the product type
                // service or the orbit service can supply the product characteristic, and the
                // later one in the list wins.
                for (BluetoothGattService service : gatt.getServices()) {

                    final UUID uuid = service.getUuid();

                    DebugLogger.i(TAG,"device name: " + gatt.getDevice().getName());
                    DebugLogger.i(TAG,"index: " + index + " service: " + service.getUuid().toString());
                    if (uuid.equals(Constant.PRODUCT_TYPE_SERVICE_UUID)) {
                        bleDeviceManager[index].setProductChara(service
                                .getCharacteristic(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID));
                    } else if (uuid.equals(Constant.ORBIT_SERVICE_UUID)) {
                        bleDeviceManager[index].setProductChara(service
                                .getCharacteristic(Constant.ORBIT_CHARACTERISTIC_UUID));
                    } else if (uuid.equals(Constant.BATTERY_SERVICE_UUID)) {

                        bleDeviceManager[index].setBattaryChara(service
                                .getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID));
                    } else if (uuid.equals(Constant.IMMEDIATE_ALERT_SERVICE_UUID)) {

                        bleDeviceManager[index].setImmediateChara(service
                                .getCharacteristic(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID));
                    } else if (uuid.equals(Constant.RTRIVR_SETTINGS_SERVICE_UUID)) {

                        bleDeviceManager[index].setSettingChara(service
                                .getCharacteristic(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID));
                    }

                    try {
                        // Pauses 200 ms after each service on the callback thread, so discovery
                        // handling takes longer as the service count grows.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // All four characteristics are needed. If any is missing, the connection is left
                // without the product-ID write, so it never reaches the connected state.
                if (bleDeviceManager[index].getProductChara() == null
                        || bleDeviceManager[index].getBattaryChara() == null
                        || bleDeviceManager[index].getImmediateChara() == null
                        || bleDeviceManager[index].getSettingChara() == null) {
                    DebugLogger.i(TAG,"DISCOVERY SERVICE ERROR");

                    if (bleDeviceManager[index].getProductChara() == null) {
                        DebugLogger.i(TAG,"getProductChara null");
                    }

                    if (bleDeviceManager[index].getBattaryChara() == null) {
                        DebugLogger.i(TAG,"getBattaryChara null");
                    }

                    if (bleDeviceManager[index].getImmediateChara() == null) {
                        DebugLogger.i(TAG,"getImmediateChara null");
                    }

                    if (bleDeviceManager[index].getSettingChara() == null) {
                        DebugLogger.i(TAG,"getSettingChara null");
                    }

                    // Only when auto-connect is off does a failed discovery settle the state, as
                    // idle or disconnected according to isAutoConnect. Otherwise the slot stays in
                    // connecting.
                    if (getAutoConnect(index) == false) {

                        if (isAutoConnect(index)) {
                            setConnState(index, Constant.STATE_IDLE);
                        }
                        else {

                            setConnState(index, Constant.STATE_DISCONNECTED);
                        }
                    }
                    return;
                } else {

                    DebugLogger.i(TAG,"DISCOVERY SERVICE OK");
                    // This is the last step here. The write's acknowledgement, not this call,
                    // moves the slot to connected.
                    writeProductTypeID(index);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
        }

        @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful write to the product characteristic completes the connection.
            // Writes to the alert characteristic pass through without effect.
            int index = getBleDeviceIndex(gatt.getDevice());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(
                            bleDeviceManager[index].getProductChara().getUuid())) { //writeProductTypeID()是；设备连接的第一步
                    DebugLogger.i(TAG,"Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID");
                    onDeviceConnected(index);
                    onDoConnected(index);
                    // The two settings writes are spaced 2000 ms and 2500 ms after connect, using
                    // slot-based message codes so onDoDisconnected can cancel them.
                    mHandler.sendEmptyMessageDelayed(index * 2 + 0, RESETTING_DELAY);
                    mHandler.sendEmptyMessageDelayed(index * 2 + 1, 2500);

                }
            }

        }

        @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic) {

            // Each value is read as one unsigned byte at offset 0 before decoding.
            int index = getBleDeviceIndex(gatt.getDevice());
            if (characteristic.getUuid().equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                onDecodeRXValue(index, Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID, characteristic
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

                // Settings notifications are enabled lazily. Each battery notification retries
                // until readRtrivrSettingsState reports a queued descriptor write.
                if (getRtrivrSettingsEnable(index) == false) {
                    setRtrivrSettingsEnable(index, readRtrivrSettingsState(index));
                }

            }

            if (characteristic.getUuid().equals(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {

                onDecodeRXValue(index, Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID,
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
        }

        @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {

        }

        @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                    int status) {

        }

        @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
            super.onReadRemoteRssi(gatt, rssi, status);    
            DebugLogger.i("onReadRemoteRssi","----------->onReadRemoteRssi<-------------" + gatt.getDevice().toString() + "    " + rssi);
            int index = getBleDeviceIndex(gatt.getDevice());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DecodeRSSI(index,rssi);
            }
        }

    };

    /**
     * Requests a current fix through slot 0's location manager on the location thread. The request
     * is skipped during a call, and the result lands in currLocation via requestSuccess.
     */
    public void requestLocation(){
        if(locationMge[0]==null)
            locationMge[0] = new LocationMge(mContext, 0,locationThread.getLooperHandler());
        if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE){
            Message mMessage = Message.obtain();
            mMessage.what=REQUEST_CURRLOCATION;
            mMessage.obj=0;
            locationThread.getLooperHandler().sendMessage(mMessage);
        }
    }

    public Location getCurrLocation(){
        return currLocation; 
    }

    /**
     * Starts a lost record only when none is in progress (no lost time stored) and location can be
     * obtained. Otherwise it does nothing. The coordinates are filled in later by requestSuccess.
     */
    private void saveLostRecord(int index){

        // The slot's location manager is created lazily and handed the location thread's handler.
        if(locationMge[index]==null)
            locationMge[index] = new LocationMge(mContext,index, locationThread.getLooperHandler());
        if ("".equals(lostAddr[index].getLostTime()) && checkLocationOpen()) {

            BleConnStateData mData = bleDeviceManager[index];
            // The lost time is formatted on the calling thread. Coordinates are requested by
            // message, so this method returns before any location exists.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ssaaa MM-dd-yyyy");
            Date curDate = new Date(System.currentTimeMillis());
            String lostTime = formatter.format(curDate);
            lostAddr[index].clear();
            lostAddr[index].setDevAddress(mData.getAddress());
            lostAddr[index].setName(mData.getName());
            lostAddr[index].setLostTime(lostTime);
            Message mMessage = Message.obtain();
            mMessage.what = REQUEST_LOSTLOCATION;
            mMessage.obj=index;
            locationThread.getLooperHandler().sendMessage(mMessage);
        }
    }

    /**
     * The map selected in Constant decides the check: BAIDU_MAP needs an available network, and
     * any other needs an enabled GPS or network location provider.
     */
    private boolean checkLocationOpen(){
        if(Constant.SelectMap == Constant.BAIDU_MAP){
            return isOpenNetwork();
        }else {
            return isCanLocation();
        }

    }

    /**
     * Returns false when there is no active network, otherwise that network's availability.
     */
    private boolean isOpenNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable();
        }

        return false;
    }

    private boolean isBleEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Also caches the provider states and the result in fields; only the returned value is used
     * here.
     */
    boolean isCanLocation(){
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Getting GPS status
        isGPSEnabled = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Getting network status
        isNetworkEnabled = mLocationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);// 获取网络状态

        if (!isGPSEnabled && !isNetworkEnabled) {
            // No network provider is enabled
            this.canGetLocation = false;
        } else {
            this.canGetLocation = true;
        }
        return canGetLocation;
    }

    /**
     * Posts a slot notification under the slot index, so a newer alarm for the same slot replaces
     * the older one and closeLocalAlarm can cancel it. The find type says the tag is finding the
     * phone; any other type reports the lost time.
     */
    private void createNotifi(int id,int Type, BleConnStateData mBleConnstate){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ssaaa MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String lostTime = formatter.format(curDate);
        if(Type ==LocalAlarmManager.FIND_ALARM){
            Notification.Builder builder1=new Notification.Builder(mContext);
            builder1.setSmallIcon(R.drawable.ic_launcher);
            builder1.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            builder1.setContentTitle(getResources().getString(R.string.app_name));
            builder1.setContentText(mBleConnstate.getName() + " is finding phone now!");
            builder1.setAutoCancel(true);
            Intent intent=new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra(Constant.devAddress, mBleConnstate); 
            // one request code per slot, so each slot's notification keeps its own tag
            PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder1.setContentIntent(pi);
            mNM.notify(id, builder1.build());
        }else{
            Notification.Builder builder1=new Notification.Builder(mContext);
            builder1.setSmallIcon(R.drawable.ic_launcher);
            builder1.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            builder1.setContentTitle(getResources().getString(R.string.app_name));
            builder1.setContentText(mBleConnstate.getName() + " lost at " + lostTime);
            builder1.setAutoCancel(true);
            Intent intent=new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra(Constant.devAddress, mBleConnstate);
            PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder1.setContentIntent(pi);
            mNM.notify(id, builder1.build());
        }

    }

    /**
     * Background thread with its own looper. It runs location requests and their results,
     * including geocoding and database writes, away from the handler thread.
     */
    private class LocationLooperThread extends Thread {
        public Handler mLoopHandler;

        public Handler getLooperHandler(){
            return mLoopHandler;
        }

        @Override
        public void run() {
            Looper.prepare();
            mLoopHandler = new Handler() {
                @Override
                    public void handleMessage(Message msg) {

                    DebugLogger.i(TAG,"mLoopHandler current Thread ID: " + Thread.currentThread().getId());
                    DebugLogger.i(TAG,"mLoopHandler current Thread Name: " + Thread.currentThread().getName());
                    switch (msg.what) {
                        case REQUEST_LOSTLOCATION:{
                            // The slot arrives boxed in obj, so it is unboxed here. saveLostRecord
                            // and requestFail put it there.
                            int index = (Integer)msg.obj;
                            locationMge[index].recordLocation(true);
                            break;
                        }
                        case REQUEST_SUCCESS:
                            // Results carry the slot in arg1 and, on success, the Location in obj.
                            int index = msg.arg1;
                            requestSuccess(index, (Location)msg.obj);
                            break;
                        case REQUEST_FAIL:
                            index = msg.arg1;
                            requestFail(index);
                            break;
                        case REQUEST_CURRLOCATION:
                            locationMge[0].recordLocation(true);
                            break;
                        default:
                            break;
                    }

                }
            };
            Looper.loop();
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when none does or the
     * service is unavailable.
     */
    private boolean isNetworkAvailable() {
        Context context = mContext.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null && info.length > 0) {

                for (int i = 0; i < info.length; i++) {

                    DebugLogger.i(TAG,i + "===状态===" + info[i].getState());

                    DebugLogger.i(TAG,i + "===类型===" + info[i].getTypeName());
                    // 判断当前网络状态是否为连接状态
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Records the fix. For a slot with a pending lost record, the first fix (coordinates still 0,
     * 0) stores coordinates and a geocoded address, saves the record and broadcasts it for the
     * selected slot.
     */
    private void requestSuccess(int index,Location mlocation){

        currLocation = mlocation;
        if (!lostAddr[index].getDevAddress().equals("")) {
            AddrHolder addrHolder = new AddrHolder();
            double Latitude = mlocation.getLatitude();
            double Longitude = mlocation.getLongitude();
            boolean isCrash = decodeAddrHolder(Latitude, Longitude,addrHolder );
            DebugLogger.i(TAG,"LocationMge requestSuccess");
            DebugLogger.i(TAG,"LocationMge requestSuccess mDeviceSelected: " + mDeviceSelected);
            // Example: a record with latitude and longitude both 0 takes this fix. A record that
            // already has coordinates keeps them even if this fix differs.
            if ((lostAddr[index].getLatitude() == 0) && (lostAddr[index].getLongitude() == 0)) {

                lostAddr[index].setLatitude(Latitude);
                lostAddr[index].setLongitude(Longitude);
                if(!isCrash) {
                    lostAddr[index].setSubAdminArea(addrHolder.getSubAddr());
                    lostAddr[index].setLostAddress(addrHolder.getAddr());
                }

                LostRecordDBManager mLostRecordDB = new LostRecordDBManager(mContext); 
                mLostRecordDB.addLostRecord(lostAddr[index]);
                mLostRecordDB.closeDB();
                if (mDeviceSelected >= 0 && mDeviceSelected == index) {

                    final Intent broadcast = new Intent(Constant.BROADCAST_LOST_ADDR);
                    broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
                    broadcast.putExtra(Constant.EXTRA_LOST_ADDR, lostAddr[index]);

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                }
            } else if (lostAddr[index].getSubAdminArea().equals("") || lostAddr[index].getLostAddress().equals("")){

                Latitude = lostAddr[index].getLatitude();
                Longitude = lostAddr[index].getLongitude();
                addrHolder.setSubAddr("");
                addrHolder.setAddr("");
                isCrash=decodeAddrHolder(Latitude, Longitude,addrHolder );
                if(!isCrash){
                    lostAddr[index].setSubAdminArea(addrHolder.getSubAddr());
                    lostAddr[index].setLostAddress(addrHolder.getAddr());
                }

                LostRecordDBManager mLostRecordDB = new LostRecordDBManager(mContext);
                mLostRecordDB.addLostRecord(lostAddr[index]);
                mLostRecordDB.closeDB();
                if (mDeviceSelected >= 0 && mDeviceSelected == index) {

                    final Intent broadcast = new Intent(Constant.BROADCAST_LOST_ADDR);
                    broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
                    broadcast.putExtra(Constant.EXTRA_LOST_ADDR, lostAddr[index]);

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * A slot whose record still has no coordinates is requeued, so the location request is retried
     * until a fix arrives.
     */
    private void requestFail(int index){
        if (!lostAddr[index].getDevAddress().equals("")) {

            if ((lostAddr[index].getLatitude() == 0) && (lostAddr[index].getLongitude() == 0)) {
                Message mMessage = Message.obtain();
                mMessage.what = REQUEST_LOSTLOCATION;
                mMessage.obj=index;
                locationThread.getLooperHandler().sendMessage(mMessage);
            }
        }
    }

    /**
     * Runs on the Timer thread and only posts MSG_READ_RSSI, so the read itself happens on
     * mHandler's thread.
     */
    private class MyReadRssiTask extends TimerTask {

        @Override
            public void run() {
            mHandler.sendEmptyMessage(MSG_READ_RSSI);
        }

    }

    /**
     * Last call state seen by the listener. Alarms, notices and location requests proceed only
     * while it is CALL_STATE_IDLE.
     */
    private int mTelePhoneState;
    /**
     * A ringing call silences every alarm before the state is stored. During an off-hook call, new
     * alarms are blocked, but alarms already sounding keep playing.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        @Override
            public void onCallStateChanged(int state, String incomingNumber){
            DebugLogger.d(TAG, "onCallStateChanged: State - "+state);
            if (state == TelephonyManager.CALL_STATE_RINGING)
            {
                closeAllLocalAlarm();

                mTelePhoneState = TelephonyManager.CALL_STATE_RINGING;
            }
            else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                mTelePhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if (state == TelephonyManager.CALL_STATE_IDLE)
            {
                mTelePhoneState = TelephonyManager.CALL_STATE_IDLE;

            }
        }
    };

    /////////////////////////////////////////////////////Sensor//////////////////////////////////////////////////////

    private sensorListener sensor;
    private SensorManager mSensorManager;

    /**
     * Detects a shake from the change between consecutive accelerometer readings. When at least
     * two axes change by more than 15 at once, every sounding alarm is silenced and every slot
     * notification is cancelled.
     */
    private class sensorListener implements SensorEventListener{
        private static final int SHAKE_THRESHOLD = 15;
        private float xValues = 0.0f;
        private float yValues = 0.0f;
        private float zValues = 0.0f;
        public sensorListener(){}
        @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            DebugLogger.i("onSensorChanged","onSensorChanged onAccuracyChanged");

        }
        @Override
            public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();  
            float[] values = event.values;  
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // change on each axis since the previous reading
                float xC= xValues - values[0];
                float yC= yValues- values[1];
                float zC= zValues - values[2];
                xValues = values[0];
                yValues = values[1];
                zValues = values[2];  
                // Example: a previous reading of (0, 9.8, 0) followed by (16, -7, 0) gives changes
                // of -16 and 16.8 on x and y, both above 15, so alarms close. A still phone
                // changes little between readings and does not trigger.
                if((Math.abs(xC) > SHAKE_THRESHOLD && Math.abs(yC) > SHAKE_THRESHOLD)||
                        (Math.abs(xC) > SHAKE_THRESHOLD && Math.abs(zC) > SHAKE_THRESHOLD)||
                        (Math.abs(yC) > SHAKE_THRESHOLD && Math.abs(zC) > SHAKE_THRESHOLD)){
                    DebugLogger.i("onSensorChanged","onSensorChanged close alarm");
                    for (int i = 0; i < bleMangerLength(); i++) {
                        if(getLocalAlarm(i)){
                            closeLocalAlarm(i);
                        }
                        // Cancels ids 0 to 2 whether or not an alarm was open, clearing find and
                        // lost notifications as well.
                        mNM.cancel(i);
                    }                             
                }                 
            }
        }

    }

}
