/*
 * Drives the floating widget's folder, merge and row features for a subscribed user under
 * Robolectric. It borrows the tap, drag and read helpers of ShortcutJobsTest. beforeStart fakes
 * four installed launcher apps, places three of them in the first row and writes purchase records
 * to the database so that sign-in finds the user paid. Each test begins with paid(), which checks
 * the subscription and unfolds the widget. The tests then assert on both the button views and the
 * JSON stored for each slot. Afterwards the screens and service are closed and the shared settings
 * cleared.
 */
package com.dorvator.floatingcontrol;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceRowsActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import static com.dorvator.floatingcontrol.ShortcutJobsTest.ALPHA;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.BETA;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.GAMMA;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.button;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.drag;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.drop;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.key;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.packages;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.pick;
import static com.dorvator.floatingcontrol.ShortcutJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (several apps), 8 (folders), 9 (merge and folder drags) and 10 (rows) for a user who has paid. */
public class FolderJobsTest extends StartedAppTest {
    /**
     * This package name is a prefix of GAMMA's. It checks that a merge does not count it as
     * already in the folder.
     */
    private static final String GAM = "com.example.gam";

    @Override
    protected void beforeStart() {
        AppPreferences.getInstance().clearAll();
        // Alpha is installed but placed on no button; the picker test adds it.
        install(app, ALPHA, "Alpha");
        install(app, BETA, "Beta");
        install(app, GAMMA, "Gamma");
        install(app, GAM, "Gam");
        // Row 0 slots 1 to 3 get Beta, Gamma and Gam. Slot 0 stays empty for the picker test.
        ShortcutJobsTest.store(0, 1, BETA);
        ShortcutJobsTest.store(0, 2, GAMMA);
        ShortcutJobsTest.store(0, 3, GAM);
        // The purchases recorded on the server for this user, read at sign-in.
        for (int item = 0; item < 2; item++) {
            // Two purchase items, 0 and 1, are each stamped with the current time at their paid
            // URL.
            FirebaseDatabase.getInstance().getReferenceFromUrl(CloudPrefManager.getInstance().getPrefPaidSpecificUrl(item))
                    .setValue(System.currentTimeMillis());
        }
    }

    @After
    public void stopService() {
        ShortcutJobsTest.closeScreens();
        serviceController.destroy();
        // The settings object outlives the test's application: leave no shortcuts, rows or paid state behind.
        AppPreferences.getInstance().clearAll();
    }

    @Test
    public void severalPickedAppsMakeAFolderThatOpensLaunchesAndCloses() {
        paid();
        tap(button(0, 0));
        AddShortcutActivity picker = ShortcutJobsTest.openPicker(app, key(0, 0));
        // Gamma is picked first, yet the button and the stored list hold Alpha before Gamma: the
        // folder keeps its packages sorted.
        pick(picker, "Gamma");
        pick(picker, "Alpha");
        picker.findViewById(R.id.add_shortcut_btn_ok).performClick();
        idle(1000);
        assertEquals(Arrays.asList(ALPHA, GAMMA), packages(0, 0));
        // A folder is stored under its slot key as a JSON array string of package names.
        assertEquals("[\"" + ALPHA + "\",\"" + GAMMA + "\"]", AppPreferences.getInstance().getString(key(0, 0)));
        ViewGroup folder = (ViewGroup) button(0, 0);
        // Child 0, shown again once a single app remains at the end of this test, hides. Child 1,
        // the row of small icons, shows instead.
        assertEquals(View.GONE, folder.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, folder.getChildAt(1).getVisibility());
        ViewGroup.LayoutParams mini = ((ViewGroup) folder.getChildAt(1)).getChildAt(0).getLayoutParams();
        // The small icons are laid out square.
        assertEquals(mini.height, mini.width);

        tap(folder);
        // The first tap opens the folder area and the second closes it again.
        View area = widget().findViewById(R.id.widget_rl_folder);
        assertEquals(View.VISIBLE, area.getVisibility());
        tap(folder);
        assertEquals(View.GONE, area.getVisibility());

        tap(folder);
        RecyclerView list = widget().findViewById(R.id.main_view_rv_folder);
        assertEquals(2, list.getChildCount());
        // Called before the click, so the check after it sees only the launch this click makes.
        // The same is done before the Alpha click, whose check expects nothing.
        ShortcutJobsTest.last(app);
        item(GAMMA).performClick();
        idle(500);
        assertEquals(new ComponentName(GAMMA, GAMMA + ".Main"), ShortcutJobsTest.last(app).getComponent());
        // Launching an app from the folder also closes the folder area.
        assertEquals(View.GONE, area.getVisibility());

        // An app that can no longer be started is dropped from the folder it was tapped in.
        gone(app, ALPHA);
        tap(folder);
        ShortcutJobsTest.last(app);
        item(ALPHA).performClick();
        idle(500);
        // The removed app starts nothing and is taken out of the slot. The one app left brings
        // back child 0.
        assertNull(ShortcutJobsTest.last(app));
        assertEquals(Arrays.asList(GAMMA), packages(0, 0));
        assertEquals(View.VISIBLE, folder.getChildAt(0).getVisibility());
    }

    @Test
    public void dragMergesIntoAFolderCancelsAndMovesAnAppOutOfIt() {
        paid();
        // Merge (message 25): Beta joins Gamma's button, sorted; Beta's slot is emptied.
        drag(button(0, 1));
        drop(button(0, 2));
        // Answer 1 is the merge choice used here; answer 2 is the cancel below.
        ShortcutJobsTest.answerDragDialog(app, 1);
        assertEquals(Arrays.asList(BETA, GAMMA), packages(0, 2));
        // The emptied source slot's tag goes back to its bare key.
        assertEquals(key(0, 1), button(0, 1).getTag());

        // Cancel (message 58): nothing changes.
        drag(button(0, 3));
        drop(button(0, 2));
        ShortcutJobsTest.answerDragDialog(app, 2);
        assertEquals(Arrays.asList(BETA, GAMMA), packages(0, 2));
        assertEquals(Arrays.asList(GAM), packages(0, 3));

        // A name that is part of another one in the folder is merged all the same.
        drag(button(0, 3));
        drop(button(0, 2));
        ShortcutJobsTest.answerDragDialog(app, 1);
        // Sorted order puts GAM between BETA and GAMMA, because the shorter prefix sorts before
        // its longer extension.
        assertEquals(Arrays.asList(BETA, GAM, GAMMA), packages(0, 2));
        assertEquals(key(0, 3), button(0, 3).getTag());

        // An app dragged out of the open folder onto an empty slot moves there.
        tap(button(0, 2));
        // A long press on a folder item starts the drag. drop() then ends it on slot 1, which the
        // first merge emptied.
        item(BETA).performLongClick();
        idle(300);
        drop(button(0, 1));
        assertEquals(Arrays.asList(BETA), packages(0, 1));
        assertEquals(Arrays.asList(GAM, GAMMA), packages(0, 2));
        // The folder's stored array loses Beta as well, not just the view.
        assertEquals("[\"" + GAM + "\",\"" + GAMMA + "\"]", AppPreferences.getInstance().getString(key(0, 2)));
    }

    @Test
    public void rowsSettingAddsRowsAndSingleRowModeSwipesThroughThem() {
        paid();
        SsyPreferenceRowsActivity rows = ShortcutJobsTest.run(SsyPreferenceRowsActivity.class, null);
        chooseRows(rows, 3);
        // The row views are added after the change, so the test waits until all three exist.
        waitFor(() -> ShortcutManager.getInstance().getShortcutRows().getChildCount() == 3);
        // The stored count is read with a default of 1, so a missing write would fail.
        assertEquals(3, AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1));

        choose(rows, AppPreferences.KEY_SETTING_SINGLE_ROW, true);
        idle(500);
        // Row 0 is the one shown. In single-row mode the other rows are hidden, as row 1 shows.
        ViewGroup shown = (ViewGroup) ShortcutManager.getInstance().getShortcutRows().getChildAt(0);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, ShortcutManager.getInstance().getShortcutRows().getChildAt(1).getVisibility());

        // Left: every column shows the next row; up on one column moves only that column on.
        swipe(shown.getChildAt(1), -80, 0);
        for (int col = 0; col < 4; col++) {
            // All four columns now carry tags for row index 1.
            assertEquals(1, ButtonTagUtils.wrapperReverseTagForRow(shown.getChildAt(col).getTag().toString()));
        }
        // Child 3 of a column is its 1-based row label, so row index 1 shows "2".
        TextView rowNumber = (TextView) ((ViewGroup) shown.getChildAt(0)).getChildAt(3);
        assertEquals("2", rowNumber.getText().toString());
        swipe(shown.getChildAt(0), 0, -80);
        // Swiping up on column 0 moves it on to row index 2, while column 1 stays at 1.
        assertEquals(2, ButtonTagUtils.wrapperReverseTagForRow(shown.getChildAt(0).getTag().toString()));
        assertEquals(1, ButtonTagUtils.wrapperReverseTagForRow(shown.getChildAt(1).getTag().toString()));
    }

    private void paid() {
        // Fails early if the purchase records gave no subscription. The widget is then unfolded so
        // its buttons can be tapped.
        assertTrue(AppPreferences.getInstance().hasSubscribed());
        ShortcutJobsTest.unfold(widget());
    }

    private View item(String pkg) {
        RecyclerView list = widget().findViewById(R.id.main_view_rv_folder);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Folder items are tagged with their package names; the first match is returned.
            if (pkg.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no folder item " + pkg);
    }

    /** Installs (or updates) an app as a device has it: one launcher activity with a label. */
    static void install(Application app, String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The launcher activity is the package name plus .Main, the component the launch check
        // expects.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is set on both the application and the activity; the picker selects apps by
        // this name.
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = main.getClassName();
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        // An update installs again: its filters are set afresh.
        pm.clearIntentFilterForActivity(main);
        // MAIN plus LAUNCHER makes the activity appear in launcher queries.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The app is gone (Android's package event has not reached the widget yet). */
    static void gone(Application app, String pkg) {
        // Both the activity and the package are removed, so a launch finds nothing to start.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(pkg, pkg + ".Main"));
        shadowOf(app.getPackageManager()).removePackage(pkg);
    }

    /** Picks a row count in the rows screen's list, as its dialog does. */
    static void chooseRows(SsyPreferenceRowsActivity rows, int count) {
        // The row count goes in as a string, the form a list preference's value takes.
        choose(rows, AppPreferences.KEY_SETTING_APP_ROW, String.valueOf(count));
        idle(1000);
    }

    private static void choose(SsyPreferenceRowsActivity rows, String key, Object value) {
        PreferenceFragment fragment = (PreferenceFragment) rows.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        // The change listener is called directly and must accept the value; false would mean the
        // setting was refused.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    private static void swipe(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down at (100, 100), a move at half the offset, then up at the full offset, 10 ms apart.
        // An offset of -80 in x is a left swipe; in y it is an up swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        // Gives the widget time to finish reacting to the swipe before the test reads the tags.
        idle(600);
    }
}
