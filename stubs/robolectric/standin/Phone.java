/*
 * Stand-in: the part of a phone that Robolectric's bare phone leaves out. It turns on the BLE
 * feature, Bluetooth and the location providers, gives a fix on demand, a default ringtone and
 * notification sound that MediaPlayer can play, an accelerometer and a back camera, runs
 * BleProfileService when the app starts or binds it (as Android does), keeps the stack of open
 * screens, follows the screens the app opens, answers its pickers and can cover the screen in
 * front so that it pauses without stopping. Not app code.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.premiumkeyfinder.service.BleProfileService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Phone {
    public static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");
    /** Another ringtone on the phone, for the ringtone picker to answer with. */
    public static final Uri OTHER_RINGTONE = Uri.parse("content://media/internal/audio/media/8");

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ServiceController<BleProfileService> serviceController;
    private ActivityController<? extends Activity> resumed;

    /** A phone with BLE, Bluetooth and location on, a ringtone and a back camera; the app's
     *  start of its service is answered on the next idle. */
    public static Phone start() {
        // each run is a fresh process: the app's local broadcasts start with no receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Phone phone = new Phone();
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String sound : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND}) {
            Settings.System.putString(phone.app.getContentResolver(), sound, RINGTONE.toString());
        }
        for (Uri sound : new Uri[] {RINGTONE, OTHER_RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, sound),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return phone;
    }

    /** The phone's launcher: opens the app's start screen and follows the screen it opens. */
    public Activity launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(main);
    }

    /** Opens the screen an intent names on top of the one in front. */
    public Activity open(Intent intent) {
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null && below == resumed) {
            below.pause();
        }
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        controller.setup();
        resumed = controller;
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        return follow();
    }

    /** The system screen (a picker) that the screen in front opened for a result answers it. */
    public Activity answer(int resultCode, Intent data) {
        Intent request = shadowOf(top()).getNextStartedActivityForResult().intent;
        resumed.pause();
        shadowOf(top()).receiveResult(request, resultCode, data);
        resumed.resume();
        return follow();
    }

    /** Something comes over the screen in front without hiding it (another app's dialog): the
     *  screen pauses but does not stop. */
    public void cover() {
        resumed.pause();
        idle();
    }

    /** What came over the screen in front goes away: it resumes. */
    public Activity uncover() {
        resumed.resume();
        return follow();
    }

    /** Leaves the screen in front, as the back key does. */
    public Activity back() {
        top().finish();
        return follow();
    }

    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Destroys the screens that finished, then opens the screen that the one in front asked for
     *  (a screen that finished as it opened another hands on to it), as Android does. */
    public Activity follow() {
        idle();
        Intent next = null;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (controller.get().isFinishing()) {
                if (controller == resumed) {
                    next = shadowOf(controller.get()).getNextStartedActivity();
                    controller.pause().stop();
                    resumed = null;
                }
                controller.destroy();
                screens.remove(i);
            }
        }
        if (next == null && resumed != null) {
            next = shadowOf(resumed.get()).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName())) {
            return open(next);
        }
        if (resumed == null && !screens.isEmpty()) {
            resumed = screens.get(screens.size() - 1);
            resumed.restart().resume();
        }
        idle();
        return screens.isEmpty() ? null : top();
    }

    /** Runs what is due on the main thread, starting and binding the service as Android does. */
    public void idle() {
        for (int i = 0; i < 20; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            while (started != null) {
                startService(started);
                started = shadowOf(app).getNextStartedService();
            }
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (looper.isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            looper.idle();
        }
    }

    /** Moves the phone's clock on, running the app's timed messages on the way. */
    public void advance(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper(Math.min(500, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
            idle();
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null
                || !BleProfileService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        if (serviceController == null) {
            serviceController = Robolectric.buildService(BleProfileService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BleProfileService.class), serviceController.get().onBind(intent));
        }
        serviceController.withIntent(intent).startCommand(0, 1);
    }

    public BleProfileService service() {
        return serviceController == null ? null : serviceController.get();
    }

    /** The phone is at this place now: each location request open for it gets this fix. */
    public void locate(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            fix.setAccuracy(10);
            shadowOf(locationManager).simulateLocation(fix);
        }
        idle();
    }

    /** The phone is switched off: the screens close and the service stops. */
    public void shutDown() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (controller == resumed) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        screens.clear();
        if (serviceController != null) {
            serviceController.destroy();
        }
        idle();
    }
}
