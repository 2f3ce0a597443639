/*
 * Drives DeviceListActivity, the launch screen listing saved tags, together with renaming,
 * deleting and the about screen. Rows are read through the ListView's child views, which exist
 * only once the list has been laid out after launch. Renaming goes through edit mode, switched by
 * the edit button, where clicking a row opens a name dialog instead of the tag screen. Deleting
 * goes through a long click and a confirmation dialog. Results are checked in the list, in the
 * service's connection-state list and in the SQLite files themselves, which rows reads directly.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KeyTag;

/** The tag list, renaming and deleting a tag, the about screen. */
public class TagListTest extends AppTest {

    /**
     * getChildAt indexes the child views currently laid out, so position 0 is the first visible
     * row.
     */
    private String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.listview_dev_name)).getText().toString();
    }

    /**
     * Returns the drawable resource the state icon was created from, which is how the linked and
     * unlinked icons are told apart.
     */
    private int stateIcon(ListView list, int position) {
        ImageView state = list.getChildAt(position).findViewById(R.id.listview_dev_state);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsSavedTagsWithTheirState() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        // The link is dropped before launch so the first row starts with the disconnected icon.
        tag.dropLink();
        Activity screen = phone.launch();

        assertTrue(screen instanceof DeviceListActivity);
        ListView list = view(screen, R.id.features_listview);
        assertEquals(1, list.getCount());
        assertEquals("Keys", rowName(list, 0));
        assertEquals(R.drawable.bt_disconnect_white, stateIcon(list, 0));

        // Once the tag comes back, 20 seconds of scheduler time must be enough for the app to
        // reconnect and for the same row to switch icons without a relaunch.
        tag.comeBack();
        phone.advance(20000);
        assertTrue(tag.isLinked());
        assertEquals(R.drawable.bt_connect_white, stateIcon(list, 0));
    }

    @Test
    public void launchWithNoTagShowsAnEmptyList() {
        ListView list = view(phone.launch(), R.id.features_listview);
        assertEquals(0, list.getCount());
    }

    @Test
    public void launchAsksToTurnBluetoothAndLocationOn() {
        // Bluetooth and both location providers are turned off before launch, so both prompts must
        // appear: the enable request as an activity for result, the location prompt as an alert
        // dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager location = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Activity screen = phone.launch();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(screen.getString(R.string.gps_settings), shadowOf(prompt).getTitle().toString());
    }

    @Test
    public void declinedBluetoothPromptIsNotAskedAgainOnTheReturn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity screen = phone.launch();

        // Cancels the enable request; the loop then drains every activity started since, and none
        // of them may be a second enable request.
        phone.answer(Activity.RESULT_CANCELED, null);
        for (IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.intent.getAction());
        }
    }

    /**
     * Turning edit mode on is announced by a toast, and only then does a row click open the rename
     * dialog; the final idle lets whatever the positive button posts run before callers check.
     */
    private AlertDialog renameFirstTag(String newName) {
        Activity screen = phone.launch();
        ListView list = view(screen, R.id.features_listview);
        click(R.id.features_editedevice);
        assertEquals(screen.getString(R.string.enter_editmode), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.devname_edit)).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        return dialog;
    }

    @Test
    public void renameReachesListServiceAndDatabase() {
        savedTag(TAG_ADDRESS, "Keys");
        // The new name must show in the list, in the service's connection-state list and in the
        // stored record.
        renameFirstTag("Car keys");

        ListView list = view(phone.top(), R.id.features_listview);
        assertEquals("Car keys", rowName(list, 0));
        assertEquals("Car keys", phone.service().getConnStateList().get(0).getName());
        assertEquals("Car keys", savedRecords().get(0).getName());
    }

    @Test
    public void renameToAnEmptyNameChangesNothing() {
        savedTag(TAG_ADDRESS, "Keys");
        // An empty name is ignored, so the list, the service and the database all keep the old
        // name.
        renameFirstTag("");

        assertEquals("Keys", rowName(view(phone.top(), R.id.features_listview), 0));
        assertEquals("Keys", phone.service().getConnStateList().get(0).getName());
        assertEquals("Keys", savedRecords().get(0).getName());
    }

    @Test
    public void editButtonTogglesEditModeOff() {
        savedTag(TAG_ADDRESS, "Keys");
        Activity screen = phone.launch();
        // Two clicks turn edit mode on and off again; with it off, a row click opens the tag's
        // MainActivity instead of a dialog.
        click(R.id.features_editedevice);
        click(R.id.features_editedevice);
        assertEquals(screen.getString(R.string.exit_editmode), ShadowToast.getTextOfLatestToast());

        ListView list = view(screen, R.id.features_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(phone.follow() instanceof MainActivity);
    }

    /**
     * Counts one table's rows straight from the database file, opened read-only, apart from the
     * app's own managers.
     */
    private int rows(String database, String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app.getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    @Test
    public void deleteRemovesTheTagEverywhere() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        // A lost record is stored before launch so the delete can be shown to clear that table
        // too.
        com.dorsavik.android.premiumkeyfinder.database.LostRecordDBManager lost =
                new com.dorsavik.android.premiumkeyfinder.database.LostRecordDBManager(phone.app);
        lost.addLostRecord(new com.dorsavik.android.premiumkeyfinder.database.LostRecordData(
                TAG_ADDRESS, "Keys", "Main Street", "Old Town", "10:00:00AM 01-02-2026", 1.5, 2.5));
        lost.closeDB();
        Activity screen = phone.launch();
        // Waiting for the link means the delete also has a live connection to drop.
        waitFor(tag::isLinked);
        ListView list = view(screen, R.id.features_listview);

        // The long-click listener is called directly, and the positive button of its confirmation
        // dialog carries out the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();

        assertEquals(0, list.getCount());
        assertTrue(phone.service().getConnStateList().isEmpty());
        assertFalse(tag.isLinked());
        // Three separate database files, one table each, must all end up empty.
        assertEquals(0, rows("dev_list", "connected_record"));
        assertEquals(0, rows("dev_settings", "settingstable"));
        assertEquals(0, rows("lostrecord", "lostrecordtable"));
    }

    @Test
    public void deleteCancelledKeepsTheTag() {
        savedTag(TAG_ADDRESS, "Keys");
        ListView list = view(phone.launch(), R.id.features_listview);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The negative button cancels, leaving both the row and the stored record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.idle();

        assertEquals(1, list.getCount());
        assertEquals(1, rows("dev_list", "connected_record"));
    }

    @Test
    public void aboutButtonShowsNameAndVersion() {
        phone.launch();
        Activity about = click(R.id.features_appabout);

        assertTrue(about instanceof AboutActivity);
        assertEquals(about.getString(R.string.app_name), ((TextView) view(about, R.id.about_tv)).getText().toString());
        // The version shown is expected to be "1.0".
        assertEquals("1.0", ((TextView) view(about, R.id.mobile_version_info)).getText().toString());
        // Back from the about screen must still leave an activity to return to.
        assertNotNull(phone.back());
    }
}
