/*
 * Drives the licence, manual, push-message, token and permission-dialog screens through
 * Robolectric and checks what each one shows, starts or stores. beforeStart reads the running
 * test's method name from the TestName rule and, on top of a fresh install with usage access at
 * its default mode, installs two apps for the quick-switch test or leaves a preference backup on
 * external storage for the declined-backup test. Each test reads the activities the app has
 * started, builds them with Robolectric and works their alert dialogs through the shared open,
 * message and button helpers. stopApp stops the service controller after every test.
 */
package com.dorvator.floatingcontrol;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvator.floatingcontrol.activity.*;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.manager.*;
import com.dorvator.floatingcontrol.service.*;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.fsn.cauly.CaulyAdView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dorvator.floatingcontrol.PurchaseJobsTest.*;
import static com.dorvator.floatingcontrol.manager.AppPreferences.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 32, 33, 36 and 37: the licence and manual screens, push messages and tokens, the InvisibleActivity dialogs. */
public class ScreenJobsTest extends StartedAppTest {

    /**
     * Gives beforeStart the running test's method name, which picks the extra setup for the quick
     * and declined tests.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Preferences of the fresh install made in beforeStart; the declined-backup test reads them
     * after the offer is refused.
     */
    private AppPreferences prefs;

    /**
     * Names starting with "quick" get two installed apps, names starting with "declined" a backup
     * file; any other test gets only the fresh install.
     */
    @Override
    protected void beforeStart() {
        prefs = freshInstall();
        // As on a fresh device, usage access is not granted yet.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        if (name.getMethodName().startsWith("quick")) {
            // Alpha and Beta are the two packages the quick-switch test swaps between as the fixed
            // app.
            FolderJobsTest.install(app, "com.example.a", "Alpha");
            FolderJobsTest.install(app, "com.example.b", "Beta");
        } else if (name.getMethodName().startsWith("declined")) {
            // A backup left on the storage by an earlier install.
            File dir = new File(Environment.getExternalStorageDirectory(), AppConstants.DIR_MAIN + "/" + AppConstants.DIR_BACKUP);
            // The backup folder is created under external storage so that the export below has
            // somewhere to write.
            dir.mkdirs();
            // Auto-fold is set before the export so the backup holds a value that the fresh store
            // lacks; the declined test checks it stays unset.
            prefs.putBoolean(KEY_SETTING_AUTO_FOLD, true);
            assertTrue(prefs.exportPreference(true, dir.getPath(), "_backup_"));
            // Clearing after the export leaves the backup file as the only copy of the setting, so
            // the start finds a backup and an empty preference store.
            prefs.clearAll();
        }
    }

    @After
    public void stopApp() {
        // Stops the service controller so the next test does not begin with this test's service
        // still running.
        stop(serviceController);
    }

    /** Job 32: the settings entry opens the licence screen with the text of assets/license.txt. */
    @Test
    public void licenceScreenFromSettingsShowsTheLicenceText() throws Exception {
        PreferenceFragment settings = settings();
        // Clearing the started list first makes nextStarted return the intent that this click
        // starts.
        clearStarted();
        click(settings, settings.findPreference(app.getString(R.string.pref_key_btn_license)));
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, nextStarted()).setup().get();
        // Each line of the asset is followed by a blank line.
        String text = new String(app.getAssets().open("license.txt").readAllBytes(), "UTF-8");
        // For an asset "A\nB\n" the view must hold "A\n\nB\n\n".
        assertEquals(text.replace("\n", "\n\n"), ((TextView) licence.findViewById(R.id.license_tv)).getText().toString());
    }

    /** Job 33: the manual opens on the first run only, shows its text, and from settings, where back returns. */
    @Test
    public void manualOpensOnFirstRunAndFromSettingsWhereBackReturns() {
        // On a fresh install the first activity started is the manual, with its boolean extra
        // "first" set to true.
        Intent first = nextStarted();
        assertEquals(ManualActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("first", false));
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, first).setup().get();
        // The manual's text lives in the first child of the manuals scroll view.
        TextView text = (TextView) ((ViewGroup) manual.findViewById(R.id.manuals_sv)).getChildAt(0);
        assertEquals(app.getString(R.string.layout_manual_text), text.getText().toString());
        // Job 29: with the buttons hidden, the ad band lies at the bottom of the screen, not over the title.
        ViewGroup ad = manual.findViewById(R.id.base_ll_ad);
        // The ad band's first child must be the Cauly banner view.
        assertTrue(ad.getChildAt(0) instanceof CaulyAdView);
        idle(100);
        // The band's bottom equals its parent's height only when it is laid out against the
        // parent's lower edge.
        assertEquals(((View) ad.getParent()).getHeight(), ad.getBottom());
        manual.onBackPressed();
        assertTrue(manual.isFinishing());

        // Destroying and starting the service again is a second run; every intent it starts is
        // drained and none may be the manual.
        serviceController.destroy();
        startService(new Intent(app, FloatingControlService.class));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(ManualActivity.class.getName().equals(i.getComponent().getClassName()));
        }

        // From settings, the manual's "first" extra must be false; reading it with a default of
        // true makes the check fail if the extra is missing.
        PreferenceFragment settings = settings();
        clearStarted();
        click(settings, settings.findPreference(app.getString(R.string.pref_key_btn_manuals)));
        Intent fromSettings = nextStarted();
        assertFalse(fromSettings.getBooleanExtra("first", true));
        manual = Robolectric.buildActivity(ManualActivity.class, fromSettings).setup().get();
        manual.onBackPressed();
        idle(100);
        // Back from a manual opened from settings starts SsyPreferenceActivity again instead of
        // only finishing.
        assertEquals(SsyPreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Job 36: a push message posts its notification, which opens the message dialog; closing it shows the widget;
     *  a message without a body posts one too. */
    @Test
    public void pushMessageShowsTheDialogAndNotificationAndDismissShowsTheWidget() {
        // The widget is hidden first so that the final visibility check proves the dialog's
        // positive button brought it back.
        WidgetManager.getInstance().setVisibility(false);
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        // The body holds a literal backslash and n; both the notification text and the dialog
        // message must show a real line break there.
        data.putString("gcm.notification.body", "New version\\nout now");
        Robolectric.buildService(SsyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1732);
        assertEquals("New version\nout now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        clearStarted();
        // The notification's content intent is unwrapped to the intent it saved and opened as
        // InvisibleActivity, which shows the message dialog.
        open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("New version\nout now", message());
        button(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an ACTION_APPEAR intent; building MainActivity from it and
        // idling leaves the widget visible.
        Intent appear = nextStarted();
        assertEquals(AppConstants.ACTION_APPEAR, appear.getAction());
        Robolectric.buildActivity(MainActivity.class, appear).setup();
        idle(500);
        assertEquals(View.VISIBLE, widget().getVisibility());

        // A message with a title and no body still posts its notification, with no text.
        data.remove("gcm.notification.body");
        // The same bundle without a body but with a title is posted again under the same
        // notification id, now with empty text.
        data.putString("gcm.notification.title", "Title only");
        Robolectric.buildService(SsyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1732);
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Job 36: a token refresh for a signed-in user is sent at once. */
    @Test
    public void tokenRefreshOfASignedInUserIsSent() {
        // The token's path is user_token, then the user's UUID, then the device model; removing it
        // first means the later read can only match what this refresh writes.
        String url = "https://x.firebaseio.com/user_token/" + AuthManager.getInstance().getUserUUID() + "/" + Build.MODEL;
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).removeValue();
        // startCommand(0, 1) delivers one start to the instance-id service, which writes the
        // current token to that path.
        Robolectric.buildService(SsyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        idle(100);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), db(url));
        assertNull(SsyFirebaseInstanceIdService.getTokenId());
    }

    /** Job 37: Do-Not-Disturb, usage and accessibility prompts open their settings screens or report a refusal. */
    @Test
    public void accessPromptsOpenTheirSettingsAndReportTheOutcome() {
        clearStarted();
        // checkPermission in Do-Not-Disturb mode starts InvisibleActivity, which shows the
        // Do-Not-Disturb dialog.
        LaunchUtils.checkPermission(service, InvisibleActivity.MODE.DIALOG_DONOTDISTURB, null);
        InvisibleActivity dnd = open(nextStarted());
        assertEquals(app.getString(R.string.msg_widget_enable_do_not_disturb), message());
        button(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the notification-policy access screen for a result, from the
        // dialog activity.
        ShadowActivity.IntentForResult access = shadowOf(dnd).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, access.intent.getAction());
        // Access is granted in the shadow before the result is delivered, so the activity's check
        // after the result sees it and toasts the enabled message.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(dnd).receiveResult(access.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.msg_toast_donotdisturb_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(dnd.isFinishing());

        clearStarted();
        LaunchUtils.checkPermission(service, InvisibleActivity.MODE.DIALOG_USAGE, null);
        InvisibleActivity usage = open(nextStarted());
        assertEquals(app.getString(R.string.msg_widget_enable_usage_right), message());
        // The negative button on the usage prompt toasts the cancel message and finishes without
        // opening any settings.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.msg_toast_dpm_enable_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(usage.isFinishing());

        // The accessibility settings are started from the application, which needs a new task.
        clearStarted();
        // showHome starts InvisibleActivity with the accessibility prompt, which is opened here
        // like the other two.
        SsyAccessibilityService.showHome();
        open(nextStarted());
        // Cleared again after opening, so the next started intent is the one the positive button
        // starts.
        clearStarted();
        button(DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Job 37: the recording's permission prompt asks for storage, then audio, with the widget hidden meanwhile. */
    @Test
    public void permissionPromptAsksStorageThenAudioWithTheWidgetHidden() {
        // Both permissions start denied, so the prompt has to ask for each in turn.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // A folded widget is first unfolded with a tap on the main button so that the ring button
        // can be pressed.
        if (FoldManager.getInstance().isFolded()) {
            tap(widget().findViewById(R.id.btnMain));
        }
        clearStarted();
        View ring = widget().findViewById(R.id.btnRing);
        long t = SystemClock.uptimeMillis();
        // Down, a wait of LONG_CLICK_TIMEOUT plus 200 ms, then up make a long press on the ring
        // button, which leads to the permission prompt.
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(AppConstants.LONG_CLICK_TIMEOUT + 200);
        ring.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(600);
        InvisibleActivity prompt = open(nextStarted());
        // Storage is requested first under code 12785; its granted result makes the prompt ask for
        // audio under code 12787.
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(12785, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(View.GONE, widget().getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow and reporting PERMISSION_GRANTED for code 12785 moves the prompt
        // on to its next request.
        prompt.onRequestPermissionsResult(12785, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(12787, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prompt.onRequestPermissionsResult(12787, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After both grants the prompt toasts, shows the widget again and finishes.
        idle(100);
        assertEquals(app.getString(R.string.msg_toast_permission_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, widget().getVisibility());
        assertTrue(prompt.isFinishing());
    }

    /** Job 37: a backup found on a fresh start is offered; declining it opens the first-run manual instead. */
    @Test
    public void declinedBackupPromptOpensTheManualInstead() {
        // Every intent started during the start is drained; none may be the manual, and the last
        // InvisibleActivity intent is kept as the backup offer.
        Intent offer = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(ManualActivity.class.getName().equals(i.getComponent().getClassName()));
            if (InvisibleActivity.class.getName().equals(i.getComponent().getClassName())) offer = i;
        }
        open(offer);
        // The backup is found by the "_backup_" prefix it was exported with in beforeStart.
        String[] backups = new File(Environment.getExternalStorageDirectory(), AppConstants.DIR_MAIN + "/" + AppConstants.DIR_BACKUP)
                .list((dir, file) -> file.startsWith("_backup_"));
        // substring(8, 23) skips the eight characters of "_backup_" and keeps the next fifteen,
        // which the dialog message formats in.
        assertEquals(String.format(app.getString(R.string.msg_dialog_import_backup), backups[0].substring(8, 23)), message());
        // Cancelling the dialog, rather than pressing a button, is the decline.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(100);
        Intent manual = nextStarted();
        assertEquals(new ComponentName(app, ManualActivity.class), manual.getComponent());
        assertTrue(manual.getBooleanExtra("first", false));
        // Read with a default of true, KEY_ETC_CLEAN_FIRST must have been written as false;
        // auto-fold stays unset because nothing was imported.
        assertFalse(prefs.getBoolean(KEY_ETC_CLEAN_FIRST, true));
        assertFalse(prefs.getBoolean(KEY_SETTING_AUTO_FOLD));
    }

    /** Job 37: the quick-switch list replaces, launches or clears the fixed app. */
    @Test
    public void quickSwitchListReplacesLaunchesOrClearsTheFixedApp() {
        // The selected-app view's tag holds the package of the fixed app, or null once it is
        // cleared.
        View fixed = widget().findViewById(R.id.widget_v_selected_app);
        WidgetManager.getInstance().setFixedApp("com.example.a", false);
        assertEquals("com.example.a", fixed.getTag());
        // Item 1 replaces the fixed app with the one just set, item 0 launches the app that is
        // still fixed, item 2 clears it.
        for (int choice : new int[] {1, 0, 2}) {
            clearStarted();
            // Setting a different package while one is fixed does not replace it at once; it
            // starts InvisibleActivity with the list dialog.
            WidgetManager.getInstance().setFixedApp(choice == 1 ? "com.example.b" : "com.example.a", false);
            open(nextStarted());
            clearStarted();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            idle(500);
            if (choice == 1) {
                assertEquals("com.example.b", fixed.getTag());
                assertEquals("com.example.b", prefs.getString(KEY_SETTING_QUICK_SWITCH));
            } else if (choice == 0) {
                // In the second round Beta is still fixed, so item 0 launches Beta even though
                // Alpha was the package just set.
                assertEquals("com.example.b", nextStarted().getComponent().getPackageName());
            }
        }
        assertNull(fixed.getTag());
        assertFalse(prefs.hasKey(KEY_SETTING_QUICK_SWITCH));
    }

    // ---- helpers

    private static PreferenceFragment settings() {
        // Builds the settings screen; its preference fragment is the one held in
        // android.R.id.content.
        Activity settings = Robolectric.buildActivity(SsyPreferenceActivity.class).setup().get();
        idle(500);
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Builds and sets up InvisibleActivity from a started intent, which shows its dialog.
     */
    private static InvisibleActivity open(Intent intent) {
        return Robolectric.buildActivity(InvisibleActivity.class, intent).setup().get();
    }

    /**
     * Text of the message in the most recently shown alert dialog.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Presses a button of the latest dialog, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, then
     * idles 100 ms.
     */
    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }
}
