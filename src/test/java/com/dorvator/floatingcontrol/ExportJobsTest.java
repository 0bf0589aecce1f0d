/*
 * Runs the preference export screen and the quit and reinstall path under Robolectric, then checks
 * the files they leave on shadowed external storage. An export goes through the directory chooser
 * and a name prompt. The written file is then fed back through an open-document pick, whose bytes
 * come from a content stream registered on the shadow resolver. The quit test refuses the process
 * exit, restarts the service with cleared settings and answers the restore offer that the
 * invisible activity shows. Every check reads the newest alert dialog, so each step must finish
 * its idle wait before the next dialog is read.
 */
package com.dorvator.floatingcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceExportActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.service.FloatingControlService;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: settings exported to an encrypted .pref file on the device and read back; the local backup and its restore. */
public class ExportJobsTest extends StartedAppTest {
    /**
     * The settings singleton, fetched in beforeStart after clearing. Tests write through it, and
     * after an import they read it back.
     */
    private AppPreferences prefs;

    @Override
    protected void beforeStart() {
        // A device with storage, freshly installed: singletons and settings from an earlier test are dropped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudPrefManager.getInstance().cleanup();
        AuthManager.getInstance().cleanup();
        prefs = AppPreferences.getInstance();
        prefs.clearAll();
    }

    @After
    public void stopService() {
        // The null check guards a base-class controller that may not exist. The quit test destroys
        // one itself and then starts another.
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void exportedFileImportsBackToTheSameSettings() throws Exception {
        prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, true);
        prefs.putFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 8f);
        // Snapshot of the settings as JSON before the export. The import must bring back exactly
        // these pairs.
        String exported = prefs.createJSONfromPreference();
        SsyPreferenceExportActivity screen = Robolectric.buildActivity(SsyPreferenceExportActivity.class).setup().get();

        click(screen, R.string.pref_key_btn_export_device);
        // The export button asked for a folder. Its request intent is replayed into the real
        // chooser activity.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, pick.intent).setup().get();
        clickButton(chooser.findViewById(android.R.id.content), "Create");
        // The chooser's result code and intent are delivered back to the export screen, as a
        // returning activity would deliver them.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AlertDialog prompt = dialog();
        // The text typed in the name prompt becomes the file name prefix checked below.
        CloudJobsTest.find(prompt.getWindow().getDecorView(), EditText.class).setText("mine");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        File[] files = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.label_new_folder)).listFiles();
        assertEquals(1, files.length);
        // Name, date and time are joined by underscores. The digit classes require an eight-digit
        // date and a six-digit time.
        assertTrue(files[0].getName().matches("mine_[0-9]{8}_[0-9]{6}\\.pref"));
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        // The key name must not appear in the raw bytes, which shows the file is not plain JSON.
        assertFalse(new String(bytes).contains(AppPreferences.KEY_SETTING_AUTO_FOLD));
        assertEquals(String.format(app.getString(R.string.msg_dialog_export_done), app.getString(R.string.label_local).toLowerCase()),
                shadowOf(dialog()).getMessage().toString());

        // Both values are changed, so the comparison below passes only if the import overwrote
        // them.
        prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, false);
        prefs.putFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 3f);
        pickForImport(screen, "primary%3A" + files[0].getName(), bytes);
        // Compared as sorted maps of key to string value, so the key order in the JSON does not
        // matter.
        assertEquals(sorted(exported), sorted(prefs.createJSONfromPreference()));
        assertEquals(app.getString(R.string.msg_dialog_restart), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void importOfANonPrefOrUndecryptableFileShowsTheFailure() throws Exception {
        SsyPreferenceExportActivity screen = Robolectric.buildActivity(SsyPreferenceExportActivity.class).setup().get();
        // Expected title: the import label, a space, the failed label and an exclamation mark.
        String title = app.getString(R.string.label_setting_import) + " " + app.getString(R.string.label_failed) + "!";
        for (String name : new String[]{"notes.txt", "broken.pref"}) {
            // Clears the recorded dialogs, so dialog() sees this round's failure and not the
            // previous one.
            ShadowAlertDialog.reset();
            pickForImport(screen, name, "not a backup".getBytes());
            // The file name serves as the assertion message, to tell which input failed. One input
            // lacks the .pref extension; the other has it but holds no backup content.
            assertEquals(name, title, shadowOf(dialog()).getTitle().toString());
            assertEquals(app.getString(R.string.msg_dialog_import_error_local), shadowOf(dialog()).getMessage().toString());
        }
    }

    @Test
    public void quitBacksUpLocallyAndAFreshStartOffersTheRestore() {
        prefs.putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, true);
        // Quit from the notification, in a language with digits of its own; the process exit at its end is refused.
        Locale language = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        // refuseExit returns the manager it replaced. That manager is restored in finally, so the
        // refusal does not outlive this block.
        SecurityManager previous = refuseExit();
        try {
            Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(AppConstants.ACTION_QUIT)).setup();
            // Reaching this line means the quit path returned without ending in an exit.
            fail("the quit path ends in System.exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        serviceController.destroy();
        Locale.setDefault(language);
        File dir = new File(Environment.getExternalStorageDirectory(), AppConstants.DIR_MAIN + "/" + AppConstants.DIR_BACKUP);
        String[] names = dir.list((d, n) -> n.startsWith("_backup_"));
        assertEquals(1, names.length);
        // ASCII digit classes: the backup name must use plain digits even though Arabic was the
        // default locale while it was written.
        assertTrue(names[0].matches("_backup_[0-9]{8}_[0-9]{6}\\.pref"));

        // Reinstalled: the settings are gone, the backup on the storage is not.
        prefs.clearAll();
        startService(new Intent(app, FloatingControlService.class));
        Intent offer = null;
        // Drains every started activity and keeps the last one aimed at InvisibleActivity. Other
        // starts from the service are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(InvisibleActivity.class.getName())) offer = i;
        }
        Robolectric.buildActivity(InvisibleActivity.class, offer).setup();
        AlertDialog ask = dialog();
        // substring(8, 23) skips the 8-character "_backup_" prefix and takes 8 date digits, an
        // underscore and 6 time digits, ending at index 8 + 15 = 23.
        assertEquals(String.format(app.getString(R.string.msg_dialog_import_backup), names[0].substring(8, 23)), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(prefs.getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
        // The flag must be stored as false after the restore. A missing key would return the true
        // default passed here and fail.
        assertFalse(prefs.getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true));
        assertEquals(app.getString(R.string.msg_dialog_restart), shadowOf(dialog()).getMessage().toString());
    }

    /** The user picks a document; the provider hands its bytes over a content Uri. */
    private void pickForImport(SsyPreferenceExportActivity screen, String document, byte[] bytes) {
        click(screen, R.string.pref_key_btn_import_device);
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + document);
        // The shadow resolver answers an open of this Uri with the given bytes, so the screen
        // reads them as the picked document.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // RESULT_OK with the Uri as data, the shape an open-document pick returns.
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(500);
    }

    private void click(Activity a, int keyRes) {
        // The preferences live in the fragment placed in android.R.id.content. The key string
        // resource finds the button preference.
        Preference p = ((PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(app.getString(keyRes));
        // The click listener is called directly instead of going through the preference list view.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle(500);
    }

    private static boolean clickButton(View v, String text) {
        // Depth-first search of the view tree for a Button whose text matches. A match is clicked
        // and its performClick result returned; if that is false, the search goes on with the
        // siblings.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickButton(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static AlertDialog dialog() {
        // The alert dialog Robolectric recorded as shown most recently.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Map<String, String> sorted(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Map<String, String> map = new TreeMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            // getString turns each value into text, so booleans and floats compare by their string
            // form.
            map.put(k, o.getString(k));
        }
        return map;
    }
}
