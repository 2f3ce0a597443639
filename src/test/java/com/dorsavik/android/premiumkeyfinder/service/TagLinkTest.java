/*
 * Covers the alarms a linked tag raises on the phone (a button press, a lost link, a weak signal)
 * and each way one stops: a second press, a shake, an incoming call, or its own 30-second limit.
 * ringingPhone brings one tag to the ringing state and checks vibration, the slot 0 notification
 * text and the find logo; assertStopped checks all three are cleared. Lost-link tests also check
 * the record stored once a location fix arrives.
 */
package com.dorsavik.android.premiumkeyfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordData;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

import standin.KeyTag;
import standin.PhoneGeocoder;

/** Finding the phone, a lost link, out of range; and each way an alarm stops. */
public class TagLinkTest extends AppTest {

    private boolean vibrating() {
        return shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * Notification id 0 holds the first tag's alarm; returns null when none is posted.
     */
    private String notificationText() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Launching starts the connection, and waitFor blocks until the tag reports itself linked.
     */
    private KeyTag linkedTag() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        phone.launch();
        waitFor(tag::isLinked);
        return tag;
    }

    private KeyTag ringingPhone() {
        KeyTag tag = linkedTag();
        tag.pressButton();
        phone.idle();
        assertTrue(vibrating());
        assertEquals("Keys is finding phone now!", notificationText());
        assertEquals(1, phone.service().getFindLogoState(0));
        return tag;
    }

    /**
     * Idles first so the stop has taken effect before the three checks.
     */
    private void assertStopped() {
        phone.idle();
        assertFalse(vibrating());
        assertNull(notificationText());
        assertEquals(0, phone.service().getFindLogoState(0));
    }

    @Test
    public void buttonRingsThePhoneAndASecondPressStopsIt() {
        KeyTag tag = ringingPhone();
        tag.pressButton();
        assertStopped();
    }

    @Test
    public void buttonStillVibratesWhenNoRingtoneCanPlay() {
        // With no default ringtone the alarm must still vibrate, notify and set the find logo.
        Settings.System.putString(phone.app.getContentResolver(), Settings.System.RINGTONE, null);
        ringingPhone();
    }

    @Test
    public void eachTagsAlarmNotificationOpensThatTag() {
        String[] addresses = {TAG_ADDRESS, "C0:FF:EE:00:00:02"};
        KeyTag one = savedTag(addresses[0], "One");
        KeyTag two = savedTag(addresses[1], "Two");
        phone.launch();
        waitFor(() -> one.isLinked() && two.isLinked());
        one.pressButton();
        two.pressButton();
        phone.idle();

        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each tag's alarm sits in its own slot, 0 and 1 in saving order, and its content intent
        // carries that tag's BleConnStateData under "devAddress".
        for (int slot = 0; slot < 2; slot++) {
            PendingIntent open = shadowOf(manager).getNotification(slot).contentIntent;
            BleConnStateData tag = shadowOf(open).getSavedIntent().getParcelableExtra("devAddress");
            assertEquals(addresses[slot], tag.getAddress());
        }
    }

    @Test
    public void shakingThePhoneStopsTheAlarm() {
        ringingPhone();
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // a change above 15 on one axis only is no shake
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {16, 6, 0}).build());
        phone.idle();
        assertTrue(vibrating());
        // From {16, 6, 0} to {-4, -14, 0} both x and y change by 20, above 15 on two axes, which
        // counts as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-4, -14, 0}).build());
        assertStopped();
    }

    @Test
    public void anIncomingCallStopsTheAlarm() {
        ringingPhone();
        TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state to ringing reaches the app's phone-state listener.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertStopped();
    }

    @Test
    public void theAlarmStopsItselfAfter30Seconds() throws InterruptedException {
        ringingPhone();
        // Real sleeps are used: at 29 seconds the phone still vibrates, at 30.5 it has stopped.
        Thread.sleep(29000);
        phone.idle();
        assertTrue(vibrating());
        Thread.sleep(1500); // the alarm's own timer runs on the wall clock
        phone.idle();
        assertFalse(vibrating());
        assertEquals(0, phone.service().getFindLogoState(0));
    }

    @Test
    public void lostLinkIsRecordedAlarmedAndReconnected() {
        // The fix at 48.8566, 2.3522 is expected to resolve to the place added at 48.85, 2.35, not
        // the other one.
        PhoneGeocoder.addPlace(22.54, 114.05, "Shennan Road", "Futian");
        PhoneGeocoder.addPlace(48.85, 2.35, "Rue de Rivoli", "Louvre");
        savedTag(TAG_ADDRESS, "Keys");
        // The disconnect notification is on, so a dropped link rings and posts the "lost at" text.
        setSettings(TAG_ADDRESS, true, 6);
        KeyTag tag = linkedTag();

        tag.dropLink();
        phone.idle();
        assertTrue(vibrating());
        assertTrue(notificationText().startsWith("Keys lost at "));
        LocationManager location = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> !shadowOf(location).getLocationUpdateListeners().isEmpty());
        // The location fix completes the record, whose address is street then district, each
        // followed by a space.
        phone.locate(48.8566, 2.3522);
        LostRecordDBManager records = new LostRecordDBManager(phone.app);
        waitFor(() -> !records.findAll(TAG_ADDRESS).isEmpty());
        List<LostRecordData> lost = records.findAll(TAG_ADDRESS);
        records.closeDB();
        assertEquals(1, lost.size());
        assertEquals("Keys", lost.get(0).getName());
        assertEquals(48.8566, lost.get(0).getLatitude(), 1e-9);
        assertEquals(2.3522, lost.get(0).getLongitude(), 1e-9);
        assertEquals("Rue de Rivoli Louvre ", lost.get(0).getLostAddress());
        assertFalse(lost.get(0).getLostTime().isEmpty());

        // Twenty seconds with the tag gone leave it unlinked; after it comes back, another 20
        // seconds reconnect it.
        phone.advance(20000);
        assertFalse(tag.isLinked());
        tag.comeBack();
        phone.advance(20000);
        assertTrue(tag.isLinked());
    }

    @Test
    public void lostLinkWithTheNotificationOffRingsNothing() {
        // A tag's default settings have the disconnect notification off, so a dropped link must
        // not vibrate.
        KeyTag tag = linkedTag();
        tag.dropLink();
        phone.idle();
        assertFalse(vibrating());
    }

    @Test
    public void outOfRangeRingsBothUntilBackInRange() {
        savedTag(TAG_ADDRESS, "Keys");
        // With level 0, two readings of -95 ring nothing, the third rings both the phone and the
        // tag, and a single -50 ends both.
        setSettings(TAG_ADDRESS, false, 0);
        KeyTag tag = linkedTag();

        tag.reportRssi(-95);
        tag.reportRssi(-95);
        phone.idle();
        assertFalse(vibrating());
        tag.reportRssi(-95);
        phone.idle();
        assertTrue(vibrating());
        assertTrue(tag.ringing);

        tag.reportRssi(-50);
        phone.idle();
        assertFalse(vibrating());
        assertFalse(tag.ringing);
    }

    @Test
    public void rangeAlarmOffNeverRings() {
        savedTag(TAG_ADDRESS, "Keys");
        // With level 4, six readings of -99, two full groups of three, must ring neither the phone
        // nor the tag.
        setSettings(TAG_ADDRESS, false, 4);
        KeyTag tag = linkedTag();
        for (int i = 0; i < 6; i++) {
            tag.reportRssi(-99);
        }
        phone.idle();
        assertFalse(vibrating());
        assertFalse(tag.ringing);
    }
}
