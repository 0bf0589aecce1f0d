/*
 * Checks two groups of floating-widget behaviour with the app running under Robolectric:
 * notification badge counts, and the status readouts (battery, date, volume, network) together
 * with screen-off and screen-on handling. Each test plays the system through shadows and
 * broadcasts, such as notifications posted to the listener service, usage events, and battery,
 * date, connectivity and screen broadcasts. It then runs the main looper and checks the widget's
 * views. beforeStart clears the static maps and preferences the app keeps and installs two
 * launchable packages, and every test ends by destroying the service, so no test sees another's
 * counts or receivers. The assertions depend on how much simulated time the settle, tap and idle
 * calls let pass.
 */
package com.dorvator.floatingcontrol;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.*;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.*;

import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceBadgeActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.*;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;
import com.dorvator.floatingcontrol.utils.AppListJson;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static com.dorvator.floatingcontrol.manager.AppPreferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 (notification badges) and 19 (status shown on the widget; screen off and on). */
public class BadgeStatusJobsTest extends StartedAppTest {
    /**
     * substring(12) of "com.example.chat" is "chat", which install uses as the app label.
     */
    private static final String CHAT = "com.example.chat", MAIL = "com.example.mail";
    /**
     * Created in beforeStart and reused by post and the tests to add, cancel and read active
     * notifications.
     */
    private SsyNotificationListenerService listener;

    @Override
    protected void beforeStart() {
        // A new process holds no counts, keys, buffered notifications or listener from an earlier run,
        // and the widget starts folded and shown, without auto fold or reappearing.
        MainApplication.setTempBadgeMap(null);
        NotificationHelper.mNotificationMap.clear();
        SsyNotificationListenerService.mStartupNotifications = null;
        SsyNotificationListenerService.mHandler = null;
        for (String key : new String[] {WIDGET_FOLDED, KEY_WIDGET_HIDDEN,
                KEY_SETTING_AUTO_FOLD, KEY_SETTING_AUTO_FOLD_OR_HIDE,
                KEY_SETTING_REAPPEAR, KEY_SETTING_SINGLE_ROW, KEY_SETTING_SHAKE}) {
            AppPreferences.getInstance().removeKey(key);
        }
        // Each package gets a launcher activity, so both appear as launchable apps.
        install(CHAT);
        install(MAIL);
        AppPreferences.getInstance().putBoolean(KEY_SETTING_SHOW_BADGE, true);
        // Button slot (0, 0) holds CHAT, which makes it the view that shortcut() returns.
        AppPreferences.getInstance().putString(ButtonTagUtils.wrapperGenerateKeyForAppBtn(0, 0),
                ButtonTagUtils.wrapperGenerateValueFromPkgList(CHAT));
        // A fresh install: no badge apps chosen yet, so every app counts.
        AppPreferences.getInstance().removeKey(AppListJson.wrapperGenerateKeyForAppBtn(298, 76));
        // Notification access is on: Android binds the listener at boot, and one notification is showing.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, SsyNotificationListenerService.class).flattenToString());
        // Built through Robolectric so its shadow can hold active notifications; the CHAT
        // notification (id 1) is added before onListenerConnected, so the connect finds it already
        // showing.
        listener = Robolectric.buildService(SsyNotificationListenerService.class).create().get();
        shadowOf(listener).addActiveNotification(CHAT, 1, message());
        listener.onListenerConnected();
    }

    @After
    public void stopService() {
        // Runs after every test, so the service's receivers and handlers do not carry over into
        // the next test.
        serviceController.destroy();
    }

    /** Job 18: with the default choice of apps, counts show on the shortcut and the drawer button;
     *  a launch or a double tap clears and cancels. */
    @Test
    public void badgesShowOnTheWidgetAndClearOnLaunchOrDoubleTap() {
        // Gives the loader threads time to count the notification that was showing at connect.
        settle(1000);
        View chat = shortcut(), drawer = widget().findViewById(R.id.btnAllapps);
        // CHAT's single notification from beforeStart shows as 1 on its shortcut.
        assertBadge("1", chat);
        // MAIL has no shortcut, so its count goes to the drawer button, which shows the sum over
        // apps: 1 for CHAT plus 1 for MAIL is 2. The 2 passed here is the notification id, not a
        // count.
        post(MAIL, 2);
        assertBadge("2", drawer);

        // The widget starts folded, so the main button is tapped to open it before the shortcut
        // can be used.
        tap(widget().findViewById(R.id.btnMain), 1);
        tap(chat, 1);
        assertEquals(CHAT, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertBadge(null, chat);
        assertBadge("1", drawer);
        // Launching CHAT cancelled its notification, so only MAIL's remains.
        assertEquals(1, listener.getActiveNotifications().length);

        // A double tap on the drawer clears its badge and cancels every remaining notification.
        tap(drawer, 2);
        assertBadge(null, drawer);
        assertEquals(0, listener.getActiveNotifications().length);
    }

    /** Job 18: a notification the user removes takes the app's count down once the app is seen in front. */
    @Test
    public void removedNotificationLowersTheCountWhenTheAppIsSeen() {
        settle(1000);
        // A second CHAT notification (id 2) raises the count to 2.
        StatusBarNotification second = post(CHAT, 2);
        assertBadge("2", shortcut());
        // The user's removal: the notification is cancelled and the listener is told, yet the
        // badge still reads 2 at this point.
        listener.cancelNotification(second.getKey());
        listener.onNotificationRemoved(second);
        assertEquals(0, listener.getActiveNotifications().length);

        View main = widget().findViewById(R.id.btnMain);
        // Opens the widget and records CHAT as moved to the foreground, then taps the main button
        // again; the 2500 ms settle lets the lowered count reach the shortcut.
        tap(main, 1);
        foreground(CHAT);
        settle(1500);
        tap(main, 1);
        settle(2500);
        assertBadge(null, shortcut());
    }

    /** Job 18: the badge screen shows the access state, recounts on return from the access settings, and chooses which apps count. */
    @Test
    public void badgeScreenShowsAccessAndChoosesTheApps() {
        settle(1000);
        SsyPreferenceBadgeActivity screen = Robolectric.buildActivity(SsyPreferenceBadgeActivity.class).setup().get();
        PreferenceFragment f = fragment(screen);
        // The listener setting written in beforeStart names the app's service, so the summary ends
        // with the enabled label.
        assertTrue(summary(f).endsWith(app.getString(R.string.label_enable_state)));
        assertTrue(((CheckBoxPreference) f.findPreference(KEY_SETTING_SHOW_BADGE)).isChecked());
        // Back from the access settings, the showing notification is counted, and its key recorded, once.
        click(f, f.findPreference(app.getString(R.string.pref_key_btn_noti)));
        // Plays the return from the access settings with RESULT_OK, after which the recount is
        // checked.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(100);
        assertBadge("1", shortcut());
        assertEquals(1, NotificationHelper.mNotificationMap.get(CHAT).size());

        // Choosing badge apps opens AddShortcutActivity for result; the reply below selects MAIL
        // only.
        click(f, f.findPreference(app.getString(R.string.pref_key_btn_badge_apps)));
        ShadowActivity.IntentForResult choose = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddShortcutActivity.class.getName(), choose.intent.getComponent().getClassName());
        // The selection comes back in the "selected" extra, encoded with the same AppListJson
        // format that stores app lists.
        shadowOf(screen).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("selected",
                AppListJson.wrapperGenerateValueFromAppList(new ArrayList<>(Arrays.asList(MAIL)))));
        assertEquals(Arrays.asList(MAIL), BadgeManager.getInstance().getBadgeSelectionApps());
        post(CHAT, 3);
        post(MAIL, 4);
        // With only MAIL chosen, CHAT's new notification (id 3) does not show on its shortcut, and
        // the drawer shows only MAIL's one notification.
        assertBadge(null, shortcut());
        assertBadge("1", widget().findViewById(R.id.btnAllapps));

        // Without access the screen says so, and the switch cannot be used.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        f = fragment(Robolectric.buildActivity(SsyPreferenceBadgeActivity.class).setup().get());
        assertTrue(summary(f).endsWith(app.getString(R.string.label_disable_state)));
        assertFalse(f.findPreference(KEY_SETTING_SHOW_BADGE).isEnabled());
    }

    /** Job 19: battery level and charging, the date, the volume ticks, a toast when the network is lost. */
    @Test
    public void widgetShowsBatteryDateVolumeAndNetworkLoss() {
        TextView battery = widget().findViewById(R.id.tvBattery);
        View charge = widget().findViewById(R.id.widget_iv_battery_charge);
        // Level 85 on AC power shows "85%" and the charging icon; level 100 unplugged shows "FULL"
        // and hides the icon.
        battery(85, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("85%", battery.getText().toString());
        assertEquals(View.VISIBLE, charge.getVisibility());
        battery(100, 0);
        assertEquals("FULL", battery.getText().toString());
        assertEquals(View.GONE, charge.getVisibility());

        TextView date = widget().findViewById(R.id.tvDate);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1; on 5 March the expected prefix is "3/5 ".
        String today = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + " ";
        assertTrue(date.getText().toString().startsWith(today));
        // The text is blanked first, so the assertion below proves that the date broadcast rewrote
        // it.
        date.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle(100);
        assertTrue(date.getText().toString().startsWith(today));
        // A time-zone change that moves the local date (the two zones are 26 hours apart) shows the new date.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc zone names invert the sign: Etc/GMT+12 is 12 hours behind UTC and Etc/GMT-14 is
            // 14 hours ahead.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            idle(100);
            assertEquals(dateText(), date.getText().toString());
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            idle(100);
            assertEquals(dateText(), date.getText().toString());
        } finally {
            // The JVM default zone is shared by the whole process, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }

        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume ticks are the third child of the ring button's parent.
        ViewGroup ticks = (ViewGroup) ((ViewGroup) widget().findViewById(R.id.btnRing).getParent()).getChildAt(2);
        volume(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // At the stream's maximum every tick is lit; at index 1 exactly one is.
        assertEquals(ticks.getChildCount(), litTicks(ticks));
        volume(1);
        assertEquals(1, litTicks(ticks));

        NetworkInfo up = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // The first call sets the network as up. The repeat with the same state, after the toast
        // record is reset, must show no toast, and only the change to no network shows the
        // warning.
        network(up);
        ShadowToast.reset();
        network(up);
        assertNull(ShadowToast.getTextOfLatestToast());
        network(null);
        assertEquals(app.getString(R.string.msg_toast_no_network_warning), ShadowToast.getTextOfLatestToast());

        // The service's stop leaves no status receiver registered; the next start registers each once.
        String[] actions = {Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_SCREEN_OFF, Intent.ACTION_DATE_CHANGED,
                ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_HEADSET_PLUG};
        serviceController.destroy();
        for (String action : actions) assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        // A fresh launch of MainActivity requests the service again, and the start intent it
        // leaves behind is then started.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        startService(shadowOf(app).getNextStartedService());
        // Exactly one receiver per action shows the restart did not register any twice; the
        // battery update after it shows the new receivers work.
        for (String action : actions) assertEquals(action, 1, shadowOf(app).getReceiversForIntent(new Intent(action)).size());
        battery(42, 0);
        assertEquals("42%", ((TextView) widget().findViewById(R.id.tvBattery)).getText().toString());
    }

    /** Job 19: screen off stops the fold countdown and the state checks, screen on restarts the checks and,
     *  when set, brings a hidden widget back on the lock screen. */
    @Test
    public void screenOffPausesAndScreenOnResumesOrReappears() {
        // Auto fold is on, so the stopped countdown can be seen: after 6000 ms with the screen
        // off, the widget is still open.
        AppPreferences.getInstance().putBoolean(KEY_SETTING_AUTO_FOLD, true);
        View main = widget().findViewById(R.id.btnMain);
        tap(main, 1);
        foreground(MAIL);
        settle(1000);
        // While the screen is off, the previous-app list stays empty despite the CHAT event; after
        // screen on, its first entry is MAIL.
        screen(false, false);
        foreground(CHAT);
        settle(6000);
        assertFalse(FoldManager.getInstance().isFolded());
        assertTrue(PrevAppManager.getInstance().getPrevAppList().isEmpty());
        screen(true, false);
        settle(1500);
        assertEquals(MAIL, PrevAppManager.getInstance().getPrevAppList().get(0).getPackageName());

        // A double tap on the main button hides the widget.
        tap(main, 2);
        assertEquals(View.GONE, widget().getVisibility());
        screen(false, false);
        // A locked screen-on leaves the widget hidden unless the reappear setting is on, as the
        // next three steps show.
        screen(true, true);
        assertEquals(View.GONE, widget().getVisibility());
        AppPreferences.getInstance().putBoolean(KEY_SETTING_REAPPEAR, true);
        screen(false, false);
        screen(true, true);
        assertEquals(View.VISIBLE, widget().getVisibility());
    }

    private void install(String pkg) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(12);
        pm.installPackage(info);
        // A MAIN and LAUNCHER filter on the package's activity is what makes it show up as
        // launchable.
        pm.addActivityIfNotPresent(main);
        try {
            pm.addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            // Turns the checked exception from adding the filter into a test failure.
            throw new AssertionError(e);
        }
    }

    /** A new-message notification (ticker text makes it count). */
    private Notification message() {
        // Built on the "messages" channel.
        return new Notification.Builder(app, "messages").setContentTitle("new").setTicker("new").build();
    }

    /** Android shows a notification and tells the listener. */
    private StatusBarNotification post(String pkg, int id) {
        String key = shadowOf(listener).addActiveNotification(pkg, id, message());
        // Reads the notification back by the key the shadow returned, so the listener gets the
        // same entry that getActiveNotifications lists.
        StatusBarNotification sbn = listener.getActiveNotifications(new String[] {key})[0];
        listener.onNotificationPosted(sbn);
        idle(100);
        return sbn;
    }

    private static View shortcut() {
        // The first shortcut of the first shortcut row, which beforeStart fills with CHAT.
        return ((ViewGroup) ShortcutManager.getInstance().getShortcutRows().getChildAt(0)).getChildAt(0);
    }

    /** The badge: third child of a shortcut or of a fixed button's parent; null = hidden. */
    private static void assertBadge(String count, View button) {
        // A shortcut has no id and is itself the group holding the badge; a fixed button has an
        // id, and its parent holds the badge. In both cases the badge is child 2.
        TextView badge = (TextView) ((ViewGroup) (button.getId() == View.NO_ID ? button : button.getParent())).getChildAt(2);
        assertEquals(count == null ? View.GONE : View.VISIBLE, badge.getVisibility());
        if (count != null) assertEquals(count, badge.getText().toString());
    }

    private static PreferenceFragment fragment(Activity a) {
        // The preference screen's fragment sits in the activity's content container.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String summary(PreferenceFragment f) {
        return f.findPreference(app.getString(R.string.pref_key_btn_noti)).getSummary().toString();
    }

    private static void click(PreferenceFragment f, Preference p) {
        // Clicks through the list as a user would, matching the item by identity, so the
        // preference's own click handling runs.
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
        }
        idle(100);
    }

    private void foreground(String pkg) {
        // Adds a MOVE_TO_FOREGROUND usage event for the package, stamped with the current
        // wall-clock time.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** The widget's date text for now in the default time zone: month/day and the weekday. */
    private String dateText() {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the weekday array from
        // 0.
        return String.format(app.getString(R.string.label_widget_date), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
                + " " + app.getResources().getStringArray(R.array.widget_date_day)[now.get(Calendar.DAY_OF_WEEK) - 1];
    }

    private void battery(int level, int plugged) {
        // Sent sticky, so a receiver registered later still gets the latest battery state when it
        // registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle(100);
    }

    /** The user sets the media volume; Android's settings write notifies observers. */
    private void volume(int index) {
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // Notifying the music-volume settings URI is what reaches content observers registered on
        // it.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle(100);
    }

    private static int litTicks(ViewGroup ticks) {
        int lit = 0;
        for (int i = 0; i < ticks.getChildCount(); i++) {
            // A tick counts as lit when its background was created from icon_vol_enabled.
            if (shadowOf(ticks.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.icon_vol_enabled) lit++;
        }
        return lit;
    }

    private void network(NetworkInfo active) {
        // A null active network is how "no connection" is set.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(5100);
    }

    private void screen(boolean on, boolean locked) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        // The keyguard shadow reports restricted input mode, which here stands for a locked
        // screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(locked);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        idle(100);
    }

    /** One tap, or a double tap, as touches on the view. */
    private static void tap(View v, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // The up follows the down by 20 ms at (10, 10); each tap gets 100 ms of looper
                // time before the next one.
                MotionEvent e = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 20 : 0), action, 10, 10, 0);
                v.dispatchTouchEvent(e);
                e.recycle();
            }
            idle(100);
        }
        // Adds 400 ms of looper time after the last tap before the test goes on.
        idle(400);
    }

    /** Runs the main looper while the app's threads (app list, badge, previous-app loaders) work. */
    private static void settle(long millis) {
        // Each 100 ms step sleeps 20 ms of real time so the app's background threads can progress,
        // then advances the looper by 100 ms; settle(1000) makes 10 steps with 200 ms of real
        // sleep.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
    }
}
