package com.dorvator.floatingcontrol;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.adapter.ShortcutAdapter;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 (the app drawer) and 34 (package events), on apps installed as a device has them. */
public class DrawerJobsTest extends StartedAppTest {
    private static final String ALPHA = "com.example.alpha", TALK = "com.example.talk", BETA = "com.example.beta";
    private static final String PLUGIN = "com.example.plugin";
    private final String shortcutKey = ButtonTagUtils.wrapperGenerateKeyForAppBtn(0, 0);
    private ActivityController<AppDrawerActivity> drawer;

    @Override
    protected void beforeStart() {
        install(ALPHA, "Alpha", true);
        install(TALK, "카카오톡", false);
        // Three more apps: the grid's first row of five is 카카오톡, Alpha, Books, Clock and the app
        // itself; Pharmacy starts the second row.
        install("com.example.books", "Books", false);
        install("com.example.clock", "Clock", false);
        install("com.example.pharmacy", "Pharmacy", false);
        // The user turned badges on for both apps and has no favourites yet.
        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE, true);
        BadgeManager.getInstance().setBadgeSelectionApps(new ArrayList<>(Arrays.asList(ALPHA, TALK)));
        AppPreferences.getInstance().putString(AppPreferences.KEY_ETC_PREF_FAV, "[]");
        // The user put Alpha on the widget's first shortcut.
        AppPreferences.getInstance().putString(shortcutKey, ButtonTagUtils.wrapperGenerateValueFromPkgList(ALPHA));
    }

    @After
    public void stopService() {
        serviceController.destroy();
        if (drawer != null) {
            drawer.pause().stop().destroy();
        }
    }

    @Test
    public void drawerListsSearchesKeepsFavouritesClearsBadgesAndLaunches() {
        openDrawer();
        // A configuration change the drawer does not handle (a new theme, say) recreates it.
        drawer.recreate();
        AppDrawerActivity activity = drawer.get();
        RecyclerView grid = activity.findViewById(R.id.app_drawer_rv);
        assertEquals(AppListManager.getInstance().getAppPkgList().size(), grid.getAdapter().getItemCount());
        assertEquals("Alpha", ((TextView) row(grid, ALPHA).findViewById(R.id.app_drawer_col_tv_name)).getText().toString());

        // Search by Hangul initial consonants: the one hit is counted; a keyword with no match says so.
        TextView count = activity.findViewById(R.id.app_drawer_tv_search_count);
        search(activity, "ㅋㅋ");
        waitFor(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1 / 1", count.getText().toString());
        search(activity, "ㅋㅌ");
        String noMatch = String.format(activity.getString(R.string.msg_toast_drawer_no_match), "ㅋㅌ");
        waitFor(() -> noMatch.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, count.getVisibility());
        // A new keyword with a hit on the first row (Alpha) and one on the second (Pharmacy): GO
        // reaches the first hit, not the second.
        search(activity, "pha");
        waitFor(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1 / 2", count.getText().toString());

        // Favourites: the star adds the app to the stored list and the strip, a second tap removes it.
        RecyclerView strip = activity.findViewById(R.id.app_drawer_rv_favorite);
        row(grid, ALPHA).findViewById(R.id.app_drawer_col_rl_bookmark).performClick();
        assertEquals("[\"" + ALPHA + "\"]", AppPreferences.getInstance().getString(AppPreferences.KEY_ETC_PREF_FAV));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, strip.getAdapter().getItemCount());
        row(grid, ALPHA).findViewById(R.id.app_drawer_col_rl_bookmark).performClick();
        assertTrue(AppListManager.getInstance().getFavoriteApps().isEmpty());
        assertEquals(View.GONE, strip.getVisibility());

        // A notification gives the app a badge; a double tap on it clears the badge.
        SsyNotificationListenerService listener = Robolectric.buildService(SsyNotificationListenerService.class).create().get();
        shadowOf(listener).addActiveNotification(ALPHA, 1, new Notification.Builder(app, "chat").setTicker("new").build());
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        idle(100);
        TextView badge = row(grid, ALPHA).findViewById(R.id.app_drawer_col_tv_badge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        View alpha = row(grid, ALPHA);
        alpha.performClick();
        alpha.performClick();
        idle(400);
        assertEquals(0, entry(ALPHA).getBadgeCount());
        assertEquals(View.GONE, row(grid, ALPHA).findViewById(R.id.app_drawer_col_tv_badge).getVisibility());

        // A long press opens the app's details page and closes the drawer.
        row(grid, ALPHA).performLongClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + ALPHA), details.getData());
        assertTrue(activity.isFinishing());
        drawer.pause().stop().destroy();

        // A tap in a newly opened drawer launches the app.
        activity = openDrawer();
        row(activity.findViewById(R.id.app_drawer_rv), TALK).performClick();
        idle(400);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(TALK, TALK + ".Main"), launched.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedReplacedAndRemovedAppsReachListDrawerPickerShortcutsAndCameras() {
        waitFor(() -> MainApplication.getAddShortcutAdapter() != null && shortcutPackages().contains(ALPHA));
        AppDrawerActivity activity = openDrawer();
        RecyclerView grid = activity.findViewById(R.id.app_drawer_rv);
        assertTrue(AppListManager.getInstance().getFavoriteApps().isEmpty());

        install(BETA, "Beta", true);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, BETA, false);
        assertNotNull(entry(BETA));
        assertNotNull(row(grid, BETA));
        assertTrue(MainApplication.getAddShortcutAdapter().getAppList().contains(new ShortcutAdapter.AppItem(BETA)));
        assertTrue(cameraPackages().contains(BETA));

        // A package with no launcher activity (a plug-in) is installed: it gets no row, and the open
        // grid still shows each app once, in the list's order.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PLUGIN;
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = PLUGIN;
        shadowOf(app.getPackageManager()).installPackage(plugin);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, PLUGIN, false);
        assertNull(entry(PLUGIN));
        assertEquals(listedLabels(), shownLabels(grid));

        // An update with a new label, told as Android does (removed and added while replacing, then replaced):
        // the entry is renamed and moves after Beta, its row in the open grid shows the new label,
        // with no favourites set, and it keeps its shortcut.
        install(ALPHA, "Zeta", true);
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, ALPHA, true);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, ALPHA, true);
        packageEvent(Intent.ACTION_PACKAGE_REPLACED, ALPHA, true);
        assertEquals("Zeta", entry(ALPHA).getLabelName());
        assertEquals("Zeta", ((TextView) row(grid, ALPHA).findViewById(R.id.app_drawer_col_tv_name)).getText().toString());
        assertTrue(AppListManager.getInstance().getAppPkgList().indexOf(entry(ALPHA))
                > AppListManager.getInstance().getAppPkgList().indexOf(entry(BETA)));
        assertNotNull(AppListManager.getInstance().getFavoriteApps());
        assertTrue(shortcutPackages().contains(ALPHA));

        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(ALPHA, ALPHA + ".Main"));
        shadowOf(app.getPackageManager()).removePackage(ALPHA);
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, ALPHA, false);
        assertNull(entry(ALPHA));
        assertNull(row(grid, ALPHA));
        assertEquals(AppListManager.getInstance().getAppPkgList().size(), grid.getAdapter().getItemCount());
        assertFalse(shortcutPackages().contains(ALPHA));
        assertFalse(AppPreferences.getInstance().getString(shortcutKey).contains(ALPHA));
        assertFalse(cameraPackages().contains(ALPHA));
    }

    /** Job 11: the label sort of the drawer's list, picks and favourites keeps a long list in order when
     *  some entries have no label (no launcher activity): those go last. */
    @Test
    public void longListWithUnlabelledEntriesSortsByLabel() {
        ArrayList<AppEntry> apps = new ArrayList<>();
        for (String n : ("35 45 - - 08 46 14 30 11 09 21 42 22 48 04 41 28 32 47 27 06 56 63 - 15 59 16 38 54 53 66 44 58 40 23 19 34 57 "
                + "29 60 50 62 64 36 43 25 03 31 07 17 49 20 37 51 10 18 65 24 33 12 26 13 52 61 05 55 39").split(" ")) {
            apps.add(new AppEntry("com.example.n" + apps.size(), n.equals("-") ? "" : "App" + n));
        }
        ArrayList<AppEntry> sorted = ApplicationUtils.sortApplicationinfoArrayList(app, apps);
        for (int i = 0; i < 67; i++) {
            assertEquals(i < 64 ? "App" + String.format("%02d", i + 3) : "", sorted.get(i).getLabelName());
        }
    }

    @Test
    public void longPressOnAnAppThatIsGoneSaysSoAndDropsIt() {
        AppDrawerActivity activity = openDrawer();
        RecyclerView grid = activity.findViewById(R.id.app_drawer_rv);
        View alpha = row(grid, ALPHA);
        // The app went away while no package broadcast reached the service.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(ALPHA, ALPHA + ".Main"));
        shadowOf(app.getPackageManager()).removePackage(ALPHA);
        alpha.performLongClick();
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
        assertNull(entry(ALPHA));
        assertNull(row(grid, ALPHA));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    private void install(String pkg, String label, boolean camera) {
        FolderJobsTest.install(app, pkg, label);
        if (camera) {
            IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), capture);
        }
    }

    /** The broadcast Android sends when a package changes. */
    private void packageEvent(String action, String pkg, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        idle(500);
    }

    /** Taps the widget's drawer button and runs the activity the app starts. */
    private AppDrawerActivity openDrawer() {
        waitFor(() -> AppListManager.getInstance().isAppListReady());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        View button = widget().findViewById(R.id.btnAllapps);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDrawerActivity.class.getName(), intent.getComponent().getClassName());
        drawer = Robolectric.buildActivity(AppDrawerActivity.class, intent).setup();
        idle(500);
        return drawer.get();
    }

    private void search(AppDrawerActivity activity, String keyword) {
        EditText field = activity.findViewById(R.id.app_drawer_et_search);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static View row(RecyclerView grid, String pkg) {
        idle(100);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (pkg.equals(grid.getChildAt(i).getTag())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The labels the grid's rows show, from the top left. */
    private static ArrayList<String> shownLabels(RecyclerView grid) {
        idle(100);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_drawer_col_tv_name)).getText().toString());
        }
        return labels;
    }

    /** The labels of the app list, in its order. */
    private static ArrayList<String> listedLabels() {
        ArrayList<String> labels = new ArrayList<>();
        for (AppEntry entry : AppListManager.getInstance().getAppPkgList()) {
            labels.add(entry.getLabelName());
        }
        return labels;
    }

    private static AppEntry entry(String pkg) {
        int idx = AppListManager.getInstance().getSsyAppInfoIdx(pkg);
        return idx < 0 ? null : AppListManager.getInstance().getAppPkgList().get(idx);
    }

    private ArrayList<String> shortcutPackages() {
        Object tag = ButtonTagUtils.wrapperGetButtonFromTag(ShortcutManager.getInstance().getShortcutRows(), shortcutKey).getTag();
        ArrayList<String> pkgs = tag == null ? null : ButtonTagUtils.wrapperReverseTagForPackageName(tag.toString());
        return pkgs == null ? new ArrayList<>() : pkgs;
    }

    private static ArrayList<String> cameraPackages() {
        ArrayList<String> pkgs = new ArrayList<>();
        if (CameraFlashManager.getInstance().getCameraList() != null) {
            for (ResolveInfo info : CameraFlashManager.getInstance().getCameraList()) {
                pkgs.add(info.activityInfo.packageName);
            }
        }
        return pkgs;
    }
}
