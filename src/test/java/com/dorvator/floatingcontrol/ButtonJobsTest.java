/*
 * Robolectric tests that drive the floating widget's fixed buttons (home, dial, ring, settings,
 * off and previous app) with synthetic touch sequences, then check the activities started, the
 * broadcasts sent, system service state and stored preferences. The gesture helpers build
 * MotionEvents that share one static down time and pause between events, so a tap, double tap,
 * long press, double long press or swipe reaches the widget's listener as timed input. Fake apps
 * are installed before the app starts, and button() unfolds the widget before handing back a
 * button. Most tests first hit a permission or chooser prompt shown through InvisibleActivity,
 * answer its dialog, and only then check the granted behaviour.
 */
package com.dorvator.floatingcontrol;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.adapter.ShortcutAdapter;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.PrevAppManager;
import com.dorvator.floatingcontrol.manager.RecordingManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.SsyAccessibilityService;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.TelephonyUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13, 14, 16 and 17: the widget's fixed buttons, driven by touches on the widget. */
public class ButtonJobsTest extends StartedAppTest {
    /**
     * Down time shared by every event of one gesture, as MotionEvent expects; presses and swipe
     * set it just before each ACTION_DOWN.
     */
    private static long downAt;

    /**
     * Two dialers and two SMS handlers give each pick list more than one candidate, while notes
     * answers only the launcher intent and can stand in as a substitute app.
     */
    @Override
    protected void beforeStart() {
        // Each dialer gets an ACTION_DIAL filter with no data and one with the tel scheme, so it
        // matches dial intents with or without a tel: URI.
        installApp("com.example.dialer1", filter(Intent.ACTION_DIAL, null), filter(Intent.ACTION_DIAL, "tel"));
        installApp("com.example.dialer2", filter(Intent.ACTION_DIAL, null), filter(Intent.ACTION_DIAL, "tel"));
        installApp("com.example.sms1", filter(Intent.ACTION_VIEW, "sms"));
        installApp("com.example.sms2", filter(Intent.ACTION_VIEW, "sms"));
        installApp("com.example.notes");
        // As on a fresh device, usage access is not granted yet.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    @After
    public void stopService() {
        // The static sDialSupported outlives a single test, so it is put back to true; the service
        // controller is destroyed only when a test created one.
        TelephonyUtils.sDialSupported = true;
        if (serviceController != null) serviceController.destroy();
    }

    // ---- gestures as SsySwipeTouchListener receives them from the widget's views

    static void send(View v, int action, float x, float y) {
        // metaState is 0, and the event is recycled right after dispatch, so each call uses a new
        // pooled event.
        MotionEvent e = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** One press of v for each hold time, 80 ms apart: two short ones make a double tap. */
    static void presses(View v, long... holds) {
        // Each hold is one press: down, wait the hold time, up, then an 80 ms gap before the next
        // press. The closing 400 ms idle lets whatever the listener posted run before the caller
        // asserts.
        for (long hold : holds) {
            downAt = SystemClock.uptimeMillis();
            send(v, MotionEvent.ACTION_DOWN, 40, 40);
            idle(hold);
            send(v, MotionEvent.ACTION_UP, 40, 40);
            idle(80);
        }
        idle(400);
    }

    static void tap(View v) {
        presses(v, 30);
    }

    static void doubleTap(View v) {
        presses(v, 30, 30);
    }

    static void longPress(View v) {
        // The hold outlasts LONG_CLICK_TIMEOUT by 200 ms, so the press crosses the long-click
        // threshold.
        presses(v, AppConstants.LONG_CLICK_TIMEOUT + 200);
    }

    static void doubleLongPress(View v) {
        // A short press followed by a long one, which is what the ring and main buttons treat as a
        // double long press.
        presses(v, 30, AppConstants.LONG_CLICK_TIMEOUT + 200);
    }

    static void swipe(View v, float dx, float dy) {
        downAt = SystemClock.uptimeMillis();
        send(v, MotionEvent.ACTION_DOWN, 40, 40);
        // Four moves 10 ms apart, each a quarter of the way. With dx 80 the x values are 60, 80,
        // 100 and 120, and the up event lands at 120.
        for (int i = 1; i <= 4; i++) {
            idle(10);
            send(v, MotionEvent.ACTION_MOVE, 40 + dx * i / 4, 40 + dy * i / 4);
        }
        send(v, MotionEvent.ACTION_UP, 40 + dx, 40 + dy);
        idle(400);
    }

    // ---- device set-up and the system's side

    static IntentFilter filter(String action, String scheme) {
        IntentFilter f = new IntentFilter(action);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would
        // never match. A null scheme leaves the filter without any data spec.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            f.addDataScheme(scheme);
        }
        return f;
    }

    static void installApp(String pkg, IntentFilter... filters) {
        // Registers the package with its name as its label and one activity, pkg.Main, which has a
        // MAIN/LAUNCHER filter plus any extra filters passed in.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        for (IntentFilter f : filters) {
            packages.addIntentFilterForActivity(main, f);
        }
    }

    /** A button of the widget, unfolded first as a user would. */
    static View button(int id) {
        View widget = WidgetManager.getInstance().getWidgetView();
        // Tapping the main button while folded unfolds the widget, so the returned button is on
        // screen.
        if (FoldManager.getInstance().isFolded()) {
            tap(widget.findViewById(R.id.btnMain));
        }
        return widget.findViewById(id);
    }

    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one. A
        // missing intent becomes an empty Intent, so assertions on action, extras or component
        // fail without a NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? new Intent() : intent;
    }

    static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    static int mode(Intent invisible) {
        // Returns -1 when the intent carries no mode extra.
        return invisible.getIntExtra(AppConstants.EXTRA_INVISIBLE_MODE, -1);
    }

    static String target(Intent intent) {
        return intent.getComponent() == null ? null : intent.getComponent().getPackageName();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Creates, starts and resumes the activity, then idles 100 ms so work it posts can run.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Runs the main looper while the app's worker threads finish their part. */
    protected static void waitFor(BooleanSupplier done) {
        // At most 200 rounds of a 100 ms idle plus 50 ms of real sleep, about 10 s of wall time.
        // If the condition never holds, it returns quietly and the caller's next assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void clickDialog(int which) {
        // Acts on the most recently shown AlertDialog, so the dialog must already be open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    // ---- jobs

    @Test
    public void homeAndRecentsGoThroughTheAccessibilityServiceOnceItIsEnabled() {
        // Without an enabled accessibility service, a tap asks for it through the
        // DIALOG_ACCESSIBILITY prompt, whose positive button opens the system accessibility
        // settings.
        View home = button(R.id.btnHome);
        clearStarted();
        tap(home);
        Intent ask = nextStarted();
        assertEquals(InvisibleActivity.MODE.DIALOG_ACCESSIBILITY.getValue(), mode(ask));
        open(InvisibleActivity.class, ask);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        // Marks the app's service enabled in secure settings and calls onServiceConnected by
        // reflection, as the system would once it binds.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, SsyAccessibilityService.class).flattenToString());
        ServiceController<SsyAccessibilityService> a11y = Robolectric.buildService(SsyAccessibilityService.class).create();
        ReflectionHelpers.callInstanceMethod(a11y.get(), "onServiceConnected");
        tap(home);
        doubleTap(home);
        swipe(home, 0, 80);
        // A tap, a double tap and a downward swipe yield HOME, RECENTS and RECENTS, in that order.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(a11y.get()).getGlobalActionsPerformed());

        // Clearing earlier broadcasts makes index 0 the one sent by the upward swipe.
        shadowOf(app).clearBroadcastIntents();
        swipe(home, 0, -80);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        a11y.destroy();
    }

    @Test
    public void dialPicksADefaultPhoneAppThatALongPressClears() {
        View dial = button(R.id.btnDial);
        clearStarted();
        tap(dial);
        // With no default phone app stored, a tap opens the chooser mode, and InvisibleActivity
        // starts ACTION_PICK_ACTIVITY for a result.
        Intent chooser = nextStarted();
        assertEquals(InvisibleActivity.MODE.DIALOG_CHOOSER.getValue(), mode(chooser));
        InvisibleActivity invisible = open(InvisibleActivity.class, chooser);
        Intent pick = shadowOf(invisible).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        shadowOf(invisible).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.example.dialer2", "com.example.dialer2.Main")));
        // The pick result names dialer2, and confirming the dialog launches it. The next plain tap
        // launches dialer2 again without a chooser.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.example.dialer2", target(nextStarted()));

        tap(dial);
        assertEquals("com.example.dialer2", target(nextStarted()));

        doubleTap(dial);
        // A double tap on dial opens the chooser for the SMS type instead.
        assertEquals(LaunchUtils.DefalutsLaunchType.SMS,
                nextStarted().getSerializableExtra(AppConstants.EXTRA_INVISIBLE_CHOOSER_TYPE));

        longPress(dial);
        // The long press opens a confirmation. Accepting it clears the stored PHONE default, so
        // the next tap falls back to the chooser.
        open(InvisibleActivity.class, nextStarted());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppPreferences.getInstance().isDefaultSet(LaunchUtils.DefalutsLaunchType.PHONE));
        tap(dial);
        assertEquals(InvisibleActivity.MODE.DIALOG_CHOOSER.getValue(), mode(nextStarted()));
    }

    @Test
    public void withoutTelephonyTheDialButtonLaunchesTheChosenSubstitute() {
        // With phone type NONE, dial opens AddShortcutActivity instead of a dialer chooser.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        View dial = button(R.id.btnDial);
        clearStarted();
        tap(dial);
        AddShortcutActivity picker = open(AddShortcutActivity.class, nextStarted());
        pickerRow(picker, "com.example.notes").findViewById(R.id.list_add_shortcut_btn).performClick();
        picker.findViewById(R.id.add_shortcut_btn_ok).performClick();
        idle(500);

        // The chosen substitute's package is kept as the dial button's tag, and a tap launches
        // that package.
        assertEquals("com.example.notes", dial.getTag());
        clearStarted();
        tap(dial);
        assertEquals("com.example.notes", target(nextStarted()));

        // A double tap edits the substitute: the one in use is ticked and can be swapped.
        clearStarted();
        doubleTap(dial);
        picker = open(AddShortcutActivity.class, nextStarted());
        View notes = pickerRow(picker, "com.example.notes");
        assertTrue(((CheckBox) notes.findViewById(R.id.list_add_shortcut_cb)).isChecked());
        // Pressing the ticked notes row's button and then sms1's, before OK, swaps the substitute
        // to sms1.
        notes.findViewById(R.id.list_add_shortcut_btn).performClick();
        pickerRow(picker, "com.example.sms1").findViewById(R.id.list_add_shortcut_btn).performClick();
        picker.findViewById(R.id.add_shortcut_btn_ok).performClick();
        idle(500);
        clearStarted();
        tap(dial);
        assertEquals("com.example.sms1", target(nextStarted()));
    }

    /** The picker's row for the package, scrolled into view once the list has loaded. */
    private static View pickerRow(AddShortcutActivity picker, String packageName) {
        RecyclerView list = picker.findViewById(R.id.add_shortcut_rv);
        // The list loads off the main thread, so this waits for a non-empty adapter before
        // searching it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        ShortcutAdapter adapter = (ShortcutAdapter) list.getAdapter();
        int row = 0;
        // A linear search by package. If the package is not listed, get runs past the end and
        // throws IndexOutOfBoundsException.
        while (!packageName.equals(adapter.getAppList().get(row).getPackageName())) {
            row++;
        }
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled in and given 100 ms first.
        list.scrollToPosition(row);
        idle(100);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    @Test
    public void ringCyclesTheRingerMutesMusicSetsVolumeAndTogglesDoNotDisturb() {
        View ring = button(R.id.btnRing);
        AudioManager audio = app.getSystemService(AudioManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        clearStarted();
        tap(ring);
        // Without notification policy access, a tap asks for it through DIALOG_DONOTDISTURB.
        assertEquals(InvisibleActivity.MODE.DIALOG_DONOTDISTURB.getValue(), mode(nextStarted()));

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Once access is granted, taps cycle the ringer from normal to vibrate to silent and back
        // to normal.
        tap(ring);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The second child of the button's parent holds the ringer icon, and after the first tap
        // it shows icon_vibrate.
        View icon = ((ViewGroup) ring.getParent()).getChildAt(1);
        assertEquals(R.drawable.icon_vibrate, shadowOf(icon.getBackground()).getCreatedFromResId());
        tap(ring);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tap(ring);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A double tap mutes music from 7 to 0 and the next one restores 7. A right swipe then
        // raises it one step to 8, and a left swipe lowers it back to 7.
        doubleTap(ring);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        doubleTap(ring);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        swipe(ring, 60, 0);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        swipe(ring, -60, 0);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Double long presses toggle the interruption filter to alarms-only and then back to all.
        doubleLongPress(ring);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
        doubleLongPress(ring);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void longPressOnRingRecordsAudioUntilTheNextLongPress() {
        View ring = button(R.id.btnRing);
        // The fourth child of the ring button's parent is the recording indicator.
        View indicator = ((ViewGroup) ring.getParent()).getChildAt(3);
        longPress(ring);
        assertTrue(RecordingManager.getInstance().isRecording());
        // Recordings go under DIR_MAIN/DIR_RECORD on external storage. The directory must exist
        // after the first long press, and the toast names that path followed by a slash.
        File folder = new File(Environment.getExternalStorageDirectory(), AppConstants.DIR_MAIN + "/" + AppConstants.DIR_RECORD);
        assertTrue(folder.isDirectory());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(folder.getPath() + "/"));
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // The second long press stops recording and hides the indicator again.
        longPress(ring);
        assertFalse(RecordingManager.getInstance().isRecording());
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void settingsOpensAndOffQuitsUpToTheServiceStop() {
        clearStarted();
        tap(button(R.id.btnSettings));
        assertEquals(SsyPreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(button(R.id.btnOff));
        open(InvisibleActivity.class, nextStarted());
        // refuseExit swaps in a security manager that turns System.exit into a SecurityException
        // whose message is "exit 0"; the previous manager is restored in finally.
        SecurityManager previous = refuseExit();
        try {
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            // Reached only if accepting the quit dialog returns without trying to exit.
            throw new AssertionError("the quit path did not reach System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the service stopped itself and left no post-kill action pending.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ServiceManager.POST_FINISH_ACTION.NONE, ServiceManager.getInstance().getPostKillAction());
    }

    @Test
    public void offDoubleTapRestartsTheService() {
        doubleTap(button(R.id.btnOff));
        open(InvisibleActivity.class, nextStarted());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(service).isStoppedBySelf());

        clearStarted();
        // Destroying the self-stopped service starts MainActivity. Setting that activity up starts
        // the service again, and that start request is then delivered to a new service.
        serviceController.destroy();
        Intent appear = nextStarted();
        assertEquals(MainActivity.class.getName(), appear.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, appear).setup();
        idle(1000);
        startService(shadowOf(app).getNextStartedService());
        assertTrue(ServiceManager.getInstance().isServiceRunning());
    }

    @Test
    public void previousAppNeedsUsageAccessThenLaunchesListsAndPins() {
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        // Foreground events for sms1, dialer1 and notes, 120 s, 60 s and 1 s ago, make notes the
        // latest.
        shadowOf(usage).addEvent("com.example.sms1", now - 120000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.dialer1", now - 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.notes", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        View prev = button(R.id.btnPrevApp);
        clearStarted();
        tap(prev);
        Intent ask = nextStarted();
        // Without usage access, a tap asks for it through DIALOG_USAGE, whose positive button
        // opens usage access settings for a result.
        assertEquals(InvisibleActivity.MODE.DIALOG_USAGE.getValue(), mode(ask));
        InvisibleActivity prompt = open(InvisibleActivity.class, ask);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        // Access is granted before the settings result is delivered, so the prompt finds it
        // allowed on return.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(prompt).receiveResult(settings, Activity.RESULT_OK, null);
        // Unfolds the widget again if it is folded. The previous-app tag is filled in
        // asynchronously, and it names dialer1, not notes, the latest foreground app.
        button(R.id.btnPrevApp);
        waitFor(() -> prev.getTag() != null);
        assertEquals("com.example.dialer1", prev.getTag());

        tap(prev);
        assertEquals("com.example.dialer1", target(nextStarted()));

        doubleTap(prev);
        // A double tap shows the strip of previous apps, here with two entries.
        ViewGroup strip = widget().findViewById(R.id.widget_ll_prev);
        assertEquals(2, strip.getChildCount());

        // A double long press on the main button stores notes as the quick-switch app and tags the
        // selected-app view with it.
        doubleLongPress(widget().findViewById(R.id.btnMain));
        assertEquals("com.example.notes", AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_QUICK_SWITCH));
        assertEquals("com.example.notes", widget().findViewById(R.id.widget_v_selected_app).getTag());

        // After a swipe to the second app, the other apps are removed.
        swipe(prev, -80, 0);
        // A left swipe moves the previous-app index off 0. Removing dialer1 and sms1 then empties
        // the list once its update thread has run.
        waitFor(() -> PrevAppManager.getInstance().getPrevIdx() != 0);
        shadowOf(app.getPackageManager()).removePackage("com.example.dialer1");
        shadowOf(app.getPackageManager()).removePackage("com.example.sms1");
        waitFor(() -> PrevAppManager.getInstance().getPrevAppList().isEmpty());
        // Shown by the swipe: a double tap hides the list, the next shows it afresh from the emptied list.
        doubleTap(prev);
        doubleTap(prev);
        assertEquals(0, PrevAppManager.getInstance().getPrevIdx());
    }
}
