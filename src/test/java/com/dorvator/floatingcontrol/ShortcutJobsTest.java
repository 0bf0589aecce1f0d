/*
 * Robolectric tests that drive the running floating widget as an unpaid user. Each test starts
 * from preferences seeded in beforeStart: Beta in slot (0,1), Gamma in (0,2), three app rows asked
 * for, and fold-on-launch on. The tests then tap, long-press and drop on the shortcut buttons and
 * check the stored preference strings, the button tags and the started intents. The static helpers
 * are package-visible so FolderJobsTest can reuse them. run records every activity controller so
 * closeScreens can tear each one down in stopService. Most helpers end by idling the main looper,
 * and button first waits for the app list, so a caller can assert right after a helper returns.
 */
package com.dorvator.floatingcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceRowsActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.DragManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 9 and 10 (shortcuts on the running widget) for an unpaid user; FolderJobsTest has the paid side. */
public class ShortcutJobsTest extends StartedAppTest {
    /**
     * Alpha is installed but never stored, so it only shows up as a row in the picker.
     */
    static final String ALPHA = "com.example.alpha", BETA = "com.example.beta", GAMMA = "com.example.gamma";

    @Override
    protected void beforeStart() {
        // Cleared before seeding, because the settings object outlives each test in this JVM and
        // could carry slots over.
        AppPreferences.getInstance().clearAll();
        FolderJobsTest.install(app, ALPHA, "Alpha");
        FolderJobsTest.install(app, BETA, "Beta");
        FolderJobsTest.install(app, GAMMA, "Gamma");
        // Slots (0,0) and (0,3) stay empty, and the tests rely on that: a tap on (0,0) opens the
        // picker, and (0,3) is the empty drop target.
        store(0, 1, BETA);
        store(0, 2, GAMMA);
        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH, true);
        // Three rows are asked for, yet unpaidWidgetKeepsOneRowAndRefusesMore expects the app to
        // end with 1 stored and one row shown.
        AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_APP_ROW, 3);
    }

    @After
    public void stopService() {
        closeScreens();
        serviceController.destroy();
        // The settings object outlives the test's application: leave no shortcuts, rows or paid state behind.
        AppPreferences.getInstance().clearAll();
    }

    @Test
    public void tapOnEmptySlotPicksOneAppThatTheButtonShowsAndStores() {
        unfold(widget());
        tap(button(0, 0));
        // The tap must have asked Android to start the picker for slot (0,0); openPicker checks
        // the key extra and waits until the list has rows.
        AddShortcutActivity picker = openPicker(app, key(0, 0));
        pick(picker, "Alpha");
        // A second app needs the paid rows: the offer is shown and Beta stays unpicked.
        pick(picker, "Beta");
        assertPurchaseOffer();
        picker.findViewById(R.id.add_shortcut_btn_ok).performClick();
        // The ok click saves the choice and finishes the picker; idling lets the widget reload the
        // slot before the checks.
        idle(1000);

        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(ALPHA), packages(0, 0));
        // The slot holds a JSON array of package names, one element here: ["com.example.alpha"].
        assertEquals("[\"" + ALPHA + "\"]", AppPreferences.getInstance().getString(key(0, 0)));
        // The button's first child is its icon view, which is expected to be visible with a
        // background once the slot is filled.
        View icon = ((ViewGroup) button(0, 0)).getChildAt(0);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getBackground());
    }

    @Test
    public void aPickerOpenedOverAnotherReloadsItsOwnList() {
        unfold(widget());
        tap(button(0, 0));
        AddShortcutActivity first = openPicker(app, key(0, 0));
        // A second picker is built from the same intent on top of the first, so both can reach the
        // adapter that MainApplication holds.
        AddShortcutActivity picker = run(AddShortcutActivity.class, first.getIntent());
        picker.findViewById(R.id.add_shortcut_iv_refresh).performClick();
        // The refresh asks for confirmation, and the positive button starts the reload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        RecyclerView list = picker.findViewById(R.id.add_shortcut_rv);
        // Passes only when this newest picker's list is bound to the shared adapter and has rows,
        // so the reload must attach to it and not to the first picker.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() == MainApplication.getAddShortcutAdapter() && list.getChildCount() > 0);
    }

    @Test
    public void tapOnOneAppShortcutLaunchesAndFoldsAndAGoneAppIsCleared() {
        // (Its badge is cleared on that launch: BadgeStatusJobsTest covers the same tap.)
        unfold(widget());
        // Drains earlier recorded starts so that the next call to last sees only the launch caused
        // by this tap.
        last(app);
        tap(button(0, 1));
        // The tap must start Beta's ".Main" component, and fold-on-launch must then fold the
        // widget.
        assertEquals(new ComponentName(BETA, BETA + ".Main"), last(app).getComponent());
        assertTrue(FoldManager.getInstance().isFolded());

        // Gamma can no longer be started: its button is cleared, nothing is launched.
        FolderJobsTest.gone(app, GAMMA);
        tap(button(0, 2));
        // last returns null here because no start was recorded after the previous call.
        assertNull(last(app));
        // A cleared button's tag falls back to its bare key, and its stored value becomes the
        // empty string.
        assertEquals(key(0, 2), button(0, 2).getTag());
        assertEquals("", AppPreferences.getInstance().getString(key(0, 2)));
    }

    @Test
    public void dragDropsOnEditRemoveDetailsUninstallEmptyAndFilledSlots() {
        unfold(widget());
        // A long press must show the edit bar holding the drop targets.
        drag(button(0, 1));
        assertEquals(View.VISIBLE, widget().findViewById(R.id.widget_ll_edit).getVisibility());
        drop(widget().findViewById(R.id.editLayout));
        // A drop on the edit target opens the picker for the dragged slot, which is passed as the
        // key extra.
        assertEquals(key(0, 1), started(app, AddShortcutActivity.class).getStringExtra(AppConstants.EXTRA_APP_KEY));

        drag(button(0, 1));
        drop(widget().findViewById(R.id.detailsLayout));
        Intent details = last(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + BETA), details.getData());

        drag(button(0, 1));
        drop(widget().findViewById(R.id.deleteLayout));
        Intent uninstall = last(app);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + BETA), uninstall.getData());

        // Empty slot: moved.
        drag(button(0, 1));
        drop(button(0, 3));
        assertEquals(key(0, 1), button(0, 1).getTag());
        assertEquals(Arrays.asList(BETA), packages(0, 3));
        assertEquals("[\"" + BETA + "\"]", AppPreferences.getInstance().getString(key(0, 3)));

        // Filled slot: the switch / merge dialog; switch (message 23) swaps the two.
        drag(button(0, 3));
        drop(button(0, 2));
        // Item 0 of the dialog is switch; the two slots exchange their packages.
        answerDragDialog(app, 0);
        assertEquals(Arrays.asList(BETA), packages(0, 2));
        assertEquals(Arrays.asList(GAMMA), packages(0, 3));

        // Merge while unpaid: the purchase offer, nothing changes.
        drag(button(0, 3));
        drop(button(0, 2));
        // Item 1 is merge, which needs the paid state, so the slots stay as they were.
        answerDragDialog(app, 1);
        assertPurchaseOffer();
        assertEquals(Arrays.asList(BETA), packages(0, 2));
        assertEquals(Arrays.asList(GAMMA), packages(0, 3));

        // Remove, confirmed in the message dialog.
        drag(button(0, 3));
        drop(widget().findViewById(R.id.removeLayout));
        // The removal confirmation is hosted by InvisibleActivity, which has to be run before its
        // dialog exists.
        InvisibleActivity confirm = run(InvisibleActivity.class, started(app, InvisibleActivity.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(key(0, 3), button(0, 3).getTag());
        assertEquals("", AppPreferences.getInstance().getString(key(0, 3)));
        // Drag state must be reset once the confirmed removal completes.
        assertFalse(DragManager.getInstance().isDragging());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void unpaidWidgetKeepsOneRowAndRefusesMore() {
        // Three rows were stored before start, but the app trims the widget to one row for an
        // unpaid user.
        assertEquals(1, ShortcutManager.getInstance().getShortcutRows().getChildCount());
        assertEquals(1, AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1));
        SsyPreferenceRowsActivity rows = run(SsyPreferenceRowsActivity.class, null);
        FolderJobsTest.chooseRows(rows, 2);
        assertPurchaseOffer();
        assertEquals(1, AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1));
        assertEquals(1, ShortcutManager.getInstance().getShortcutRows().getChildCount());
    }

    // ---- helpers shared with FolderJobsTest ----

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Runs a screen the app asked Android to start. */
    static <T extends Activity> T run(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept so
        // closeScreens can later pause, stop and destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Android pauses and destroys the screens once they are left. */
    static void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        // Cleared so a later test does not tear down screens it never opened.
        screens.clear();
    }

    /** Once the rows are loaded, a tap on the main button unfolds the widget. */
    static void unfold(View widget) {
        // Called only for its wait on the app list, so the rows exist before the fold state is
        // read.
        button(0, 0);
        if (FoldManager.getInstance().isFolded()) {
            tap(widget.findViewById(R.id.btnMain));
        }
        assertFalse(FoldManager.getInstance().isFolded());
    }

    static void store(int row, int col, String... pkgs) {
        // The varargs are copied into an ArrayList for the wrapper, producing the same JSON array
        // form the tests later compare against.
        AppPreferences.getInstance().putString(key(row, col), ButtonTagUtils.wrapperGenerateValueFromPkgList(new ArrayList<>(Arrays.asList(pkgs))));
    }

    static String key(int row, int col) {
        return ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, col);
    }

    static View button(int row, int col) {
        // Loops up to 500 rounds of 10 ms until the app list is loaded; a lookup made earlier
        // could miss the button.
        waitFor(() -> AppListManager.getInstance().isAppListReady());
        return ButtonTagUtils.wrapperGetButtonFromTag(ShortcutManager.getInstance().getShortcutRows(), key(row, col));
    }

    static ArrayList<String> packages(int row, int col) {
        // Turns the button's tag back into package names.
        return ButtonTagUtils.wrapperReverseTagForPackageName(button(row, col).getTag().toString());
    }

    static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        // Down and up at (5,5) 50 ms apart make a short tap, well under the 700 ms that drag waits
        // for a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
    }

    /** Long press: the widget starts a drag with the ClipData it hands to the system. */
    static void drag(View v) {
        // Cleared so that drop reads this drag's clip and not one left over from an earlier drag.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // No up event is sent: idling 700 ms lets the long press fire, which starts the drag and
        // records its ClipData.
        idle(700);
        assertTrue(DragManager.getInstance().isDragging());
    }

    /** Delivers the drag to a target as the system does: started, drop (entered first), ended. */
    static void drop(View target) {
        // Null if no drag was started since drag cleared it, and the next line would then fail.
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        // The target's listener must accept the drop by returning true.
        assertTrue(target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipDescription(clip.getDescription()).setClipData(clip).build()));
        // Ends the drag with result true so the widget can leave its dragging state.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
        idle(500);
    }

    /** Runs the switch / merge dialog the drop started and picks an entry. */
    static void answerDragDialog(Application app, int which) {
        // The drop started InvisibleActivity to host the switch / merge dialog; it must run before
        // the dialog exists.
        run(InvisibleActivity.class, started(app, InvisibleActivity.class));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle(500);
    }

    static AddShortcutActivity openPicker(Application app, String key) {
        Intent intent = started(app, AddShortcutActivity.class);
        assertEquals(key, intent.getStringExtra(AppConstants.EXTRA_APP_KEY));
        AddShortcutActivity picker = run(AddShortcutActivity.class, intent);
        RecyclerView list = picker.findViewById(R.id.add_shortcut_rv);
        waitFor(() -> list.getChildCount() > 0);
        return picker;
    }

    /** The last activity start Android recorded (null if none since the last call). */
    static Intent last(Application app) {
        Intent last = null;
        // Each getNextStartedActivity call takes one recorded start off the queue, so this drains
        // the queue and keeps the newest.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** The last start of the given activity, as Android records it. */
    static Intent started(Application app, Class<?> activity) {
        Intent found = null;
        // Drains the whole queue as well, so starts of other activities recorded before this call
        // are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                found = i;
            }
        }
        // Fails the test when no start of that activity was recorded.
        assertNotNull(found);
        return found;
    }

    static void pick(AddShortcutActivity picker, String label) {
        RecyclerView list = picker.findViewById(R.id.add_shortcut_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows the RecyclerView currently has laid out are searched; a label not among
            // them throws.
            if (label.equals(((TextView) row.findViewById(R.id.list_add_shortcut_tv)).getText().toString())) {
                row.findViewById(R.id.list_add_shortcut_btn).performClick();
                idle(200);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static void assertPurchaseOffer() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The expected message depends on the build's subscription flag.
        int msg = AppConstants.USE_SUBSCRIPTION ? R.string.msg_dialog_try_purchase_subscribe : R.string.msg_dialog_try_purchase_normal_before_subscription;
        assertEquals(dialog.getContext().getString(msg), shadowOf(dialog).getMessage().toString());
    }
}
