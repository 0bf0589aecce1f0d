/*
 * Drives the purchase, advertising, grace-period and remote-switch paths of the running app under
 * Robolectric, one fresh install per test. The beforeStart hook picks extra setup by the test
 * name's prefix, writing favourites or server purchase values before the app starts, and stopApp
 * undoes the time zone, the grace dialog flag, the owned items and the running service afterwards.
 * Server values are written and read straight through FirebaseDatabase at URLs from
 * CloudPrefManager, and nextDay's date-change broadcasts provoke the daily purchase check.
 * Subscription tests call switchSubscriptionsOnRemotely before closeFirstManual, since the grace
 * start is only settled when that first manual closes.
 */
package com.dorvator.floatingcontrol;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.dorvator.floatingcontrol.activity.*;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferencePurchaseActivity;
import com.dorvator.floatingcontrol.manager.*;
import com.fsn.cauly.CaulyAdView;
import com.google.firebase.database.*;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.dorvator.floatingcontrol.manager.AppPreferences.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28 to 31, unpaid: purchases through the billing stand-in, ads, the rows grace period, the remote switch. */
public class PurchaseJobsTest extends StartedAppTest {

    /**
     * Lets beforeStart read the running method's name and branch on its "unpaid" or "cloud"
     * prefix.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before nextDay
     * changes it; stopApp puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AppPreferences prefs;

    @Override
    protected void beforeStart() {
        // Runs before every test, so no test sees an earlier test's service, cloud or auth state,
        // or settings.
        prefs = freshInstall();
        // Both unpaidStartFindsNothingOwnedAndKeepsPaidFeaturesLocked and
        // unpaidScreensShowTheBannerAndTheInterstitial take this branch, so both start with five
        // installed favourites.
        if (name.getMethodName().startsWith("unpaid")) {
            JSONArray favourites = new JSONArray();
            for (String pkg : new String[] {"com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.example.e"}) {
                // substring(12) drops the 12-character "com.example." prefix, so "com.example.c"
                // gets the label "c".
                FolderJobsTest.install(app, pkg, pkg.substring(12));
                favourites.put(pkg);
            }
            // Stored as a JSON array string of five packages, one more than the four an unpaid
            // user keeps.
            prefs.putString(KEY_ETC_PREF_FAV, favourites.toString());
        } else if (name.getMethodName().startsWith("cloud")) {
            // What the server holds for this user: the ad removal unpaid, the rows bought.
            put(paid(0), 0L);
            // A nonzero value under the rows URL is what the cloud test later reads back as
            // bought.
            put(paid(1), 1500000000000L);
        }
    }

    @After
    public void stopApp() {
        // Undoes the static state these tests change, so later tests in the same process start
        // clean.
        TimeZone.setDefault(zone);
        GraceManager.getInstance().setShowNotiDialog(false);
        IInAppBillingService.a.clearOwned();
        stop(serviceController);
    }

    /** Job 28: the helper is set up, nothing is owned, and the paid-only favourites above four are dropped. */
    @Test
    public void unpaidStartFindsNothingOwnedAndKeepsPaidFeaturesLocked() throws Exception {
        assertTrue(BillingManager.getInstance().isServiceReady());
        assertEquals(0L, db(paid(0)));
        assertFalse(prefs.getBoolean(KEY_ETC_PAID_AD));
        assertFalse(prefs.hasSubscribed());
        // Polls for at most 200 × 50 ms of idle time; the drawer trims favourites only from a
        // loaded list.
        for (int i = 0; i < 200 && !AppListManager.getInstance().isAppListReady(); i++) {
            idle(50);
        }
        // Opening the drawer is the step that trims, so the in-memory list and the stored JSON
        // both drop to four.
        Robolectric.buildActivity(AppDrawerActivity.class).setup();
        idle(500);
        assertEquals(4, AppListManager.getInstance().getFavoriteApps().size());
        assertEquals(4, new JSONArray(prefs.getString(KEY_ETC_PREF_FAV)).length());
    }

    /** Job 28: an owned item reaches the daily check, but without a signature it unlocks nothing. */
    @Test
    public void ownedItemWithoutAValidSignatureUnlocksNothing() {
        IInAppBillingService.a.markOwned("inapp", app.getString(R.string.appstore_inapp_1),
                app.getString(R.string.consts_inapp_devpayload));
        // Clearing the server value first means the 0 read after nextDay must have been written by
        // the daily check itself.
        put(paid(0), null);
        nextDay();
        assertEquals(0L, db(paid(0)));
        assertFalse(prefs.getBoolean(KEY_ETC_PAID_AD));
    }

    /** Job 28: the purchase screen offers the purchase; the attempt is refused with the app's message. */
    @Test
    public void purchaseOfferIsShownAndTheAttemptIsRefused() {
        PreferenceFragment screen = purchaseScreen();
        Preference buy = screen.findPreference(KEY_ETC_PAID_AD);
        assertTrue(buy.isEnabled());
        // Goes through the list's item click, the same route a user's tap takes, rather than
        // calling the preference directly.
        click(screen, buy);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_dialog_try_purchase_normal_before_subscription), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(app.getString(R.string.msg_purchase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(KEY_ETC_PAID_AD));
    }

    /** Job 28: the purchase state read at sign-in sets only the flag whose stored value says paid. */
    @Test
    public void cloudPurchaseStateAtSignInSetsOnlyThePaidFlags() {
        // The values were put in beforeStart, before sign-in, so only the rows URL held a paid
        // value.
        assertTrue(prefs.getBoolean(KEY_ETC_PAID_ROWS));
        assertFalse(prefs.getBoolean(KEY_ETC_PAID_AD));
        assertEquals(1500000000000L, db(paid(1)));
    }

    /** Job 29: an unpaid screen shows the banner and the interstitial; a recorded grant takes them away. */
    @Test
    public void unpaidScreensShowTheBannerAndTheInterstitial() {
        PreferenceFragment screen = purchaseScreen();
        ViewGroup adArea = screen.getActivity().findViewById(R.id.base_ll_ad);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        assertTrue(adArea.getChildAt(0) instanceof CaulyAdView);
        View list = screen.getView().findViewById(android.R.id.list);
        // The list keeps a bottom margin of dp_76 so the banner in base_ll_ad does not cover its
        // last rows.
        assertEquals((int) app.getResources().getDimension(R.dimen.dp_76), ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).bottomMargin);
        AlertDialog interstitial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(interstitial.isShowing());

        // Any value the daily check accepts as a grant; nextDay makes the check run and apply it
        // to the open screen.
        put(paid(0), -20130130L);
        nextDay();
        assertTrue(prefs.getBoolean(KEY_ETC_PAID_AD));
        assertEquals(View.GONE, adArea.getVisibility());
        assertFalse(interstitial.isShowing());
    }

    /** Job 30: with subscriptions switched on, the manual's first close saves the grace start and announces it. */
    @Test
    public void graceStartsFromTheAdPurchaseAndIsAnnounced() {
        // Restarts the service with subscriptions on, so the grace logic below runs under the new
        // switch.
        switchSubscriptionsOnRemotely();
        // The ad removal was bought eight months ago: 30 more days before the 30-day grace.
        put(paid(0), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(240));
        // The purchase is on the server before the manual closes, since that close is when the
        // grace start is saved.
        closeFirstManual();

        // The grace start is kept both locally as initialDate and on the server under the rows URL
        // plus "_grace".
        assertEquals(prefs.getString("initialDate"), db(paid(1) + "_grace"));
        assertEquals(59, GraceManager.getInstance().getGraceDate(new Date()));
        assertTrue(prefs.hasSubscribed());
        Robolectric.buildActivity(InvisibleActivity.class, nextStarted()).setup();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(Locale.getDefault(), app.getString(R.string.msg_widget_changed_to_subscription), 60),
                shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(String.format(Locale.getDefault(), app.getString(R.string.msg_setting_shortcut_row_grace), 59, 23, 59), text(1731));
    }

    /** Job 30: a grace start already on the server is announced with the whole days left when the manual closes. */
    @Test
    public void graceFromTheServerIsAnnouncedWithTheDaysLeft() {
        // With the 30-day grace, 36 hours already used leaves 28.5 days, which the notice shows as
        // 28 whole days.
        put(paid(1) + "_grace", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(36))));
        switchSubscriptionsOnRemotely();
        closeFirstManual();
        Robolectric.buildActivity(InvisibleActivity.class, nextStarted()).setup();
        assertEquals(String.format(Locale.getDefault(), app.getString(R.string.msg_widget_changed_to_subscription), 28),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Job 30: once the grace is over the settings are saved and trimmed, the widget hides, and the user is told. */
    @Test
    public void graceOverSavesTrimsHidesAndTellsTheUser() {
        // No purchase is put here, so the grace start below comes only from the server write at
        // 589.
        switchSubscriptionsOnRemotely();
        // Nothing was bought: the manual's first close starts no grace.
        closeFirstManual();
        // The backup on grace-over is written under Downloads, and the isFile assertion needs that
        // folder to exist.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        prefs.putInt(KEY_SETTING_APP_ROW, 3);
        String start = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
        // Thirty-one days back is past the 30-day grace; the idle lets the server value reach
        // initialDate.
        put(paid(1) + "_grace", start);
        idle(100);
        assertEquals(start, prefs.getString("initialDate"));

        // Screen-off is the broadcast that makes the app check for the grace end.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        String saved = prefs.getString(KEY_SETTING_AUTO_BACKUP_ON_GRACE);
        assertTrue(new File(saved).isFile());
        assertEquals("", prefs.getString("initialDate", null));
        assertEquals(1, prefs.getInt(KEY_SETTING_APP_ROW, 0));
        assertEquals(View.GONE, widget().getVisibility());
        assertEquals(app.getString(R.string.msg_widget_free_over_ticker), text(1731));

        // The notification brings the widget back with the grace-over dialog; closing it restarts.
        clearStarted();
        // clearStarted first, so nextStarted afterwards returns what this launch started.
        Robolectric.buildActivity(MainActivity.class, shadowOf(posted(1731).contentIntent).getSavedIntent()).setup();
        idle(500);
        assertNull(prefs.getString("initialDate", null));
        Robolectric.buildActivity(InvisibleActivity.class, nextStarted()).setup();
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.msg_widget_free_over), saved), shadowOf(over).getMessage().toString());
        over.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Closing the grace-over dialog asks for a restart rather than carrying on in the same
        // service.
        assertEquals(AppConstants.ACTION_RESTART, nextStarted().getAction());
    }

    /** Job 31: a fetched switch equal to the one in use changes nothing; a differing one restarts the service. */
    @Test
    public void remoteSwitchThatDiffersRestartsTheService() {
        // With no server value yet the fetch on this tap leaves the service alone and the switch
        // off.
        tap(widget().findViewById(R.id.btnMain));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(AppConstants.USE_SUBSCRIPTION);

        switchSubscriptionsOnRemotely();
        assertTrue(ServiceManager.getInstance().isServiceRunning());
        assertTrue(AppConstants.USE_SUBSCRIPTION);
        assertTrue(prefs.getBoolean(app.getString(R.string.consts_pref_server_use_subscription), false));
    }

    /** The server turns subscriptions on; the fetch on the next tap of the main button restarts the service under it. */
    private void switchSubscriptionsOnRemotely() {
        // Only the server value changes here; the tap's fetch reads it, stops the service, and the
        // rest of this method plays Android bringing it back.
        FirebaseRemoteConfig.setServerValue(app.getString(R.string.consts_pref_server_use_subscription), "true");
        tap(widget().findViewById(R.id.btnMain));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Drained before destroy, so the next started activity is the APPEAR sent as the service
        // goes down.
        clearStarted();
        serviceController.destroy();
        Intent appear = nextStarted();
        assertEquals(AppConstants.ACTION_APPEAR, appear.getAction());
        Robolectric.buildActivity(MainActivity.class, appear).setup();
        idle(1000);
        startService(shadowOf(app).getNextStartedService());
    }

    /** The user closes the manual that the service opened at its start. */
    private void closeFirstManual() {
        Intent first = null;
        // Reads the whole started queue and keeps the last ManualActivity intent, leaving the
        // queue empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(ManualActivity.class.getName())) first = i;
        }
        ActivityController<ManualActivity> manual = Robolectric.buildActivity(ManualActivity.class, first).setup();
        // Back then pause, so the manual's close logic runs as it would when the user leaves it.
        manual.get().onBackPressed();
        manual.pause();
        idle(500);
    }

    // ---- helpers, also used by ScreenJobsTest

    /** A fresh install on a device with storage: an earlier test's singletons and settings are dropped. */
    static AppPreferences freshInstall() {
        // Calls onDestroy directly, as no controller for a service left by an earlier test is at
        // hand.
        if (ServiceManager.getInstance().isServiceRunning() && ServiceManager.getInstance().getService() != null) {
            ServiceManager.getInstance().getService().onDestroy();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudPrefManager.getInstance().cleanup();
        AuthManager.getInstance().cleanup();
        AppPreferences.getInstance().clearAll();
        return AppPreferences.getInstance();
    }

    /**
     * Destroys only a running service, so a test that already destroyed it does not destroy it
     * twice.
     */
    static void stop(ServiceController<?> controller) {
        if (ServiceManager.getInstance().isServiceRunning() && controller != null) {
            controller.destroy();
        }
    }

    /** The date changes (the clock moves from UTC-12 to UTC+14), so the daily purchase check runs. */
    private static void nextDay() {
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle(100);
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle(500);
    }

    /**
     * Type 0 is the ad removal and type 1 the rows, as beforeStart's server values show.
     */
    private static String paid(int type) {
        return CloudPrefManager.getInstance().getPrefPaidSpecificUrl(type);
    }

    private static void put(String url, Object value) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).setValue(value);
    }

    static Object db(String url) {
        // A one-element array, since the anonymous listener can only write into an effectively
        // final holder.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Lets the listener run; if it has not, or the path holds nothing, the result is null.
        idle(10);
        return value[0];
    }

    private Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String text(int id) {
        return posted(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An empty Intent instead of null, so callers' getAction() and buildActivity fail by
        // assertion rather than NullPointerException.
        return intent == null ? new Intent() : intent;
    }

    /**
     * Empties the queue of started activities so later reads see only what comes next.
     */
    static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    private static PreferenceFragment purchaseScreen() {
        SsyPreferencePurchaseActivity screen = Robolectric.buildActivity(SsyPreferencePurchaseActivity.class).setup().get();
        idle(500);
        // The settings screen's fragment sits in android.R.id.content.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void click(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Preferences are matched by identity in the root adapter, whose positions line up with
        // the list's items.
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // Adds the header count because ListView positions include headers; throws if the
                // preference is not listed.
                list.performItemClick(null, i + list.getHeaderViewsCount(), adapter.getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }

    static void tap(View view) {
        // Down and up share the same start time 50 ms apart, a short tap; the idle of 600 ms lets
        // tap handlers and any fetch run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(600);
    }
}
