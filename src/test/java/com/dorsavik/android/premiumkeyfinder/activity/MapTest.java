/*
 * Checks the map screen opened from a tag's screen. A saved lost location becomes one marker
 * centred at zoom 16. The chosen map type is kept in shared preferences across visits. With no
 * lost location, the camera waits for the phone's first fix. openMap taps the first listed tag,
 * then the location button, and returns the fragment's map.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.LostRecordData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import standin.KeyTag;

/** The map screen. */
public class MapTest extends AppTest {

    private GoogleMap openMap() {
        // Taps the first row, the one tag each test saves.
        ListView list = phone.launch().findViewById(R.id.features_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(phone.follow() instanceof MainActivity);
        Activity map = click(R.id.prox_location_button);
        assertTrue(map instanceof GoogleMapActivity);
        // The map comes from the fragment with id map inside GoogleMapActivity.
        return ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void lostLocationIsMarkedWithNameAreaAndTime() {
        // the tag is out of reach: a link would clear its lost location
        savedTag(TAG_ADDRESS, "Keys").dropLink();
        // Written straight to the lost-record table, as an earlier run would have left it.
        LostRecordDBManager lost = new LostRecordDBManager(phone.app);
        lost.addLostRecord(new LostRecordData(TAG_ADDRESS, "Keys", "Rue de Rivoli", "Louvre",
                "10:00:00AM 01-02-2026", 48.8566, 2.3522));
        lost.closeDB();

        GoogleMap map = openMap();

        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        // The title joins name, area and time with spaces; the street isn't part of it.
        assertEquals("Keys Louvre 10:00:00AM 01-02-2026", marker.getTitle());
        assertEquals(48.8566, marker.getPosition().latitude, 1e-9);
        assertEquals(2.3522, map.getCameraPosition().target.longitude, 1e-9);
        // The camera centres on the lost location at zoom 16.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void mapTypeIsSetAndKeptBetweenVisits() {
        savedTag(TAG_ADDRESS, "Keys");
        GoogleMap map = openMap();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        click(R.id.radioSatellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(R.id.radioHybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // The choice is saved to shared preferences at once; after choosing hybrid the stored
        // value is 4.
        assertEquals(4, phone.app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE)
                .getInt("szeureka_map_select", 0));

        phone.back();
        // Back to the tag screen and in again: the new map must open as hybrid, with its radio
        // checked.
        Activity again = click(R.id.prox_location_button);
        GoogleMap second = ((SupportMapFragment) ((FragmentActivity) again).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, second.getMapType());
        assertTrue(((RadioButton) view(again, R.id.radioHybrid)).isChecked());
    }

    @Test
    public void withNoLostLocationTheFirstFixCentresOnThePhone() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        GoogleMap map = openMap();
        waitFor(tag::isLinked);
        // With no lost location, the camera has no position until a fix arrives.
        assertNull(map.getCameraPosition());

        // The first fix moves the camera to the phone at zoom 16 and adds no marker.
        phone.locate(22.54, 114.05);
        assertEquals(22.54, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(114.05, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.getMarkers().isEmpty());
    }
}
