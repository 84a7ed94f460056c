/*
 * Robolectric tests that launch MainActivity from the launcher intent against a real MainService
 * instance, then check music volume, saved preferences, sensor listeners, the service binding, the
 * bell thread, the menu pages and the foreground notification. Every test calls start() first,
 * which replaces the service and launched fields; the helpers that read the service's private
 * fields by reflection depend on that. The "pockettimer" preferences hold "volume" (the stream
 * volume before launch, or -1 after stop) and "vol" (the float volume the app applies). The @After
 * hook clears the service's loop flag so a bell thread does not carry into later tests.
 */
package jp.eldeza.apli.walkerbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private AudioManager audio;
    private SharedPreferences prefs;
    private SensorManager sensors;
    /**
     * Reassigned by every start(), so it always refers to the most recently created service; null
     * until a test calls start().
     */
    private MainService service;
    /**
     * Controller of the latest launched activity, used to drive pause, stop and destroy.
     */
    private ActivityController<MainActivity> launched;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The same preference file the app writes, read back here to check what the app saved.
        prefs = app.getSharedPreferences("pockettimer", Context.MODE_PRIVATE);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    @After
    public void endBellThread() {
        // Skipped when the test never called start(), since no service exists then.
        if (service != null) service.setThreadLoopFlg(false);
    }

    /**
     * Opens the launcher's activity; binding hands it the binder from MainService's own onBind.
     * A bell thread left by an earlier start in the same test is ended first.
     */
    private MainActivity start() {
        // The old service's thread is ended before the field is overwritten, because afterwards
        // nothing here still refers to it.
        endBellThread();
        service = Robolectric.buildService(MainService.class).create().get();
        // Robolectric does not run a real service on bindService, so this service's binder is
        // registered to be handed to the activity's connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry resolves to MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        launched = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs queued main-looper work, such as the posted service connection callback, before the
        // test looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return launched.get();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Once registered with the shadow manager, the sensor can be found by the app; tests that
        // add none get a device without sensors.
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private static Thread bellThread(MainService service) throws Exception {
        // The bell thread lives in the service's private field "trd".
        return (Thread) field(service, "trd");
    }

    private static Object field(MainService service, String name) throws Exception {
        Field field = MainService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    /** Sends the activity one reading of each sensor, as the sensor manager delivers them. */
    private void read(Sensor gravity, float[] g, Sensor acceleration, float accelerationZ) {
        // The gravity reading is sent before the acceleration reading; acceleration carries only a
        // z value.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(g).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acceleration).setValues(new float[] {0, 0, accelerationZ}).build());
    }

    /**
     * Searches only direct children of the group, returns the first match, and fails the test when
     * none matches.
     */
    private static <T> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ViewGroup screen(MainActivity activity) {
        // Child 0 of the content frame is the root view of the activity's layout.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startSavesEarlierVolumeSetsHalfAndRunsBell() throws Exception {
        Sensor acceleration = addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        MainActivity activity = start();

        // With max 15, "vol" stores 7.5 and the stream gets the truncated 7; the earlier volume 3
        // is kept under "volume".
        assertEquals(3, prefs.getInt("volume", -1));
        assertEquals(max / 2f, prefs.getFloat("vol", -1), 0.001);
        assertEquals((int) (max / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("ストップ", find(screen(activity), Button.class).getText().toString());
        assertTrue(shadowOf(sensors).hasListener(activity, acceleration));
        assertTrue(shadowOf(sensors).hasListener(activity, gravity));
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(bellThread(service).isAlive());

        // A second launch without pressing stop keeps the first saved value 3 rather than the
        // current 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        start();
        assertEquals(3, prefs.getInt("volume", -1));
    }

    @Test
    public void startsWithoutSensors() throws Exception {
        MainActivity activity = start();
        assertFalse(activity.isFinishing());
        assertTrue(bellThread(service).isAlive());
    }

    @Test
    public void releasedSliderSetsVolumeAndIsRestoredOnNextStart() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar slider = find(screen(start()), SeekBar.class);
        slider.setProgress(80);
        // setProgress does not fire onStopTrackingTouch, so the listener is called by hand to act
        // as the release.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        assertEquals((int) (max * 0.8f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Exact comparison, so the expected value uses the same float steps, max / 100 * 80.
        assertEquals(max / 100f * 80, prefs.getFloat("vol", -1), 0);
        // A fresh launch sets the slider back to 80 from the saved "vol".
        assertEquals(80, find(screen(start()), SeekBar.class).getProgress());
    }

    @Test
    public void stopRestoresVolumeAndEndsService() throws Exception {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        MainActivity activity = start();

        find(screen(activity), Button.class).performClick();
        launched.pause().stop().destroy();

        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After stop, "volume" holds -1 rather than being absent, since the default of 0 is not
        // returned.
        assertEquals(-1, prefs.getInt("volume", 0));
        assertFalse(shadowOf(sensors).hasListener(activity, gravity));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(activity.isFinishing());
        // The thread ends on its own schedule, so the test waits up to two seconds before checking
        // it.
        bellThread(service).join(2000);
        assertFalse(bellThread(service).isAlive());
    }

    @Test
    public void leavingWithoutStopReleasesScreenAndDestroyedServiceEndsBell() throws Exception {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        MainActivity activity = start();

        // Leaving without stop must still drop sensor listeners, the binding and any registered
        // receivers.
        launched.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(activity, gravity));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        // The service is destroyed by hand because unbinding alone does not run its onDestroy
        // here.
        service.onDestroy();
        bellThread(service).join(2000);
        assertFalse(bellThread(service).isAlive());
    }

    @Test
    public void menuItemsShowPrivacyPolicyAndHomePage() {
        MainActivity activity = start();

        // Menu item ids 1 and 2 each load a page into the R.id.webview view.
        shadowOf(activity).clickMenuItem(1);
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("https://app.example/android_appli/ex/privacy_policy.html", shadowOf(page).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(2);
        page = activity.findViewById(R.id.webview);
        assertEquals("https://app.example/home/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void bellRingsOnZSwingWhileGravityLiesAlongZ() throws Exception {
        Sensor acceleration = addSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        start();
        // The shadow of the service's SoundPool records which resources were played.
        ShadowSoundPool pool = shadowOf((SoundPool) field(service, "mSePlayer"));
        // Confirms the raw sound resource exists and has at least one byte.
        assertTrue(app.getResources().openRawResource(R.raw.sound).read() >= 0);

        // None of these readings should ring: gravity along z with a small z swing of 0.8, then a
        // z swing of 5 while gravity lies along x or along y; each sleep gives the bell thread
        // time to act.
        read(gravity, new float[] {0, 0, 9.8f}, acceleration, 0.8f);
        Thread.sleep(700);
        read(gravity, new float[] {9.8f, 0, 0.5f}, acceleration, 5);
        Thread.sleep(700);
        read(gravity, new float[] {0, 9.8f, 0.5f}, acceleration, 5);
        Thread.sleep(700);
        assertFalse(pool.wasResourcePlayed(R.raw.sound));

        // A swing of 1.2 with gravity along z rings; a later swing of -1.2 under a slight tilt
        // must ring again, checked after clearing the record.
        read(gravity, new float[] {0, 0, 9.8f}, acceleration, 1.2f);
        awaitPlay(pool);
        read(gravity, new float[] {0, 1, 9.8f}, acceleration, -1.2f);
        pool.clearPlayed();
        awaitPlay(pool);
    }

    private static void awaitPlay(ShadowSoundPool pool) throws InterruptedException {
        // Polls for up to 20 times 100 ms, two seconds in all, since playback happens on the bell
        // thread.
        for (int i = 0; i < 20 && !pool.wasResourcePlayed(R.raw.sound); i++) {
            Thread.sleep(100);
        }
        assertTrue(pool.wasResourcePlayed(R.raw.sound));
    }

    @Test
    public void startCommandGoesForegroundWithNotification() {
        start();
        // Robolectric only records the start request, so the queued intent is passed to
        // onStartCommand directly.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("歩行者用ベル", manager.getNotificationChannel("service").getName().toString());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("service", notification.getChannelId());
        assertEquals("歩行者用ベル", shadowOf(notification).getContentTitle().toString());
        assertEquals("アプリを開始しました", shadowOf(notification).getContentText().toString());
        // The small icon must point to this drawable resource and load to a non-null drawable.
        assertEquals(R.drawable.ic_launcher_background, notification.getSmallIcon().getResId());
        assertTrue(notification.getSmallIcon().loadDrawable(app) != null);
    }
}
