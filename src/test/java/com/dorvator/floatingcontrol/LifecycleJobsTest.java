package com.dorvator.floatingcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.ScreenHelper;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.FloatingControlService;
import com.dorvator.floatingcontrol.utils.IntentUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static com.dorvator.floatingcontrol.ButtonJobsTest.clearStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 5 and 35: notification and intent actions, hide/show and fold, moving, shake, locale change. */
public class LifecycleJobsTest extends StartedAppTest {

    @Rule
    public TestName name = new TestName();
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @Override
    protected void beforeStart() {
        stopLeftService();
        resetPrefs();
        if (name.getMethodName().startsWith("notification")) {
            AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_STATUS_BAR, true);
        }
        if (name.getMethodName().startsWith("shake")) {
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
            AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_SHAKE, true);
        }
    }

    @After
    public void stopAll() {
        stopLeftService();
        resetPrefs();
    }

    /** Job 2: the notification's appear blinks the shown widget; its settings action shows the hidden one. */
    @Test
    public void notificationAppearBlinksAndSettingsShowsTheWidget() {
        Notification n = notification();
        MainActivity appear = launch(saved(n.contentIntent));
        assertTrue(appear.isFinishing());
        assertTrue(WidgetManager.getInstance().isWidgetBlinking());

        doubleTap(R.id.btnMain);
        assertEquals(View.GONE, widget().getVisibility());
        Intent settings = saved(action(n, R.string.label_setting));
        assertEquals(AppConstants.ACTION_SHOW_SETTING, settings.getAction());
        Robolectric.buildActivity(SsyPreferenceActivity.class, settings).setup();
        idle(500);
        assertEquals(View.VISIBLE, widget().getVisibility());
    }

    /** Job 2: the notification's stop removes the notification and stops the service, up to the exit. */
    @Test
    public void notificationStopQuitsTheService() {
        Intent quit = saved(action(notification(), R.string.label_notification_stop));
        SecurityManager before = refuseExit();
        try {
            Robolectric.buildActivity(MainActivity.class, quit).setup();
            fail("quit did not reach System.exit");
        } catch (RuntimeException e) {
            Throwable t = e;
            while (!(t instanceof SecurityException)) t = t.getCause();
            assertEquals("exit 0", t.getMessage()); // killService(NONE) got as far as System.exit(0)
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notification());
    }

    /** Job 2: ACTION_RESTART stops the service and it comes back; a later stop from outside leaves it stopped. */
    @Test
    public void restartStopsTheServiceAndBringsItBack() {
        MainActivity restart = launch(IntentUtils.getRestartIntent(app));
        assertTrue(restart.isFinishing());
        comesBack();

        // An outside stop (stopService, or the system ending the service) is no restart: nothing is started.
        settleMains();
        clearStarted();
        serviceController.destroy();
        idle(500);
        assertFalse(ServiceManager.getInstance().isServiceRunning());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 2: ACTION_RECOVER shows its toast and starts the service. */
    @Test
    public void recoverShowsToastAndStartsTheService() {
        serviceController.destroy();
        MainActivity recover = launch(IntentUtils.getRecoverIntent(app));
        assertEquals(app.getString(R.string.msg_toast_recovered), ShadowToast.getTextOfLatestToast());
        startService(shadowOf(app).getNextStartedService());
        assertTrue(WidgetManager.getInstance().isWidgetViewVisible());
        assertTrue(recover.isFinishing());
    }

    /** Job 35: a locale change restarts the service with its toast. */
    @Test
    public void localeChangeRestartsTheServiceWithToast() {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(100);
        assertEquals(app.getString(R.string.msg_toast_locale_changed), ShadowToast.getTextOfLatestToast());
        comesBack();
    }

    /** Job 3: double tap hides the widget, appear shows it; the auto-hide countdown hides it. */
    @Test
    public void doubleTapHidesAndAppearShowsTheWidget() {
        doubleTap(R.id.btnMain);
        assertEquals(View.GONE, widget().getVisibility());
        assertTrue(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_WIDGET_HIDDEN));
        launch(saved(notification().contentIntent));
        assertEquals(View.VISIBLE, widget().getVisibility());

        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, true);
        AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE, 1);
        tap(R.id.btnMain);
        countdownRuns();
        idle(5500);
        assertEquals(View.GONE, widget().getVisibility());
    }

    /** Job 3: tap unfolds and folds; long press toggles auto-fold with a toast; the countdown bar runs, then folds. */
    @Test
    public void tapFoldsAndLongPressTogglesTheAutoFoldCountdown() {
        assertTrue(FoldManager.getInstance().isFolded());
        // At the default transparency (1.0) the folded widget has no fade step left to run.
        assertFalse(ServiceManager.getInstance().getHandler().hasMessages(48));
        AppPreferences.getInstance().putFloat(AppPreferences.KEY_SETTING_WIDGET_ALPHA, 0.8f);
        tap(R.id.btnMain);
        assertEquals(View.VISIBLE, widget().findViewById(R.id.widget_sll_top).getVisibility());
        tap(R.id.btnMain);
        assertEquals(View.GONE, widget().findViewById(R.id.widget_sll_top).getVisibility());
        idle(3000);
        assertEquals(0.8f, widget().getAlpha(), 0.001f);

        longPress(R.id.btnMain);
        assertTrue(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.label_enable_done).toLowerCase()));
        tap(R.id.btnMain);
        countdownRuns();
        assertFalse(FoldManager.getInstance().isFolded());
        idle(5500);
        assertTrue(FoldManager.getInstance().isFolded());
        assertEquals(View.INVISIBLE, widget().findViewById(R.id.widget_progress).getVisibility());

        longPress(R.id.btnMain);
        assertFalse(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.label_disable_done).toLowerCase()));
        tap(R.id.btnMain);
        idle(7000);
        assertFalse(FoldManager.getInstance().isFolded());
    }

    /** Job 4: a drag moves and stores the position; a rotation (only) rescales it; without free movement it sticks. */
    @Test
    public void dragMovesTheWidgetAndRotationRescalesIt() {
        // A drag that starts with a long press (which turns auto-fold on) moves it as well.
        drag(80, 120, 1000);
        assertPosition(80, 120);
        drag(50, 100, 50);
        assertPosition(50, 100);

        RuntimeEnvironment.setQualifiers("+night");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertPosition(50, 100);

        int w = ScreenHelper.getInstance().getScreenWidth();
        int h = ScreenHelper.getInstance().getScreenHeight();
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(h, ScreenHelper.getInstance().getScreenWidth());
        assertPosition((int) (h * (50 / (float) w)), (int) (w * (100 / (float) h)));

        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_FREE_MOVEMENT, false);
        MovementManager.getInstance().setFreeMovement(false);
        drag(30, 150, 50);
        assertPosition(0, 150);
    }

    /** Job 5: a shake shows the hidden widget or turns the flash off, also after a restart. */
    @Test
    public void shakeShowsTheWidgetAndTurnsTheFlashOff() {
        doubleTap(R.id.btnMain);
        assertEquals(View.GONE, widget().getVisibility());
        shake();
        launch(startedAppear());
        assertEquals(View.VISIBLE, widget().getVisibility());

        tap(R.id.btnMain);
        doubleTap(R.id.btnCamera);
        assertTrue(CameraFlashManager.getInstance().isFlashOn());
        shake();
        assertFalse(CameraFlashManager.getInstance().isFlashOn());

        launch(IntentUtils.getRestartIntent(app));
        comesBack();
        doubleTap(R.id.btnMain);
        shake();
        launch(startedAppear());
        assertEquals(View.VISIBLE, widget().getVisibility());
    }

    /** After a stop for restart: Android destroys the service; the APPEAR intent it sends starts a new one. */
    private void comesBack() {
        assertTrue(shadowOf(service).isStoppedBySelf());
        serviceController.destroy();
        assertFalse(ServiceManager.getInstance().isServiceRunning());
        MainActivity again = launch(startedAppear());
        idle(500);
        FloatingControlService old = service;
        startService(shadowOf(app).getNextStartedService());
        assertNotSame(old, service);
        assertEquals(View.VISIBLE, widget().getVisibility());
        assertTrue(again.isFinishing());
    }

    /** Waits until the countdown bar shows (it starts once the previous-app list has loaded in the background). */
    private void countdownRuns() {
        View bar = widget().findViewById(R.id.widget_progress);
        for (int i = 0; i < 30 && bar.getVisibility() != View.VISIBLE; i++) {
            LockSupport.parkNanos(30_000_000L);
            idle(100);
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    private void assertPosition(int x, int y) {
        assertEquals(x, MovementManager.getInstance().getWidgetParam().x);
        assertEquals(y, MovementManager.getInstance().getWidgetParam().y);
        assertEquals(x, AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_X));
        assertEquals(y, AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_Y));
    }

    /** Starts MainActivity, after Android has paused and destroyed the finished ones (whose onPause drops _handler). */
    private MainActivity launch(Intent intent) {
        if (mains.isEmpty()) mains.add(main);
        settleMains();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mains.add(controller);
        idle(500);
        return controller.get();
    }

    private void settleMains() {
        for (ActivityController<MainActivity> c : mains) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** The ACTION_APPEAR intent the app asked Android to start (other screens passed over). */
    private Intent startedAppear() {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (AppConstants.ACTION_APPEAR.equals(i.getAction())) return i;
        }
        fail("no ACTION_APPEAR started");
        return null;
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1826);
    }

    private PendingIntent action(Notification n, int label) {
        for (Notification.Action a : n.actions) {
            if (app.getString(label).contentEquals(a.title)) return a.actionIntent;
        }
        return null;
    }

    private static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    private void shake() {
        // The detector drops a shake that comes within 500 ms of the last one by the wall clock.
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {40f, 0f, 9.8f}).build());
        idle(1000);
    }

    private static void touch(View v, long down, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void press(int id, long holdMs) {
        View v = widget().findViewById(id);
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, 5, 5);
        idle(holdMs);
        touch(v, down, MotionEvent.ACTION_UP, 5, 5);
    }

    private void tap(int id) {
        press(id, 50);
        idle(500);
    }

    private void doubleTap(int id) {
        press(id, 50);
        idle(80);
        tap(id);
    }

    private void longPress(int id) {
        press(id, 1000);
        idle(300);
    }

    /** Drags the main button, held holdMs first, so that the widget's corner lands at (x, y) (5 px finger offset). */
    private void drag(int x, int y, long holdMs) {
        View v = widget().findViewById(R.id.btnMain);
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, 5, 5);
        idle(holdMs);
        touch(v, down, MotionEvent.ACTION_MOVE, 5 + x / 2f, 5 + y / 2f);
        idle(200);
        touch(v, down, MotionEvent.ACTION_MOVE, 5 + x, 5 + y);
        touch(v, down, MotionEvent.ACTION_UP, 5 + x, 5 + y);
        idle(500);
    }

    /** App state is static and outlives a test: stop a service left running and drop MainActivity's handler. */
    private static void stopLeftService() {
        if (ServiceManager.getInstance().isServiceRunning() && ServiceManager.getInstance().getService() != null) {
            ServiceManager.getInstance().getService().onDestroy();
        }
        MainActivity._handler = null;
    }

    private static void resetPrefs() {
        for (String key : new String[] {AppPreferences.KEY_SETTING_STATUS_BAR, AppPreferences.KEY_SETTING_AUTO_FOLD,
                AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE, AppPreferences.KEY_SETTING_SHAKE,
                AppPreferences.KEY_SETTING_FREE_MOVEMENT, AppPreferences.WIDGET_FOLDED, AppPreferences.KEY_WIDGET_HIDDEN,
                AppPreferences.KEY_WIDGET_POS_X, AppPreferences.KEY_WIDGET_POS_Y}) {
            AppPreferences.getInstance().removeKey(key);
        }
        MovementManager.getInstance().setFreeMovement(true);
    }
}
