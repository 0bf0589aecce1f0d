/*
 * Tests sign-in, sign-out, backup upload, restore and removal, and the migration of old-layout
 * data, through the Firebase Auth and Realtime Database APIs as the test runtime provides them.
 * The put and db helpers address paths under one database root. beforeStart empties the
 * CloudPrefManager and AuthManager singletons and AppPreferences and records the signed-in uid. It
 * then sets up each test's starting state by method name: a signed-out user, an uploaded backup,
 * or old local and cloud data to migrate. Preference screens are driven by calling their click
 * listeners, and dialogs are read as the latest AlertDialog. stopApp restores the default time
 * zone after each test.
 */
package com.dorvator.floatingcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvator.floatingcontrol.activity.LogoutActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceExportActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceFoldActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.EncryptionManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.service.SsyFirebaseInstanceIdService;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24, 25 and 27: sign-in and sign-out, cloud backups, migration; against the database and sign-in stand-ins. */
public class CloudJobsTest extends StartedAppTest {
    /**
     * beforeStart switches on this name to give each test its own starting state.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Captured when the test object is built, so stopApp can undo the zone changes made by
     * namedAndDailyBackupsAreUploaded.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AppPreferences prefs;
    private String uid;

    @Override
    protected void beforeStart() {
        // A fresh install: the app's singletons and settings from an earlier test are dropped.
        CloudPrefManager.getInstance().cleanup();
        AuthManager.getInstance().cleanup();
        prefs = AppPreferences.getInstance();
        prefs.clearAll();
        // Read before the switch, because the sign-in test signs out and getCurrentUser then
        // returns null.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        switch (name.getMethodName()) {
            case "signInCountsTheLoginAndSendsThePushToken":
                FirebaseAuth.getInstance().signOut();
                break;
            case "firstLoginOffersTheStoredBackups":
                // Uploads a backup named Phone with auto-fold on, then turns auto-fold off
                // locally, so restoring the offered backup visibly turns it back on.
                prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, true);
                CloudPrefManager.getInstance().uploadPreferences("Phone", null);
                prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, false);
                break;
            case "signInMigratesOldLocalAndCloudData":
                prefs.putBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, false);
                // Old local settings in the TAGS file; the migration test expects them in
                // AppPreferences and the file emptied.
                app.getSharedPreferences("TAGS", 0).edit().putBoolean("AUTO_FOLD", true).putInt("DURATION", 8).commit();
                // Old cloud data under users/uid/<uid>: a named backup, an automatic one with a
                // date_time key, a purchase record and a push token.
                // signInMigratesOldLocalAndCloudData expects each at its new path and the old tree
                // gone.
                put("users/uid/" + uid + "/preference/default/" + Build.MODEL + "/mine_20200102", "v1");
                put("users/uid/" + uid + "/preference/default/" + Build.MODEL + "/20200101_101010", "v2");
                put("users/uid/" + uid + "/preference/paid/" + app.getString(R.string.appstore_inapp_2), 0);
                put("users/uid/" + uid + "/user_token", "old-token");
                break;
        }
    }

    @After
    public void stopApp() {
        TimeZone.setDefault(zone);
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void signInCountsTheLoginAndSendsThePushToken() {
        // The app starts the sign-in screen for a result with request code 12785, and no service
        // runs yet.
        ShadowActivity.IntentForResult login = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(12785, login.requestCode);
        assertNull(service);
        // The push token arrives before the user is verified; it waits for the sign-in.
        Robolectric.buildService(SsyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, login.intent).setup().get();
        // find searches depth-first, so this fills the first EditText and clicks the first Button
        // in the sign-in layout.
        find(signIn.findViewById(android.R.id.content), EditText.class).setText("user@example.com");
        find(signIn.findViewById(android.R.id.content), Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Seeds a login count of 2, so the count the app writes after sign-in can be checked as 3.
        put("login_status/" + uid, 2);
        // Delivers the sign-in result to MainActivity, as Android does on return from the sign-in
        // screen.
        shadowOf(main.get()).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle(1000);
        // The database returns whole numbers as Long, hence 3L.
        assertEquals(3L, db("login_status/" + uid));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), db("user_token/" + uid + "/" + Build.MODEL));
        // Runs the service start queued by sign-in, then checks that the service reports itself
        // running.
        startService(shadowOf(app).getNextStartedService());
        assertTrue(ServiceManager.getInstance().isServiceRunning());
    }

    @Test
    public void signOutFromSettings() {
        put("login_status/" + uid, 2);
        prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, true);
        SsyPreferenceActivity settings = Robolectric.buildActivity(SsyPreferenceActivity.class).setup().get();
        // Offline: a toast, no sign-out, and the screen is not left behind the progress spinner.
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the app sees the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        click(settings, R.string.pref_key_btn_logout);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(app.getString(R.string.msg_toast_no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        shadowOf(network).setActiveNetworkInfo(online);
        click(settings, R.string.pref_key_btn_logout);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Online, the login count drops from 2 to 1 and a Logged_out_<yyyyMMdd> backup is written
        // before the sign-out screen starts.
        assertEquals(1L, db("login_status/" + uid));
        assertNotNull(db(userBackups() + "Logged_out_" + today()));
        // Runs LogoutActivity from its started intent. Afterwards the user is signed out, settings
        // are cleared and MainActivity is restarted with ACTION_RESTART.
        Robolectric.buildActivity(LogoutActivity.class, next(LogoutActivity.class)).setup();
        idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs.hasKey(AppPreferences.KEY_SETTING_AUTO_FOLD));
        assertEquals(AppConstants.ACTION_RESTART, next(MainActivity.class).getAction());
    }

    @Test
    public void namedAndDailyBackupsAreUploaded() throws Exception {
        prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, true);
        SsyPreferenceExportActivity screen = Robolectric.buildActivity(SsyPreferenceExportActivity.class).setup().get();
        exportToServer(screen, "Phone");
        assertEquals(String.format(app.getString(R.string.msg_dialog_export_done), app.getString(R.string.label_server).toLowerCase()),
                shadowOf(dialog()).getMessage().toString());
        // Backups are stored encoded under <name>_<yyyyMMdd>; decoding the stored string must give
        // the JSON the current preferences produce.
        String stored = (String) db(userBackups() + "Phone_" + today());
        assertEquals(prefs.createJSONfromPreference(), EncryptionManager.getInstance().getDecodedString(stored));

        // A name the database path cannot hold stores nothing, says so, and keeps the app and the earlier backup.
        exportToServer(screen, "my.phone");
        assertEquals(app.getString(R.string.msg_dialog_export_error_server), shadowOf(dialog()).getMessage().toString());
        // keys sorts its result, so the one-element comparison does not depend on map order.
        assertEquals(Arrays.asList("Phone_" + today()), keys(db(userBackups())));

        // The daily upload on a date change: the clock moves from UTC-12 to UTC+14, a day or two on.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle(100);
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle(100);
        // Calendar.getInstance uses the UTC+14 default set above, so yesterday is the day before
        // today's date in that zone, and the daily key is formatted from it.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertNotNull(db(userBackups() + "_daily_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(yesterday.getTime())));
    }

    @Test
    public void automaticBackupIsListedAndRestored() {
        // Leaving the fold settings after a change backs the settings up on its own.
        ActivityController<SsyPreferenceFoldActivity> fold = Robolectric.buildActivity(SsyPreferenceFoldActivity.class).setup();
        PreferenceFragment f = fragment(fold.get());
        ListView list = f.getView().findViewById(android.R.id.list);
        Preference autoFold = f.findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD);
        // Finds the auto-fold row by identity in the list adapter and clicks it like a user tap,
        // which turns the setting on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == autoFold) list.performItemClick(null, i, i);
        }
        assertTrue(prefs.getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        fold.get().finish();
        fold.pause().stop().destroy();
        idle(100);
        Object auto = db(autoBackups());
        // Leaving the screen leaves exactly one automatic backup.
        assertEquals(1, keys(auto).size());

        // Turned off locally, so the restore's effect shows.
        prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, false);
        SsyPreferenceExportActivity screen = Robolectric.buildActivity(SsyPreferenceExportActivity.class).setup().get();
        click(screen, R.string.pref_key_btn_import_server);
        AlertDialog stored = dialog();
        // The import list shows the automatic backup as its key with a _backup_ prefix.
        assertEquals(Arrays.asList("_backup_" + keys(auto).get(0)), Arrays.asList(shadowOf(stored).getItems()));
        shadowOf(stored).clickOnItem(0);
        idle(500);
        assertTrue(prefs.getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        assertEquals(app.getString(R.string.msg_dialog_restart), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void chosenBackupsAreRemoved() throws Exception {
        // Eight named backups and an automatic one: within what the listing keeps (20 named, 7 daily, 10 automatic).
        for (int i = 1; i <= 8; i++) put(userBackups() + "n" + i + "_" + today(), "x");
        // An automatic backup the removal must leave untouched.
        put(autoBackups() + "20200101_101010", "x");
        click(Robolectric.buildActivity(SsyPreferenceExportActivity.class).setup().get(), R.string.pref_key_btn_remove);
        RecyclerView rows = find(dialog().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(8, rows.getAdapter().getItemCount());
        // The first row shows n1_<today>, the row selected and removed below.
        assertEquals("n1_" + today(), find(rows.getChildAt(0), TextView.class).getText().toString());
        rows.getChildAt(0).performClick();
        idle(100);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal finishes asynchronously. This polls up to 100 times at 20 ms, about two seconds,
        // until no more than seven named backups remain.
        for (int i = 0; i < 100 && keys(db(userBackups())).size() > 7; i++) Thread.sleep(20);
        idle(100);
        assertEquals(7, keys(db(userBackups())).size());
        assertFalse(keys(db(userBackups())).contains("n1_" + today()));
        // Only named backups are removed; the automatic one is still there.
        assertEquals(Arrays.asList("20200101_101010"), keys(db(autoBackups())));
        assertEquals(app.getString(R.string.label_remove) + " " + app.getString(R.string.label_done).toLowerCase(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstLoginOffersTheStoredBackups() {
        assertNull(service);
        AlertDialog offer = dialog();
        // The offer lists only the backup uploaded in beforeStart.
        assertEquals(Arrays.asList("Phone_" + today()), Arrays.asList(shadowOf(offer).getItems()));
        shadowOf(offer).clickOnItem(0);
        idle(500);
        assertTrue(prefs.getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        // Reads with a default of true, so the check fails unless restoring stored an explicit
        // false.
        assertFalse(prefs.getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true));
        startService(shadowOf(app).getNextStartedService());
        assertTrue(ServiceManager.getInstance().isServiceRunning());
    }

    @Test
    public void signInMigratesOldLocalAndCloudData() {
        assertTrue(prefs.getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        // The old int DURATION of 8 is read back as the float timer setting 8.
        assertEquals(8f, prefs.getFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 0f), 0f);
        assertTrue(app.getSharedPreferences("TAGS", 0).getAll().isEmpty());
        assertEquals("v1", db(userBackups() + "mine_20200102"));
        assertEquals("v2", db(autoBackups() + "20200101_101010"));
        assertEquals(0L, db("purchase_state/" + uid + "/" + app.getString(R.string.appstore_inapp_2)));
        assertEquals("old-token", db("user_token/" + uid + "/" + Build.MODEL));
        // After migration, nothing is left under the old users/uid/<uid> tree.
        assertNull(db("users/uid/" + uid));
    }

    private void exportToServer(SsyPreferenceExportActivity screen, String name) {
        // Opens the name prompt, types the name, confirms it and idles 500 ms, so the result
        // dialog is the latest one when the caller reads it.
        click(screen, R.string.pref_key_btn_export_server);
        AlertDialog prompt = dialog();
        find(prompt.getWindow().getDecorView(), EditText.class).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    private static PreferenceFragment fragment(Activity a) {
        // Each preference screen hosts its PreferenceFragment in android.R.id.content.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(Activity a, int keyRes) {
        Preference p = fragment(a).findPreference(app.getString(keyRes));
        // Calls the preference's click listener directly rather than clicking a list row, then
        // idles 500 ms for dialogs and database work.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle(500);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks the root first and returns the first view of the type, or
        // null if there is none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent next(Class<?> cls) {
        // Drains recorded starts until one targets cls, discarding any starts in between; returns
        // null when none match.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private String userBackups() {
        // Named backups sit under the user's _user branch for this device model; automatic ones
        // sit under auto.
        return "preference/" + uid + "/_user/" + Build.MODEL + "/";
    }

    private String autoBackups() {
        return "preference/" + uid + "/auto/" + Build.MODEL + "/";
    }

    private static String today() {
        // Formatted in the default time zone, so it follows any TimeZone.setDefault made earlier
        // in the test.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    @SuppressWarnings("unchecked")
    private static List<String> keys(Object node) {
        // Casts a database node to a map and returns its keys sorted. A node that is not a map
        // throws ClassCastException, and a null node throws NullPointerException.
        List<String> keys = new ArrayList<>(((Map<String, Object>) node).keySet());
        Collections.sort(keys);
        return keys;
    }

    private static void put(String path, Object value) {
        // Writes under the same root that db reads, so put and db address one tree.
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://db.test/" + path).setValue(value);
    }

    private static Object db(String path) {
        // Reads through PurchaseJobsTest.db with the full URL built from the shared root.
        return PurchaseJobsTest.db("https://db.test/" + path);
    }
}
