/*
 * Checks that the preference screens opened from the running widget's settings button change the
 * widget, its managers and the stored preferences. Each test reaches SsyPreferenceActivity by
 * pressing the widget's settings button, opens sub-screens from their entries while pausing and
 * stopping the main screen, and comes back by restarting it, driving the activity lifecycle by
 * hand through ActivityController. forget runs before the start and after each test to close
 * recorded activities, drop the preference screens' static handler and remove the settings these
 * tests write. beforeStart also, by method name, records a server-side purchase for the rows test
 * or adds an accelerometer for the shake tests.
 */
package com.dorvator.floatingcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.ManualActivity;
import com.dorvator.floatingcontrol.activity.preference.*;
import com.dorvator.floatingcontrol.manager.*;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.*;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dorvator.floatingcontrol.manager.AppPreferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 to 23: the settings screens, reached from the widget's settings button, act on the running widget. */
public class SettingsJobsTest extends StartedAppTest {
    /**
     * Gives beforeStart the running test's method name.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * The shared AppPreferences instance, whose values stay between tests unless forget removes
     * them.
     */
    private final AppPreferences prefs = AppPreferences.getInstance();
    /**
     * The nine sub-screens that have entries on the main settings screen; the first test opens and
     * recreates each of them.
     */
    private static final java.util.List<Class<? extends Activity>> SUB_SCREENS = java.util.Arrays.asList(
            SsyPreferenceRowsActivity.class, SsyPreferenceFoldActivity.class, SsyPreferencePositionActivity.class,
            SsyPreferenceAlphaActivity.class, SsyPreferenceBackgroundActivity.class, SsyPreferenceShakeActivity.class,
            SsyPreferenceBadgeActivity.class, SsyPreferenceExportActivity.class, SsyPreferencePurchaseActivity.class);

    @Override
    protected void beforeStart() {
        forget();
        // A name starting with "rows" gets a purchase value on the server; a name containing
        // "Shake" gets an accelerometer sensor and feature, so the shake event sent later has a
        // sensor.
        if (name.getMethodName().startsWith("rows")) {
            // A purchase recorded on the server: the start's purchase check makes the user paid.
            FirebaseDatabase.getInstance().getReferenceFromUrl(CloudPrefManager.getInstance().getPrefPaidSpecificUrl(0)).setValue(-20130130L);
        } else if (name.getMethodName().contains("Shake")) {
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        }
    }

    @After
    public void closeScreens() {
        forget();
    }

    /** These settings as on a fresh install, and no screen open (a new process; ActivityManager2 outlives a test). */
    private void forget() {
        // Closing every recorded activity and nulling the static handler leave no screen or
        // handler from an earlier test.
        ActivityManager2.getInstance().closeAllActivities();
        BasePreferenceActivity._handler = null;
        // Each key a test here writes is removed, so the setting is read with its default again.
        for (String key : new String[] {KEY_SETTING_WIDGET_SIZE, KEY_SETTING_WIDGET_ALPHA, KEY_SETTING_KEEP_ALPHA,
                KEY_SETTING_BACKGROUND_IMAGE_URI, KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI, KEY_SETTING_CENTER_WIDGET,
                KEY_SETTING_CENTER_WIDGET_X, KEY_SETTING_CENTER_WIDGET_Y, KEY_SETTING_AUTO_FOLD, KEY_SETTING_AUTO_FOLD_OR_HIDE,
                KEY_SETTING_AUTO_FOLD_TIMER_DURATION, KEY_SETTING_SHAKE, KEY_SETTING_SHAKE_INTENSITY, KEY_SETTING_APP_ROW,
                KEY_SETTING_SINGLE_ROW, KEY_ETC_PAID_AD}) {
            prefs.removeKey(key);
        }
    }

    /** Job 20: every preference is shown and reaches the widget; every sub-screen and the manual open, and lead back. */
    @Test
    public void settingsButtonShowsEveryPreferenceAppliesItAndOpensEverySubScreen() {
        ActivityController<SsyPreferenceActivity> main = settings();
        for (String key : new String[] {KEY_SETTING_FOLD_ON_LAUNCH, KEY_SETTING_BOOT_UP, KEY_SETTING_STATUS_BAR,
                KEY_SETTING_VIBRATE, KEY_SETTING_BLINK, app.getString(R.string.pref_key_btn_logout)}) {
            // These keys are only checked to exist on the main screen.
            assertNotNull(key, pref(main, key));
        }
        View battery = widget().findViewById(R.id.tvBattery);
        // The first click on widget info hides the battery text; the second shows it again.
        click(main, KEY_SETTING_WIDGET_INFO);
        assertEquals(View.GONE, battery.getVisibility());
        click(main, KEY_SETTING_WIDGET_INFO);
        assertEquals(View.VISIBLE, battery.getVisibility());

        // Turning free movement off snaps the widget to an edge, so one of its coordinates is 0 or
        // the screen's width or height.
        click(main, KEY_SETTING_FREE_MOVEMENT);
        assertFalse(MovementManager.getInstance().isFreeMovement());
        WindowManager.LayoutParams at = MovementManager.getInstance().getWidgetParam();
        ScreenHelper display = ScreenHelper.getInstance();
        assertTrue(at.x == 0 || at.y == 0 || at.x == display.getScreenWidth() || at.y == display.getScreenHeight());
        click(main, KEY_SETTING_FREE_MOVEMENT);
        assertTrue(MovementManager.getInstance().isFreeMovement());

        for (Class<? extends Activity> sub : SUB_SCREENS) {
            // Each sub-screen's entry must start exactly that class.
            assertEquals(sub.getName(), started(main, entry(main, sub)).getComponent().getClassName());
            // Rotated, the screen is built again over the fragment that the system restores first.
            assertTrue(fragment(Robolectric.buildActivity(sub).setup().recreate()).isAdded());
        }
        // The main screen must also keep its fragment added after being recreated.
        assertTrue(fragment(Robolectric.buildActivity(SsyPreferenceActivity.class).setup().recreate()).isAdded());
        // The manual opened from settings is backed out of while the main screen is paused and
        // must start the settings screen again.
        Intent manual = started(main, pref(main, app.getString(R.string.pref_key_btn_manuals)));
        main.pause();
        Robolectric.buildActivity(ManualActivity.class, manual).setup().get().onBackPressed();
        assertEquals(SsyPreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 21: the size dialog previews a ratio, then saves it; transparency and background images change the widget. */
    @Test
    public void sizeTransparencyAndBackgroundImagesChangeTheWidget() {
        ActivityController<SsyPreferenceActivity> main = settings();
        DialogPreference size = (DialogPreference) pref(main, KEY_SETTING_WIDGET_SIZE);
        WidgetSizeManager sizes = WidgetSizeManager.getInstance();
        // The button size at ratio 1, taken before any change.
        int base = sizes.getBtnSizeMultiple(1);
        // Progress 100 previews ratio 1.5, so the button is base * 3 / 2; a base of 40 would give
        // 60.
        slide(main, size, 100);
        assertEquals(1.5f, sizes.getTempRatio(), 0f);
        assertEquals(base * 3 / 2, sizes.getBtnSizeMultiple(1));
        // Cancel resets the temporary ratio to -1 and restores the base size without writing the
        // preference.
        close(size, BUTTON_NEGATIVE);
        assertEquals(-1f, sizes.getTempRatio(), 0f);
        assertEquals(base, sizes.getBtnSizeMultiple(1));
        slide(main, size, 100);
        // OK stores 1.5, clears the temporary ratio and keeps the larger size; the summary shows
        // 150 % after five spaces.
        close(size, BUTTON_POSITIVE);
        assertEquals(1.5f, prefs.getFloat(KEY_SETTING_WIDGET_SIZE, 1f), 0f);
        assertEquals(-1f, sizes.getTempRatio(), 0f);
        assertEquals(base * 3 / 2, sizes.getBtnSizeMultiple(1));
        assertEquals("     150 %", size.getSummary().toString());

        // 53 % is 0.53f (0.5299999): shown and reopened as 53 %; kept while in use when asked.
        ActivityController<SsyPreferenceAlphaActivity> alpha = open(main, SsyPreferenceAlphaActivity.class);
        DialogPreference level = (DialogPreference) pref(alpha, KEY_SETTING_WIDGET_ALPHA);
        // Progress 28 is the 53 % step; the widget shows it as a preview while the dialog is open.
        slide(alpha, level, 28);
        assertEquals(0.53f, widget().getAlpha(), 0f);
        close(level, BUTTON_POSITIVE);
        assertEquals("     53 %", level.getSummary().toString());
        // After saving, the widget is back at alpha 1; it keeps 0.53 only once
        // KEY_SETTING_KEEP_ALPHA is turned on below.
        assertEquals(1f, widget().getAlpha(), 0f);
        click(alpha, level);
        // Reopening must put the bar back at 28, so the stored float maps to the same step despite
        // its rounding.
        assertEquals(28, ((SeekBar) level.getDialog().findViewById(R.id.seek_bar)).getProgress());
        close(level, BUTTON_NEGATIVE);
        click(alpha, KEY_SETTING_KEEP_ALPHA);
        assertEquals(0.53f, widget().getAlpha(), 0f);
        back(alpha, main);

        ActivityController<SsyPreferenceBackgroundActivity> images = open(main, SsyPreferenceBackgroundActivity.class);
        // The Uri is only a key for the shadow content resolver, which serves the red PNG that
        // pickImage registers for it.
        Uri red = Uri.parse("content://media/external/images/media/7");
        pickImage(images, KEY_SETTING_BACKGROUND_IMAGE_URI, red);
        // Kept: the widget read the picture (one it cannot read is dropped from the setting).
        assertEquals(red.toString(), prefs.getString(KEY_SETTING_BACKGROUND_IMAGE_URI));
        // The same picture as clock background must put a red bitmap behind the clock; pixel (1,
        // 1) is checked.
        pickImage(images, KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI, red);
        Bitmap clock = ((BitmapDrawable) widget().findViewById(R.id.widget_clock_bg).getBackground()).getBitmap();
        assertEquals(Color.RED, clock.getPixel(1, 1));
    }

    /** Job 22: the centre is set by dragging the widget (the dialog follows it) and is used on screen-on. */
    @Test
    public void positionIsSetByDraggingTheWidgetAndCentresItOnScreenOn() {
        ActivityController<SsyPreferencePositionActivity> position = open(settings(), SsyPreferencePositionActivity.class);
        // Opening the position screen leaves the widget folded.
        assertTrue(FoldManager.getInstance().isFolded());
        WindowManager.LayoutParams at = MovementManager.getInstance().getWidgetParam();
        // The widget's position before the dialog, which it must return to when the dialog closes.
        int x = at.x, y = at.y;
        // A stored centre of (150, 400) moves the widget there when the dialog opens, and the
        // dialog's message shows those numbers.
        prefs.putInt(KEY_SETTING_CENTER_WIDGET_X, 150);
        prefs.putInt(KEY_SETTING_CENTER_WIDGET_Y, 400);
        click(position, app.getString(R.string.pref_key_center_position));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(150, at.x);
        assertEquals(400, at.y);
        assertTrue(shows(dialog, 150, 400));

        // The finger rests 5 px inside the button: the widget's corner follows it to (200, 300).
        long t = SystemClock.uptimeMillis();
        View button = widget().findViewById(R.id.btnMain);
        // The move to (205, 305) less the 5 px press offset gives the (200, 300) that the dialog
        // must show after the drag.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 205, 305, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 205, 305, 0));
        idle(600);
        assertTrue(shows(dialog, 200, 300));
        // OK saves the dragged position as the centre and puts the widget back where it was before
        // the dialog.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(200, prefs.getInt(KEY_SETTING_CENTER_WIDGET_X));
        assertEquals(300, prefs.getInt(KEY_SETTING_CENTER_WIDGET_Y));
        assertEquals(x, at.x);
        assertEquals(y, at.y);

        // With centring on, a screen-off then screen-on broadcast moves the widget to the saved
        // centre.
        click(position, KEY_SETTING_CENTER_WIDGET);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(300);
        assertEquals(200, at.x);
        assertEquals(300, at.y);
    }

    /** Job 23: fold and auto-hide (refreshed by a long press on the main button); shake settings and the shake test. */
    @Test
    public void foldAndShakeSettingsReachTheWidget() throws InterruptedException {
        ActivityController<SsyPreferenceActivity> main = settings();
        ActivityController<SsyPreferenceFoldActivity> fold = open(main, SsyPreferenceFoldActivity.class);
        Preference mode = pref(fold, KEY_SETTING_AUTO_FOLD_OR_HIDE);
        // Unset, FoldManager folds; so says the summary.
        assertTrue(mode.getSummary().toString().endsWith(app.getString(R.string.label_setting_auto_fold)));
        CheckBoxPreference auto = (CheckBoxPreference) pref(fold, KEY_SETTING_AUTO_FOLD);
        assertFalse(auto.isChecked());
        // A long press on the main button turns auto-fold on in the preferences and in the
        // checkbox already on screen.
        press(R.id.btnMain, 800);
        assertTrue(prefs.getBoolean(KEY_SETTING_AUTO_FOLD));
        assertTrue(auto.isChecked());
        click(fold, mode);
        // Item 1 of the mode list is auto-hide.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(mode.getSummary().toString().endsWith(app.getString(R.string.label_setting_auto_hide)));
        DialogPreference timer = (DialogPreference) pref(fold, KEY_SETTING_AUTO_FOLD_TIMER_DURATION);
        // Step 3 of the timer bar is stored as 2.5f.
        slide(fold, timer, 3);
        close(timer, BUTTON_POSITIVE);
        assertEquals(2.5f, prefs.getFloat(KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 0f), 0f);
        back(fold, main);

        ActivityController<SsyPreferenceShakeActivity> shake = open(main, SsyPreferenceShakeActivity.class);
        click(shake, KEY_SETTING_SHAKE);
        assertTrue(prefs.getBoolean(KEY_SETTING_SHAKE));
        DialogPreference intensity = (DialogPreference) pref(shake, KEY_SETTING_SHAKE_INTENSITY);
        // Cancelled while the widget is hidden, the test shake gives way to shake-to-show.
        WidgetManager.getInstance().setVisibility(false);
        slide(shake, intensity, 1);
        close(intensity, BUTTON_NEGATIVE);
        assertEquals(ShakeManager.SHAKE_TYPE.SHOW, ShakeManager.getInstance().getShakeType());
        WidgetManager.getInstance().setVisibility(true);
        // With the widget shown, progress 4 arms a test shake; a reading of 40 on x with gravity
        // on z then brings the shake toast.
        slide(shake, intensity, 4);
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {40f, 0f, 9.8f}).build());
        idle(300);
        assertEquals(app.getString(R.string.msg_toast_shake), ShadowToast.getTextOfLatestToast());
        // Saving stores intensity 5 for progress 4 and ends the test shake, leaving the shake type
        // NONE.
        close(intensity, BUTTON_POSITIVE);
        assertEquals(5, prefs.getInt(KEY_SETTING_SHAKE_INTENSITY));
        assertEquals(ShakeManager.SHAKE_TYPE.NONE, ShakeManager.getInstance().getShakeType());
        back(shake, main);

        // Out of settings, the widget unfolded by a tap hides after 2.5 s, armed to come back with a shake.
        main.get().finish();
        main.pause().stop().destroy();
        press(R.id.btnMain, 50);
        // The countdown starts once the previous-app button has loaded its list (on its own thread).
        for (int i = 0; i < 100 && widget().getVisibility() != View.GONE; i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, widget().getVisibility());
        assertEquals(ShakeManager.SHAKE_TYPE.SHOW, ShakeManager.getInstance().getShakeType());
    }

    /** Job 23: the row count rebuilds the widget's rows; single-row mode keeps one row (index 0) shown as it changes. */
    @Test
    public void rowsSettingRebuildsTheWidgetRows() {
        // The purchase written in beforeStart must have made the user a subscriber before the rows
        // screen is opened.
        assertTrue(prefs.hasSubscribed());
        ActivityController<SsyPreferenceRowsActivity> rows = open(settings(), SsyPreferenceRowsActivity.class);
        ListPreference count = (ListPreference) pref(rows, KEY_SETTING_APP_ROW);
        CheckBoxPreference single = (CheckBoxPreference) pref(rows, KEY_SETTING_SINGLE_ROW);
        // Single-row mode stays disabled while only one row is set.
        assertFalse(single.isEnabled());
        // List items are zero-based, so three rows is item 2; shownRows lists each row's
        // visibility, 0 for VISIBLE and 8 for GONE.
        pickRows(rows, count, 3);
        assertEquals(3, prefs.getInt(KEY_SETTING_APP_ROW));
        assertEquals("[0, 0, 0]", shownRows());
        assertTrue(single.isEnabled());

        // Single-row mode keeps row 0 visible and hides the rest; at one row it is switched off
        // and disabled again.
        click(rows, single);
        assertEquals("[0, 8, 8]", shownRows());
        pickRows(rows, count, 2);
        assertEquals("[0, 8]", shownRows());
        pickRows(rows, count, 1);
        assertEquals("[0]", shownRows());
        assertFalse(prefs.getBoolean(KEY_SETTING_SINGLE_ROW));
        assertFalse(single.isEnabled());
    }

    /** Job 20: "Start on boot" starts the widget after a boot, and no longer once the user turns it off. */
    @Test
    public void startOnBootStartsTheWidgetUntilTurnedOff() {
        // With the service destroyed, a boot broadcast starts MainActivity with ACTION_APPEAR,
        // which then asks for the service.
        serviceController.destroy();
        PurchaseJobsTest.clearStarted();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        Intent appear = shadowOf(app).getNextStartedActivity();
        assertEquals(AppConstants.ACTION_APPEAR, appear.getAction());
        Robolectric.buildActivity(MainActivity.class, appear).setup();
        idle(1000);
        // The service MainActivity asked for is started, and the service manager must report it
        // running.
        startService(shadowOf(app).getNextStartedService());
        assertTrue(ServiceManager.getInstance().isServiceRunning());

        // Clicking the boot key turns start-on-boot off, so a second boot broadcast starts no
        // activity.
        click(settings(), KEY_SETTING_BOOT_UP);
        serviceController.destroy();
        PurchaseJobsTest.clearStarted();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers

    private ActivityController<SsyPreferenceActivity> settings() {
        // Pressing the widget's settings button starts the settings screen; the controller is
        // built from that intent.
        press(R.id.btnSettings, 50);
        return Robolectric.buildActivity(SsyPreferenceActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Opens a sub-screen from its entry on the main screen, which pauses behind it. */
    private <T extends Activity> ActivityController<T> open(ActivityController<SsyPreferenceActivity> main, Class<T> sub) {
        // Main pauses before the sub-screen is set up and stops after it, in the order a user's
        // navigation gives.
        Intent intent = started(main, entry(main, sub));
        main.pause();
        ActivityController<T> screen = Robolectric.buildActivity(sub, intent).setup();
        main.stop();
        idle(300);
        return screen;
    }

    /**
     * The sub-screen finishes and pauses, main restarts and resumes, then the sub-screen stops and
     * is destroyed.
     */
    private static void back(ActivityController<?> sub, ActivityController<SsyPreferenceActivity> main) {
        sub.get().finish();
        sub.pause();
        main.restart().start().resume();
        sub.stop().destroy();
        idle(300);
    }

    private static PreferenceFragment fragment(ActivityController<?> c) {
        return (PreferenceFragment) c.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static PreferenceScreen screen(ActivityController<?> c) {
        return fragment(c).getPreferenceScreen();
    }

    private static Preference pref(ActivityController<?> c, String key) {
        return screen(c).findPreference(key);
    }

    /**
     * Scans the root adapter for the preference whose intent names the target class; items without
     * an intent are skipped and no match fails the test.
     */
    private static Preference entry(ActivityController<?> c, Class<?> target) {
        ListAdapter items = screen(c).getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Intent intent = ((Preference) items.getItem(i)).getIntent();
            if (intent != null && target.getName().equals(intent.getComponent().getClassName())) {
                return (Preference) items.getItem(i);
            }
        }
        throw new AssertionError("no entry for " + target);
    }

    /**
     * Returns the next started activity after the click, which is null if the click started
     * nothing.
     */
    private Intent started(ActivityController<?> c, Preference preference) {
        click(c, preference);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(ActivityController<?> c, String key) {
        click(c, pref(c, key));
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    private static void click(ActivityController<?> c, Preference preference) {
        PurchaseJobsTest.click(fragment(c), preference);
    }

    /**
     * Opens the preference's dialog and moves its seek bar, which previews without saving.
     */
    private static void slide(ActivityController<?> c, DialogPreference preference, int progress) {
        click(c, preference);
        ((SeekBar) preference.getDialog().findViewById(R.id.seek_bar)).setProgress(progress);
    }

    /**
     * Presses a button on the preference's dialog, then idles 300 ms.
     */
    private static void close(DialogPreference preference, int button) {
        ((AlertDialog) preference.getDialog()).getButton(button).performClick();
        idle(300);
    }

    /**
     * The item index is the row count minus one; the 2 s idle gives the rows time to be rebuilt.
     */
    private static void pickRows(ActivityController<?> c, ListPreference count, int rows) {
        click(c, count);
        shadowOf((AlertDialog) count.getDialog()).clickOnItem(rows - 1);
        idle(2000);
    }

    /**
     * Visibilities of the shortcut rows in order, for example "[0, 8, 8]".
     */
    private static String shownRows() {
        ViewGroup rows = ShortcutManager.getInstance().getShortcutRows();
        java.util.List<Integer> shown = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(rows.getChildAt(i).getVisibility());
        }
        return shown.toString();
    }

    /**
     * True when the dialog's message ends with the position text formatted with x and y.
     */
    private boolean shows(AlertDialog dialog, int x, int y) {
        return shadowOf(dialog).getMessage().toString().endsWith(String.format(app.getString(R.string.msg_dialog_pos), x, y));
    }

    /** The system chooser hands back a red picture through its content Uri. */
    private void pickImage(ActivityController<?> c, String key, Uri uri) {
        // The 64 by 64 red PNG is registered for the Uri before the result arrives, so the screen
        // that reads it finds the picture.
        click(c, key);
        ShadowActivity.IntentForResult chooser = shadowOf(c.get()).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(c.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(300);
    }

    /** A finger held on a widget button for the given time: 50 ms is a tap, 800 ms a long press. */
    private void press(int id, long hold) {
        View v = widget().findViewById(id);
        long t = SystemClock.uptimeMillis();
        // The up event keeps the down time t, so the two form one gesture; the 600 ms idle
        // afterwards lets the tap or long press act.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(hold);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(600);
    }
}
