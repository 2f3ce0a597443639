/*
 * Drives adding a tag through ReadyScanActivity and ConnectingActivity, then checks what is saved
 * and shown. Covers success, a phone with no default ringtone, several tags heard at once, pausing
 * mid-pick, leaving the scan, the 15-second no-tag and 60-second no-link failures, a weak signal
 * and the three-tag limit. Most tests begin with startScan, which leaves the scan screen in front.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import standin.KeyTag;
import standin.Phone;

/** Adding a tag: scan, connect, done. */
public class AddTagTest extends AppTest {

    /**
     * Opens the scan through the list and the ready step, then runs the clock 100 ms before any
     * test makes a tag advertise.
     */
    private Activity startScan() {
        phone.launch();
        assertTrue(click(R.id.features_blescan) instanceof ReadyScanActivity);
        Activity connecting = click(R.id.scanBLE_continue);
        assertTrue(connecting instanceof ConnectingActivity);
        phone.advance(100);
        return connecting;
    }

    private String text(Activity screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    @Test
    public void tagFoundIsSavedConnectedAndOpened() {
        KeyTag tag = new KeyTag(TAG_ADDRESS);
        Activity connecting = startScan();

        // At -60 the signal is strong enough to be taken; weakTagIsNotTaken shows -90 isn't.
        tag.advertise(-60);
        waitFor(tag::isLinked);
        // Lets posted screen updates run after the link is seen.
        phone.idle();

        assertEquals(1, tag.productType);
        assertEquals(connecting.getString(R.string.bleconnect_connected), text(connecting, R.id.bleconnect_state));
        Button done = view(connecting, R.id.bleconnect_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(connecting.getString(R.string.done), done.getText().toString());
        // Both the connected record and the settings row are written; the alarm source defaults to
        // the phone's ringtone.
        assertEquals(TAG_ADDRESS, savedRecords().get(0).getAddress());
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(phone.app);
        assertEquals(Phone.RINGTONE.toString(), settings.readSettingsData(TAG_ADDRESS).getMobileAlarmSrc());
        settings.closeDB();

        Activity tagScreen = click(R.id.bleconnect_done);
        assertTrue(tagScreen instanceof MainActivity);
        assertEquals(tagScreen.getString(R.string.prox_connectstate),
                text(tagScreen, R.id.prox_connectiondescript_textview));
    }

    @Test
    public void tagIsSavedOnAPhoneWithNoDefaultRingtone() {
        // Clears the default ringtone; the settings row must still be written, with an empty alarm
        // source.
        Settings.System.putString(phone.app.getContentResolver(), Settings.System.RINGTONE, null);
        KeyTag tag = new KeyTag(TAG_ADDRESS);
        startScan();
        tag.advertise(-60);
        waitFor(tag::isLinked);

        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(phone.app);
        assertEquals(TAG_ADDRESS, settings.readSettingsData(TAG_ADDRESS).getAddress());
        assertEquals("", settings.readSettingsData(TAG_ADDRESS).getMobileAlarmSrc());
        settings.closeDB();
    }

    @Test
    public void onlyTheFirstNewTagHeardIsTaken() {
        // A tag saved earlier, which links on its own; the scan must pass it over as not new.
        KeyTag saved = savedTag("C0:FF:EE:00:00:09", "Keys");
        KeyTag first = new KeyTag(TAG_ADDRESS);
        KeyTag second = new KeyTag("C0:FF:EE:00:00:02");
        Activity connecting = startScan();
        waitFor(saved::isLinked);

        saved.advertise(-50);
        first.advertise(-60);
        second.advertise(-60);
        waitFor(first::isLinked);
        // 61 seconds runs past the 60-second link wait, showing the second tag isn't taken later
        // either.
        phone.advance(61000);

        assertFalse(second.isLinked());
        assertEquals(2, savedRecords().size());
        // The new tag follows the saved one, at index 1.
        assertEquals(TAG_ADDRESS, savedRecords().get(1).getAddress());
        assertEquals(2, phone.service().getAddresslist().size());
        assertTrue(saved.isLinked());
        assertEquals(connecting.getString(R.string.bleconnect_connected), text(connecting, R.id.bleconnect_state));
    }

    @Test
    public void aScreenPausedAsTheTagIsPickedSavesNothingAndScansAgainOnResume() {
        KeyTag tag = new KeyTag(TAG_ADDRESS);
        startScan();
        tag.advertise(-60);
        // Covering the screen as the tag is picked pauses it before anything is saved.
        phone.cover();
        assertTrue(savedRecords().isEmpty());

        phone.uncover();
        // After uncovering, the scan runs again and the same tag is taken.
        phone.advance(100);
        tag.advertise(-60);
        waitFor(tag::isLinked);
        assertEquals(TAG_ADDRESS, savedRecords().get(0).getAddress());
    }

    @Test
    public void leavingTheScanStopsItsWaitingTimer() {
        phone.launch();
        click(R.id.features_blescan);
        // Timer threads counted before the scan screen opens, so the ones it starts can be told
        // apart.
        Set<Thread> before = timerThreads();
        click(R.id.scanBLE_continue);
        phone.advance(100);
        assertTrue(timerThreads().size() > before.size());

        phone.back();
        // Leaving must end every timer thread the scan started.
        waitForTimersToEnd(before);
    }

    @Test
    public void noTagIn15SecondsShowsTheFailure() {
        Activity connecting = startScan();
        // 15 seconds with no advertisement shows connect_fail, and the button turns into back,
        // leading to the device list.
        phone.advance(15000);

        assertEquals(connecting.getString(R.string.connect_fail), text(connecting, R.id.bleconnect_state));
        assertEquals(connecting.getString(R.string.back), text(connecting, R.id.bleconnect_done));
        assertTrue(click(R.id.bleconnect_done) instanceof DeviceListActivity);
    }

    @Test
    public void noLinkIn60SecondsShowsTheFailureAndForgetsTheTag() {
        KeyTag tag = new KeyTag(TAG_ADDRESS);
        // The link is dropped first, so the tag is heard but can't connect.
        tag.dropLink();
        Activity connecting = startScan();
        tag.advertise(-60);
        phone.advance(1000);
        // The record is written as soon as the tag is picked, before it links; the 60-second
        // timeout then deletes it and empties the service's list.
        assertEquals(1, savedRecords().size());

        phone.advance(60000);
        assertEquals(connecting.getString(R.string.connect_fail), text(connecting, R.id.bleconnect_state));
        assertTrue(savedRecords().isEmpty());
        assertTrue(phone.service().getConnStateList().isEmpty());
    }

    @Test
    public void weakTagIsNotTaken() {
        KeyTag tag = new KeyTag(TAG_ADDRESS);
        Activity connecting = startScan();
        // At -90 the tag is too weak: the screen keeps waiting and nothing is saved.
        tag.advertise(-90);
        phone.advance(1000);

        assertFalse(tag.isLinked());
        assertTrue(savedRecords().isEmpty());
        assertEquals(connecting.getString(R.string.please_wait), text(connecting, R.id.bleconnect_state));
    }

    @Test
    public void threeSavedTagsRefuseTheScan() {
        savedTag("C0:FF:EE:00:00:01", "One");
        savedTag("C0:FF:EE:00:00:02", "Two");
        savedTag("C0:FF:EE:00:00:03", "Three");
        // Three saved tags is the limit: the scan button toasts had_max_device and starts no
        // screen.
        Activity list = phone.launch();
        click(R.id.features_blescan);

        assertEquals(list.getString(R.string.had_max_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
