/*
 * Shows the key-finder devices that a bound BleProfileService holds in a list, keeps each row's
 * state current from local broadcasts, and lets the user open, rename or delete a device or go to
 * scanning. On every resume it asks for Bluetooth and location if either is off, starts and binds
 * the service, and registers the broadcast receiver; onPause undoes the receiver and the binding.
 * When the service connects, the adapter is rebuilt from the service's state list, so the list is
 * refilled after each return to this screen. Most user actions need mService to be non-null; while
 * it is null they only retry binding, so the user has to act again once binding succeeds. The
 * isEdit flag links the edit button to the next item click, which then opens a rename dialog
 * instead of the device screen.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.adapter.DeviceListAdapter;
import com.dorsavik.android.premiumkeyfinder.application.MyApplication;
import com.dorsavik.android.premiumkeyfinder.database.BleConnectedRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity {
    private final static String TAG = "DeviceListActivity";
    /**
     * This activity itself, used as the context for dialogs, database managers, intents and the
     * location service.
     */
    private Context mContext;
    private MyApplication appImpl;

    private DeviceListAdapter mDeviceListAdapter;
    private ListView mListView;
    /**
     * Set by the edit button and cleared by the next item click, by a second press of the button,
     * or on every resume, so edit mode never outlives leaving the screen.
     */
    private boolean isEdit;

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches it to tell that
     * prompt's result apart from others.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /** Set when the user declines the enable-Bluetooth prompt, for the resume that follows it. */
    private boolean isBTDeclined;
    /**
     * Non-null only between onServiceConnected and an unbind or disconnect; code that uses it
     * checks for null first, except allRecordsDeviceState, which is only called right after it is
     * assigned.
     */
    private BleProfileService mService;
    /** Set from bindService, so a binding whose service has not connected yet is dropped too. */
    private boolean isBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置主视图
        setContentView(R.layout.activity_devicelist);

        mContext = this;
        appImpl = (MyApplication) getApplication();

        // 确保BLE设备支持
        ensureBLESupported();
        mListView = (ListView) findViewById(R.id.features_listview);
        // The adapter starts empty and is filled only when the service connects and
        // allRecordsDeviceState runs.
        mDeviceListAdapter = new DeviceListAdapter(mContext, new ArrayList<BleConnStateData>());
        mDeviceListAdapter.clear();
        mListView.setAdapter(mDeviceListAdapter);

        ListViewClickItem mListViewClickItem = new ListViewClickItem();
        ListViewLongClick mListViewLongClick = new ListViewLongClick();
        mListView.setOnItemClickListener(mListViewClickItem);
        mListView.setOnItemLongClickListener(mListViewLongClick);
    }

    /**
     * Unbinds only when a binding exists, so calling it twice or before any bind does nothing.
     * mService is cleared here because onServiceDisconnected is not called for a deliberate
     * unbind.
     */
    private void cancelService() {
        if (isBound) {
            DebugLogger.i(TAG, "cancelService");
            this.unbindService(mServiceConnection);
            isBound = false;
            mService = null;
        }
    }

    /**
     * Does nothing while Bluetooth is off, leaving mService null so later clicks call this again.
     * Any older binding is dropped first so repeated calls never stack bindings on the same
     * connection.
     */
    private void setupService() {
        if (appImpl.isBLEEnabled()) {
            DebugLogger.d(TAG, "setupService");
            cancelService();
            Intent ServiceIntent = new Intent();
            ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
            ServiceIntent.setClass(mContext, BleProfileService.class);
            // Starting the service as well as binding keeps it running after onPause unbinds, so
            // device connections outlive this screen.
            this.startService(ServiceIntent);
            isBound = this.bindService(ServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Rebuilds the adapter from the service's current state list and asks the service to create a
     * button for each device. Clearing first matters because this runs on every reconnect after a
     * resume, and without it rows would repeat.
     */
    private void allRecordsDeviceState() {
        List<BleConnStateData> list = mService.getConnStateList();
        mDeviceListAdapter.clear();
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData connStateData = list.get(i);
            mDeviceListAdapter.updateList(connStateData);
            mService.createButton(connStateData);
        }
    }

    /**
     * Deletes the device from the connected, settings and lost-record databases, then removes
     * adapter row position, so position must still point at the same device as bleConnStateData.
     * Each manager is closed right after its one delete.
     */
    private void removeRecordedDevices(int position, BleConnStateData bleConnStateData) {
        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
        mDBManger.deleteDevRecord(bleConnStateData);
        mDBManger.closeDB();

        BleSettingsRecordDBManager dbManager = new BleSettingsRecordDBManager(mContext);
        dbManager.deleteDevRecord(bleConnStateData);
        dbManager.closeDB();

        LostRecordDBManager lostDBManager = new LostRecordDBManager(mContext);
        lostDBManager.deleteLostRecord(bleConnStateData);
        lostDBManager.closeDB();

        mDeviceListAdapter.removeDevice(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLogger.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is dropped before unbinding; while paused, state broadcasts are not
        // applied, and the list is rebuilt from the service on the next connect.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mCommonBroadcastReceiver);
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isEdit = false;
        // Both prompts run on every resume while Bluetooth or location is still off, except the
        // Bluetooth prompt right after the user declined it.
        if (!appImpl.isBLEEnabled() && !isBTDeclined) {
            showBTEnableDialog();
        }
        // The decline flag is used for one resume only, so the prompt shows again on the resume
        // after that.
        isBTDeclined = false;
        if (!isCanLocation()) {
            showSettingsGPSAlert();
        }

        // The Bluetooth prompt returns asynchronously, so when it was just shown Bluetooth is
        // still off here and no binding happens; once the user enables it, onActivityResult and
        // another onResume follow, and that resume binds.
        setupService();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Broadcast callbacks may arrive off the UI thread, so the row update is posted to it, where
     * the adapter must be changed.
     */
    private void onDeviceState(final BleConnStateData device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceListAdapter.updateSignalList(device);
            }
        });
    }

    /**
     * With no bound service this only starts binding and does not open the device screen; the user
     * has to tap the row again after the service connects.
     */
    public void enterMainActivity(BleConnStateData device) {
        if (mService == null) {
            setupService();
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, MainActivity.class);
            intent.putExtra(Constant.devAddress, device);
            DeviceListActivity.this.startActivity(intent);
        }
    }

    /**
     * Same retry rule as enterMainActivity: while unbound, a click of any of these views only
     * tries to bind and does nothing else.
     */
    public void onClickFunction(View view) {
        if (mService == null)
            setupService();
        else {
            Intent intent = new Intent();
            switch (view.getId()) {
                // 添加防丢器扫描设备 搜索设备
                case R.id.features_blescan:
                    // 已连接设备数达到上限时不再进入扫描
                    if (mDeviceListAdapter.getList().size() >= BleProfileService.LINK_DEVICE_MAX) {
                        Toast.makeText(mContext, R.string.had_max_device,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    intent.setClass(mContext, ReadyScanActivity.class);
                    startActivity(intent);
                    break;

                // 修改防丢器的名字
                case R.id.features_editedevice:

                    // Each press flips edit mode, and the toast tells the user which mode is now
                    // active.
                    if (isEdit) {
                        Toast.makeText(mContext, R.string.exit_editmode,
                                Toast.LENGTH_LONG).show();
                        isEdit = false;
                    } else {
                        Toast.makeText(mContext, R.string.enter_editmode,
                                Toast.LENGTH_LONG).show();
                        isEdit = true;
                    }
                    break;

                // 显示APP信息
                case R.id.features_appabout:
                    intent.setClass(mContext, AboutActivity.class);
                    startActivity(intent);
                    break;

            }
        }
    }




    private void ensureBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showBTEnableDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Becomes true only for a non-OK result of the enable-Bluetooth request; any other result,
        // including a different request code, clears it. onActivityResult runs before the onResume
        // that follows, which is where the flag is read.
        isBTDeclined = requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK;
    }

    /**
     * Both actions carry the device's index in the service under EXTRA_DEVICE_OBJECT, which the
     * receiver reads the same way for each.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(Constant.BROADCAST_FINDBUTTON_STATE);
        return intentFilter;
    }

    /**
     * Clicking list item listener;
     */
    class ListViewClickItem implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (isEdit) {
                // Edit mode is used up by one click, so renaming another device needs the edit
                // button again.
                isEdit = false;
                LayoutInflater factory = LayoutInflater.from(mContext);
                final View textEntryView = factory.inflate(R.layout.editedev, null);
                AlertDialog dlg = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.edit_devicename)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        EditText nameEdit = (EditText) textEntryView
                                                .findViewById(R.id.devname_edit);
                                        String inputName = nameEdit.getText()
                                                .toString();
                                        // An empty entry leaves the name unchanged; a name made
                                        // only of spaces is still accepted.
                                        if (!inputName.equalsIgnoreCase("")) {
                                            // The device is looked up by the position captured
                                            // when the row was clicked, not when OK is pressed.
                                            BleConnStateData mBleConnStateData = (BleConnStateData) mDeviceListAdapter.getItem(position);
                                            if (mService != null) {
                                                // The service's copy is renamed only while it is
                                                // bound, but the adapter row and the
                                                // connected-record database are always updated.
                                                mService.setName(mBleConnStateData, inputName);
                                            }
                                            mBleConnStateData.setName(inputName);
                                            mDeviceListAdapter.updateList(mBleConnStateData);
                                            BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
                                                    mContext);
                                            mDBManger.updateDevRecord(mBleConnStateData);
                                            mDBManger.closeDB();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).create();
                dlg.show();
            } else {
                // The clicked row is recorded in the adapter before the device screen is opened
                // for that row's device.
                mDeviceListAdapter.setClickPosition(position);
                enterMainActivity((BleConnStateData) mDeviceListAdapter.getItem(position));
            }
        }
    }

    /**
     * Long click list item listener;
     */
    class ListViewLongClick implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            mDeviceListAdapter.notifyDataSetChanged();
            final BleConnStateData bleConnStateData = (BleConnStateData) mDeviceListAdapter.getItem(position);
            new AlertDialog.Builder(DeviceListActivity.this).setTitle(R.string.del_device_title)
                    .setIcon(R.drawable.ic_drawer).setMessage(R.string.del_device_dialog)
                    .setPositiveButton(R.string.del_device_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The database records and the adapter row are removed whether
                                    // or not the service is bound; the service is told to drop the
                                    // device only when bound, and in that case the connected
                                    // record is deleted a second time.
                                    removeRecordedDevices(position, bleConnStateData);
                                    dialog.dismiss();
                                    if (mService != null) {
                                        mService.deleteDevice(bleConnStateData.getAddress());
                                        BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
                                        mDBManger.deleteDevRecord(bleConnStateData);
                                        mDBManger.closeDB();
                                    }
                                }
                            })

                    .setNegativeButton(R.string.del_device_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();

            // Returning true consumes the long press so the normal item click does not also fire
            // and open the device.
            return true;
        }
    }

    /**
     * On confirm this kills the whole app process at once, so no lifecycle callbacks such as
     * onPause run afterwards.
     */
    protected void exitServicedialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.exit_info);
        builder.setTitle(R.string.exit_title);
        builder.setPositiveButton(R.string.del_device_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Process.killProcess(Process.myPid());
            }
        });

        builder.setNegativeButton(R.string.del_device_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void showSettingsGPSAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.gps_settings);
        alertDialog
                .setMessage(R.string.gps_settings_info);
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mContext.startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Returns true if either the GPS or the network location provider is enabled; both providers
     * are queried in every call.
     */
    boolean isCanLocation() {
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (isGPSEnabled | isNetworkEnabled);
    }

    /**
     * Ignores every broadcast while the service is unbound, and any broadcast whose index extra is
     * missing (read as -1). Both actions are handled the same way: the device at that index is
     * fetched from the service and its row's signal state refreshed.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int blePosition = -1;
            BleConnStateData device;
            if (mService != null) {
                if (Constant.BROADCAST_CONNECTION_STATE.equals(action)) {
                    blePosition = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
                    if (blePosition != -1) {
                        if (mService != null) {
                            device = mService.getDeviceManager(blePosition);
                            onDeviceState(device);
                        }
                    }
                } else if (Constant.BROADCAST_FINDBUTTON_STATE.equals(action)) {
                    blePosition = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
                    if (blePosition != -1) {
                        if (mService != null) {
                            device = mService.getDeviceManager(blePosition);
                            onDeviceState(device);
                        }
                    }
                }
            }
        }
    };


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            DebugLogger.d(TAG, "onServiceConnected");
            // The binder is a LocalBinder from BleProfileService, which gives direct access to the
            // service object in this process.
            mService = ((BleProfileService.LocalBinder) rawBinder).getService();
            mService.setSelectIndex(-2);
            // Filling the list here, rather than in onResume, waits for the service, since the
            // rows come only from its state list.
            allRecordsDeviceState();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            DebugLogger.d(TAG, "onServiceDisconnected");
            // Only mService is cleared; isBound stays true, so cancelService still unbinds this
            // connection on the next pause or setup.
            mService = null;
        }
    };
}
