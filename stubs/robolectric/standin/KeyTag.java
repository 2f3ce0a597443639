/*
 * Stand-in: one key tag, a device, played over Robolectric's Bluetooth shadows. It advertises
 * service 0xF000 to the app's active scans, answers the app's GATT calls on the main thread as the
 * Bluetooth stack would (connection, discovery of its five services, write and descriptor
 * acknowledgements), keeps what the app writes to it, and lets a run press its button, report a
 * battery byte or an RSSI, and drop the link. Not app code.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorsavik.android.premiumkeyfinder.utility.Constant;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class KeyTag extends BluetoothGattCallback {
    private static final int GATT_CONN_TIMEOUT = 8;

    public final String address;
    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic battery;
    private final Set<UUID> notifying = new HashSet<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inReach = true;
    private boolean linked;

    /** What the app wrote: the product type, the alert level and the two disconnect settings. */
    public int productType = -1;
    public boolean ringing;
    public boolean ringsOnDisconnect;
    public Boolean reconnectNotice;
    public final List<Integer> alertWrites = new ArrayList<>();

    public KeyTag(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        services.add(service(Constant.PRODUCT_TYPE_SERVICE_UUID, Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID, false));
        battery = service(Constant.BATTERY_SERVICE_UUID, Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID, true)
                .getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        services.add(battery.getService());
        services.add(service(Constant.IMMEDIATE_ALERT_SERVICE_UUID, Constant.ALERT_LEVEL_CHARACTERISTIC_UUID, false));
        services.add(service(Constant.RTRIVR_SETTINGS_SERVICE_UUID, Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID, true));
    }

    private static BluetoothGattService service(UUID serviceUuid, UUID characteristicUuid, boolean notifies) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(Constant.BATTERY_CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return service;
    }

    /** The advertising record: flags, the 16-bit service list with 0xF000, the name. */
    public byte[] advertisingRecord() {
        int uuid16 = (int) (Constant.RTRIVR_ADV_SERVICE_UUID.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
        byte[] name = "premium finder".getBytes();
        byte[] record = new byte[3 + 4 + 2 + name.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = 3; record[4] = 0x03; record[5] = (byte) uuid16; record[6] = (byte) (uuid16 >> 8);
        record[7] = (byte) (name.length + 1); record[8] = 0x09;
        System.arraycopy(name, 0, record, 9, name.length);
        return record;
    }

    /** Advertises once at this strength; each active scan whose filters match it hears it. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean heard = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                heard |= filter.matches(result);
            }
            final ScanCallback callback = scan.scanCallback();
            if (heard && callback != null) {
                air.post(() -> callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** The app called connectGatt: the tag takes its side of the new link. */
    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        gatt = newGatt;
        linked = false;
        notifying.clear();
        if (inReach) {
            answer(() -> {
                linked = true;
                app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
        }
    }

    /** Answers on the main thread later, as the stack does; a closed link gets nothing. */
    private void answer(Runnable reply) {
        final BluetoothGatt to = gatt;
        air.post(() -> {
            ShadowBluetoothGatt shadow = Shadow.extract(to);
            if (to == gatt && !shadow.isClosed()) {
                reply.run();
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && inReach) {
            answer(() -> {
                linked = true;
                app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            linked = false;
            answer(() -> app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        answer(() -> app.onServicesDiscovered(g, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
            productType = value;
        } else if (uuid.equals(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID)) {
            alertWrites.add(value);
            if ((value & 0x7F) == 0x20 || (value & 0x7F) == 0x21) {
                reconnectNotice = (value & 0x01) != 0;
            } else {
                ringing = (value & 0x01) != 0;
                ringsOnDisconnect = (value & 0x80) != 0;
            }
        }
        answer(() -> app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(descriptor.getCharacteristic().getUuid());
        } else {
            notifying.remove(descriptor.getCharacteristic().getUuid());
        }
        answer(() -> app.onDescriptorWrite(g, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    /** Linked until the tag drops the link or the app closes it. */
    public boolean isLinked() {
        return linked && !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed();
    }

    /** Sends a byte on the battery characteristic, if the app asked for its notifications. */
    public void reportBattery(int value) {
        if (isLinked() && notifying.contains(battery.getUuid())) {
            battery.setValue(new byte[] {(byte) value});
            answer(() -> app.onCharacteristicChanged(gatt, battery));
        }
    }

    /** A press of the tag's button: the byte 0x80 on the battery characteristic. */
    public void pressButton() {
        reportBattery(0x80);
    }

    /** The signal strength the phone measures for this link, as its answer to an RSSI read. */
    public void reportRssi(int rssi) {
        if (isLinked()) {
            answer(() -> app.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS));
        }
    }

    /** The tag goes out of reach: the link drops and connection attempts go unanswered. */
    public void dropLink() {
        inReach = false;
        if (isLinked()) {
            linked = false;
            answer(() -> app.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** The tag is back in reach: the next connection attempt links. */
    public void comeBack() {
        inReach = true;
    }
}
