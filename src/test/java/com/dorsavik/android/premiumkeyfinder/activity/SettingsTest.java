/*
 * Drives the per-tag settings screen the way a user would. Each test saves a tag, opens its tag
 * screen and presses the settings button, then flips switches or radio buttons and leaves. Results
 * are checked in three places: the widgets on screen, the row read back from the settings database
 * for TAG_ADDRESS, and the copy held by the running service's first device manager. Confirmation
 * dialogs are answered through Robolectric's latest-dialog shadow, and the ringtone picker through
 * a faked activity result.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.KeyTag;
import standin.Phone;

/** The settings screen. */
public class SettingsTest extends AppTest {

    /**
     * The settings button lives on the tag screen, so that screen is opened first; the assertion
     * fails at once if the button opens anything but SettingsActivity.
     */
    private Activity openSettings(KeyTag tag) {
        openTagScreen(tag);
        Activity settings = click(R.id.prox_settings_button);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /**
     * Reads the switch from whichever activity is on top, so it keeps working after the screen has
     * been left and opened again.
     */
    private boolean checked(int id) {
        return ((ToggleButton) view(phone.top(), id)).isChecked();
    }

    /**
     * Opens its own manager, reads the row for TAG_ADDRESS and closes it, so each call sees what
     * the activity has stored up to that moment.
     */
    private BleSettingsRecordData saved() {
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(phone.app);
        BleSettingsRecordData data = settings.readSettingsData(TAG_ADDRESS);
        settings.closeDB();
        return data;
    }

    /**
     * Fails unless the most recent dialog is still showing, then returns the text of its title
     * view.
     */
    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void changesAreSavedForTheTagAndReachTheService() {
        // A freshly saved tag starts with sound and vibration on and the range alarm off, and one
        // click on each switch flips it.
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        openSettings(tag);
        assertTrue(checked(R.id.sound_switcher));
        assertTrue(checked(R.id.vibrator_switcher));
        assertFalse(checked(R.id.range_switcher));

        click(R.id.sound_switcher);
        click(R.id.vibrator_switcher);
        click(R.id.range_switcher);
        // Picking the middle radio button is expected to store antilost level 1.
        click(R.id.radioMiddle);
        // The checks below pass only if leaving through this button stored the edits on the way
        // back to MainActivity.
        click(R.id.settings_backprox_button);
        assertTrue(phone.top() instanceof MainActivity);

        BleSettingsRecordData data = saved();
        assertFalse(data.isMobileNotification());
        assertFalse(data.isMobileVibrator());
        assertEquals(1, data.getAntilostLevel());
        // Device manager 0 belongs to the only tag saved here, and its settings must match the
        // database without any reconnect.
        BleSettingsRecordData inService = phone.service().getDeviceManager(0).getSettingsValue();
        assertFalse(inService.isMobileNotification());
        assertEquals(1, inService.getAntilostLevel());

        // Reopening the screen rebuilds it from the stored values, so the flipped switches and the
        // middle radio button must come back.
        Activity again = click(R.id.prox_settings_button);
        assertFalse(checked(R.id.sound_switcher));
        assertFalse(checked(R.id.vibrator_switcher));
        assertTrue(checked(R.id.range_switcher));
        assertEquals(R.id.radioMiddle, ((RadioGroup) view(again, R.id.radioGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void disconnectNotificationIsWrittenToTheTagAndWarnsWhenTurnedOff() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity settings = openSettings(tag);
        // Lets the writes made when the screen opens reach the tag, then empties the log so only
        // writes caused by the switch are compared.
        phone.advance(3000);
        tag.alertWrites.clear();

        // Turning the notification on must send exactly these two bytes, in this order, and set
        // the stored flag.
        click(R.id.gendis_switcher);
        phone.advance(3000);
        assertEquals(Arrays.asList(0x21, 0x80), tag.alertWrites);
        assertTrue(saved().isRtrivrNotification());

        // Turning it off waits for a dialog titled with the disconnect warning; only its yes
        // button sends the off bytes and clears the flag.
        click(R.id.gendis_switcher);
        assertEquals(settings.getString(R.string.disconnecting_notification), dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        phone.advance(3000);
        assertEquals(Arrays.asList(0x21, 0x80, 0x20, 0x00), tag.alertWrites);
        assertFalse(saved().isRtrivrNotification());
    }

    @Test
    public void resetRestoresTheDefaults() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        // Starts from disconnect notification on and level 0, so the reset has stored values to
        // undo.
        setSettings(TAG_ADDRESS, true, 0);
        Activity settings = openSettings(tag);
        // An unsaved edit is made as well, to show that the reset overrides it too.
        click(R.id.sound_switcher);
        assertTrue(checked(R.id.gendis_switcher));

        // The reset dialog is still showing while the widgets already hold the defaults:
        // notification off, sound and vibration on, range off, far selected.
        click(R.id.resettings_btn);
        assertEquals(settings.getString(R.string.reset_notification), dialogTitle());
        assertFalse(checked(R.id.gendis_switcher));
        assertTrue(checked(R.id.sound_switcher));
        assertTrue(checked(R.id.vibrator_switcher));
        assertFalse(checked(R.id.range_switcher));
        assertEquals(R.id.radioFar, ((RadioGroup) view(settings, R.id.radioGroup)).getCheckedRadioButtonId());

        // Leaving with back stores the defaults, where the far selection appears as level 6.
        phone.back();
        BleSettingsRecordData data = saved();
        assertFalse(data.isRtrivrNotification());
        assertTrue(data.isMobileNotification());
        assertEquals(6, data.getAntilostLevel());
    }

    @Test
    public void pickedRingtoneIsSaved() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity settings = openSettings(tag);
        click(R.id.sound_switcher);
        ((View) settings.findViewById(R.id.mobileringtone_name).getParent()).performClick();
        // Clicking the row that holds the ringtone name must start the system ringtone picker for
        // a result.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER,
                shadowOf(settings).peekNextStartedActivityForResult().intent.getAction());

        Uri picked = Phone.OTHER_RINGTONE;
        // Answers the picker as though the user had chosen a different ringtone.
        phone.answer(Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertFalse(checked(R.id.sound_switcher)); // the edit made before the picker stays
        // The picked URI is stored in its string form once back leaves the screen.
        phone.back();
        assertEquals(picked.toString(), saved().getMobileAlarmSrc());
        assertFalse(saved().isMobileNotification());
    }

    @Test
    public void aRingtoneThatCannotBeFoundShowsNoName() {
        // With the system default ringtone cleared, no name can be found for it, and the screen is
        // expected to show an empty string.
        Settings.System.putString(phone.app.getContentResolver(), Settings.System.RINGTONE, null);
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity settings = openSettings(tag);
        assertEquals("", ((TextView) view(settings, R.id.mobileringtone_name)).getText().toString());
    }
}
