/*
 * Drives MainActivity, the per-tag screen, with a linked tag that reports battery bytes and RSSI
 * values and takes find requests. Readings sent as broadcasts are checked after phone.idle() has
 * run them, while anything driven by the screen's own wall-clock timer is awaited with waitFor.
 * Besides the text views, tests read the service's battery percent and find-logo state for device
 * 0 and the alert bytes the tag received.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import standin.KeyTag;

/** The tag screen, with the signal score and zones it shows. */
public class TagScreenTest extends AppTest {

    /**
     * Reads from the top activity, so it stays valid after navigation.
     */
    private String text(int id) {
        return ((TextView) view(phone.top(), id)).getText().toString();
    }

    @Test
    public void showsTheLinkBatterySignalAndConnectedTime() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity screen = openTagScreen(tag);
        // The tag is already linked when the screen opens, so the connected state shows at once.
        assertEquals(screen.getString(R.string.prox_connectstate), text(R.id.prox_connectiondescript_textview));

        tag.reportBattery(0xDE); // 0xC0-0xE4 carries the level in its low six bits: 30
        phone.idle(); // the battery broadcast, not the screen's once-a-second refresh
        assertEquals("30", text(R.id.prox_battarydescript_textview));
        assertEquals(Color.WHITE, ((TextView) view(screen, R.id.prox_battarydescript_textview)).getCurrentTextColor());

        // 0xCA keeps 10 in its low six bits, which counts as low: the text turns red and a warning
        // toast appears.
        tag.reportBattery(0xCA); // 10: low
        phone.idle();
        assertEquals("10", text(R.id.prox_battarydescript_textview));
        assertEquals(Color.RED, ((TextView) view(screen, R.id.prox_battarydescript_textview)).getCurrentTextColor());
        assertEquals(screen.getString(R.string.less_battery_notice), ShadowToast.getTextOfLatestToast());
        // Counting toasts shows that the next low reading, 9 from 0xC9, adds no second warning.
        int toasts = ShadowToast.shownToastCount();
        tag.reportBattery(0xC9);
        waitFor(() -> text(R.id.prox_battarydescript_textview).equals("9"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A reading of -55 is expected to score 95 and to fall in the near zone.
        tag.reportRssi(-55);
        phone.idle();
        assertEquals("95", text(R.id.prox_rssivalue_textview));
        assertEquals(screen.getString(R.string.near), text(R.id.prox_distancedescript_textview));

        // the connected time ticks on the wall clock
        waitFor(() -> text(R.id.prox_timedescript_txt).equals("0:00:01"));
    }

    @Test
    public void leavingTheTagScreenStopsItsTimer() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        ListView list = view(phone.launch(), R.id.features_listview);
        waitFor(tag::isLinked);
        // Snapshots the timer threads alive before the screen opens, so its own timer shows up as
        // extra threads and their end can be awaited after leaving.
        Set<Thread> before = timerThreads();
        list.performItemClick(list.getChildAt(0), 0, 0);
        phone.follow();
        // "0:00:0" matches any of the first ten seconds, so this only needs the timer to have
        // started.
        waitFor(() -> text(R.id.prox_timedescript_txt).startsWith("0:00:0"));
        assertTrue(timerThreads().size() > before.size());

        phone.back();
        waitForTimersToEnd(before);
    }

    @Test
    public void signalIsSmoothedIntoScoreAndZone() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity screen = openTagScreen(tag);
        // the first reading seeds the level; each third one after it moves the level halfway
        // toward the strongest of the three
        int[] seeds = {-50};
        // A first reading of -50 seeds a score of 99.
        tag.reportRssi(seeds[0]);
        phone.idle();
        assertEquals("99", text(R.id.prox_rssivalue_textview));
        // Each step holds the score and zone expected after three more readings of -100: the score
        // falls 99, 62, 38, 26 while the zone moves near, middle, far.
        String[][] steps = {{"62", "near"}, {"38", "middle"}, {"26", "far"}};
        for (String[] step : steps) {
            for (int i = 0; i < 3; i++) {
                tag.reportRssi(-100);
            }
            phone.idle();
            assertEquals(step[0], text(R.id.prox_rssivalue_textview));
            int zone = step[1].equals("near") ? R.string.near : step[1].equals("middle") ? R.string.middle : R.string.far;
            assertEquals(screen.getString(zone), text(R.id.prox_distancedescript_textview));
        }
    }

    @Test
    public void connectButtonDropsTheLinkAndOpensItAgain() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity screen = openTagScreen(tag);

        // The first press drops the link before click returns; the second reopens it, which takes
        // time and is awaited.
        click(R.id.prox_connection_button);
        assertFalse(tag.isLinked());
        assertEquals(screen.getString(R.string.prox_disconnectstate), text(R.id.prox_connectiondescript_textview));

        click(R.id.prox_connection_button);
        waitFor(tag::isLinked);
        assertEquals(screen.getString(R.string.prox_connectstate), text(R.id.prox_connectiondescript_textview));
    }

    @Test
    public void findButtonRingsTheTagAndBlinksUntilPressedAgain() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        Activity screen = openTagScreen(tag);

        // Finding rings the tag with the write 0x01 and makes the button blink; a second press
        // writes 0x00 and clears the animation.
        click(R.id.prox_find_button);
        assertTrue(tag.ringing);
        assertEquals(Integer.valueOf(0x01), tag.alertWrites.get(tag.alertWrites.size() - 1));
        assertNotNull(view(screen, R.id.prox_find_button).getAnimation());

        click(R.id.prox_find_button);
        assertFalse(tag.ringing);
        assertEquals(Integer.valueOf(0x00), tag.alertWrites.get(tag.alertWrites.size() - 1));
        assertNull(view(screen, R.id.prox_find_button).getAnimation());
    }

    @Test
    public void findButtonKeepsTheDisconnectNotificationBit() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        // With the disconnect notification on, each find write also carries 0x80: 0x81 to ring and
        // 0x80 to stop, instead of 0x01 and 0x00.
        setSettings(TAG_ADDRESS, true, 6);
        openTagScreen(tag);
        // Three seconds let the stored settings reach the tag before find is pressed.
        phone.advance(3000);
        assertTrue(tag.ringsOnDisconnect);
        assertEquals(Boolean.TRUE, tag.reconnectNotice);

        click(R.id.prox_find_button);
        assertEquals(Integer.valueOf(0x81), tag.alertWrites.get(tag.alertWrites.size() - 1));
        click(R.id.prox_find_button);
        assertEquals(Integer.valueOf(0x80), tag.alertWrites.get(tag.alertWrites.size() - 1));
    }

    @Test
    public void batteryButtonAndAcknowledgeBytesAreToldApart() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        openTagScreen(tag);
        // Pairs of byte and expected percent: 0x10, 0x24 and 0x30 come back raised by 0x25 (0x10
        // gives 0x35, 53), while 0xC0 and 0xE4 keep their low six bits, 0 and 0x24 (36); none may
        // touch the find logo.
        int[][] batteries = {{0x10, 0x10 + 0x25}, {0x24, 0x24 + 0x25}, {0x30, 0x30 + 0x25}, {0xC0, 0}, {0xE4, 0x24}};
        for (int[] battery : batteries) {
            tag.reportBattery(battery[0]);
            phone.idle();
            assertEquals("byte " + battery[0], battery[1], phone.service().getBattaryPercent(0));
            assertEquals(0, phone.service().getFindLogoState(0));
        }
        // 0xFF leaves the last percent, 0x24, in place.
        tag.reportBattery(0xFF); // no reading
        phone.idle();
        assertEquals(0x24, phone.service().getBattaryPercent(0));

        click(R.id.prox_find_button);
        // After find was pressed, 0x40 must leave the find logo at 0.
        tag.reportBattery(0x40); // the tag stopped ringing itself
        phone.idle();
        assertEquals(0, phone.service().getFindLogoState(0));

        // Each of these bytes counts as a button press: the first sets the find logo, the same
        // byte again clears it, and neither changes the battery percent or the link.
        for (int button : new int[] {0x80, 0xE5, 0xBF}) {
            tag.reportBattery(button);
            phone.idle();
            assertEquals("byte " + button, 1, phone.service().getFindLogoState(0));
            tag.reportBattery(button);
            phone.idle();
            assertEquals("byte " + button, 0, phone.service().getFindLogoState(0));
        }
        assertEquals(0x24, phone.service().getBattaryPercent(0));
        assertEquals(Constant.STATE_CONNECTED, phone.service().getConnState(0));
    }
}
