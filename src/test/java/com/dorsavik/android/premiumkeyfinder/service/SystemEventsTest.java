/*
 * Sends system broadcasts (boot, Bluetooth state, shutdown, unlock and screen changes) and service
 * start commands to the running app, then checks the tag's link, device states in
 * BleProfileService, notifications and the vibrator. The system helper idles after each broadcast
 * so receivers have run before anything is checked.
 */
package com.dorsavik.android.premiumkeyfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Vibrator;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;

import org.junit.Test;

import standin.KeyTag;

/** What the system tells the app. */
public class SystemEventsTest extends AppTest {

    /**
     * The idle lets receivers, and whatever they post, finish before the caller checks.
     */
    private void system(Intent event) {
        phone.app.sendBroadcast(event);
        phone.idle();
    }

    private Intent bluetooth(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void bootConnectsTheSavedTags() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        phone.idle();
        // The app's own start has the service running, but a saved tag stays unlinked until the
        // boot broadcast arrives.
        assertNotNull(phone.service()); // the app's own start runs it
        assertFalse(tag.isLinked());

        system(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(tag::isLinked);
        assertEquals(Constant.STATE_CONNECTED, phone.service().getConnState(0));
    }

    @Test
    public void bluetoothOffStartsTheLostRecordAndStopsReconnecting() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        phone.launch();
        waitFor(tag::isLinked);

        // Bluetooth turning off must end auto-connect for device 0 and start location updates for
        // a lost record named after the tag.
        system(bluetooth(BluetoothAdapter.STATE_TURNING_OFF));
        assertFalse(phone.service().getAutoConnect(0));
        LocationManager location = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> !shadowOf(location).getLocationUpdateListeners().isEmpty());
        assertEquals("Keys", phone.service().getLostAddr(0).getName());

        // The tag leaves and returns over 50 seconds of scheduler time, yet it must neither
        // reconnect nor make the phone vibrate until Bluetooth is on again.
        tag.dropLink();
        phone.advance(25000);
        tag.comeBack();
        phone.advance(25000);
        assertFalse(tag.isLinked());
        assertFalse(vibrating());

        system(bluetooth(BluetoothAdapter.STATE_ON));
        waitFor(tag::isLinked);
    }

    @Test
    public void disconnectCommandDropsTheTagUntilTheConnectCommand() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        phone.launch();
        waitFor(tag::isLinked);

        // BUTTON_TYPE 3 is expected to drop the link at once, and 6 to reopen it some time later.
        phone.app.startService(new Intent(phone.app, BleProfileService.class).putExtra(Constant.BUTTON_TYPE, 3));
        phone.idle();
        assertFalse(tag.isLinked());
        assertEquals(Constant.STATE_DISCONNECTED, phone.service().getConnState(0));

        phone.app.startService(new Intent(phone.app, BleProfileService.class).putExtra(Constant.BUTTON_TYPE, 6));
        waitFor(tag::isLinked);
    }

    @Test
    public void shutdownDisconnectsEveryTagWithoutAlarm() {
        KeyTag one = savedTag("C0:FF:EE:00:00:01", "One");
        KeyTag two = savedTag("C0:FF:EE:00:00:02", "Two");
        // Tag one has the disconnect notification on, so a shutdown treated as a lost link would
        // alarm; instead no notification may be posted and the find logo must stay 0.
        setSettings("C0:FF:EE:00:00:01", true, 6);
        phone.launch();
        waitFor(() -> one.isLinked() && two.isLinked());

        system(new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(one.isLinked());
        assertFalse(two.isLinked());
        assertEquals(Constant.STATE_DISCONNECTED, phone.service().getConnState(0));
        assertEquals(Constant.STATE_DISCONNECTED, phone.service().getConnState(1));
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals(0, phone.service().getFindLogoState(0));
        // Twenty-five seconds later tag one is still unlinked, so a shutdown does not lead to a
        // reconnect.
        phone.advance(25000);
        assertFalse(one.isLinked());
    }

    @Test
    public void unlockAndScreenOnOrOffStopASoundingAlarm() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        openTagScreen(tag);
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each event must stop an alarm started by a fresh button press and remove the
        // notification in slot 0.
        for (String event : new String[] {Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF}) {
            tag.pressButton();
            phone.idle();
            assertTrue(event, vibrating());
            system(new Intent(event));
            assertFalse(event, vibrating());
            assertNull(event, shadowOf(notifications).getNotification(0));
        }
    }
}
