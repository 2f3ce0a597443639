/*
 * Checks LostRecordDBManager against the lost-record table: records added for TAG_ADDRESS are read
 * back in insertion order with findAll, counted through the raw cursor and removed per tag with
 * deleteLostRecord. Each test opens its own manager and closes it when done.
 */
package com.dorsavik.android.premiumkeyfinder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;

import org.junit.Test;

import java.util.List;

/** The lost-record table that deleting a tag, a lost link and the map rest on. */
public class LostRecordDBManagerTest extends AppTest {

    /**
     * Only street and latitude vary, and the lost time is built from the street, so every record
     * is distinct.
     */
    private LostRecordData lostAt(String street, double latitude) {
        return new LostRecordData(TAG_ADDRESS, "Keys", street, "Old Town", street + " time", latitude, 2.5);
    }

    @Test
    public void eachLostRecordOfATagIsKept() {
        LostRecordDBManager records = new LostRecordDBManager(phone.app);
        records.addLostRecord(lostAt("Main Street", 1.5));
        records.addLostRecord(lostAt("Rue de Rivoli", 48.85));

        // Records must come back in the order they were added.
        List<LostRecordData> lost = records.findAll(TAG_ADDRESS);
        records.closeDB();
        assertEquals(2, lost.size());
        assertEquals("Main Street", lost.get(0).getLostAddress());
        assertEquals(1.5, lost.get(0).getLatitude(), 1e-9);
        assertEquals("Rue de Rivoli", lost.get(1).getLostAddress());
    }

    @Test
    public void afterAnAddTheCursorReadsAndTheTagsRecordsAreDeleted() {
        LostRecordDBManager records = new LostRecordDBManager(phone.app);
        records.addLostRecord(lostAt("Main Street", 1.5));

        // The cursor is closed before the delete, which removes every record of the tag.
        Cursor cursor = records.getCursor();
        assertEquals(1, cursor.getCount());
        cursor.close();
        records.deleteLostRecord(new BleConnStateData(TAG_ADDRESS, "Keys"));
        assertTrue(records.findAll(TAG_ADDRESS).isEmpty());
        records.closeDB();
    }
}
