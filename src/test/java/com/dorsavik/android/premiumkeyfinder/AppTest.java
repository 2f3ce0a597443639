package com.dorsavik.android.premiumkeyfinder;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dorsavik.android.premiumkeyfinder.activity.MainActivity;
import com.dorsavik.android.premiumkeyfinder.database.BleConnectedRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.database.BleSettingsRecordData;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.KeyTag;
import standin.Phone;

/** Starts each test on the phone stand-in; the app runs from its own launcher entry. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String TAG_ADDRESS = "C0:FF:EE:00:00:01";
    protected Phone phone;

    @Before
    public void startPhone() {
        phone = Phone.start();
    }

    @After
    public void stopPhone() {
        phone.shutDown();
    }

    /** A tag saved by an earlier run of the app: its connected record and its settings row. */
    protected KeyTag savedTag(String address, String name) {
        BleConnectedRecordDBManager records = new BleConnectedRecordDBManager(phone.app);
        records.saveNewRtrivr(new BleConnStateData(address, name));
        records.closeDB();
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(phone.app);
        settings.saveNewSettings(address);
        settings.closeDB();
        return new KeyTag(address);
    }

    /** Writes a tag's disconnect notification and range level, as the settings screen saves them. */
    protected void setSettings(String address, boolean disconnectNotification, int rangeLevel) {
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(phone.app);
        BleSettingsRecordData data = settings.readSettingsData(address);
        data.setRtrivrNotification(disconnectNotification);
        data.setAntilostLevel(rangeLevel);
        settings.writeSettingsData(data);
        settings.closeDB();
    }

    /** The tags in the connected-record table. */
    protected List<BleConnStateData> savedRecords() {
        BleConnectedRecordDBManager records = new BleConnectedRecordDBManager(phone.app);
        List<BleConnStateData> list = records.getRecordList();
        records.closeDB();
        return list;
    }

    /** Launches the app and taps the first tag on the list, as a user would. */
    protected MainActivity openTagScreen(KeyTag tag) {
        ListView list = phone.launch().findViewById(R.id.features_listview);
        waitFor(tag::isLinked);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return (MainActivity) phone.follow();
    }

    /** Taps a view of the screen in front; returns the screen in front after it. */
    protected Activity click(int id) {
        phone.top().findViewById(id).performClick();
        return phone.follow();
    }

    /** The live threads of java.util.Timer, which names each one "Timer-n". */
    protected static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** Waits until the timer threads started since {@code before} have ended. */
    protected void waitForTimersToEnd(Set<Thread> before) {
        Set<Thread> started = timerThreads();
        started.removeAll(before);
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    protected <T extends View> T view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Lets the phone run until the condition holds (the app works on threads of its own too);
     *  the clock stands still meanwhile. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        phone.idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            phone.idle();
        }
    }
}
