/*
 * Keeps the set of packages whose badges are shown, and clears, decreases and sums per-app badge
 * counts stored on the shared app entries. The selection lives in a static list, loaded from
 * preferences when the first instance is built and written back after each change under a key
 * built from the badge row and column constants. Counts live on the entries held by the app list
 * manager and are found by index through a package-name lookup, and each count change is announced
 * to all registered handlers. Calls that reach the launcher badge, the package manager or the
 * spawned badge thread use the static service, so initialize must run first.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;
import com.dorvator.floatingcontrol.utils.AppListJson;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.VersionUtils;

import java.util.ArrayList;

public final class BadgeManager {
    public static BadgeManager instance = null;
    /**
     * Set by initialize and shared by every instance; it serves as the context for launcher badge
     * updates and package lookups.
     */
    static Service service = null;
    /**
     * Static, so every instance and caller shares one selection list, and in-place edits are seen
     * everywhere.
     */
    private static ArrayList<String> badgeSelectionApps = null;
    private static Thread badgeThread = null;
    /**
     * Checked by the badge thread before each app it clears, so setting it ends that loop at the
     * next app.
     */
    static boolean stopBadgeThread = false;

    /**
     * Loads the stored selection only while the static list is still null; if nothing is stored or
     * it cannot be read, an empty list is used so later contains checks never meet null.
     */
    public BadgeManager(){
        if(badgeSelectionApps == null){
            String keyAppBtn = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
            badgeSelectionApps = AppListJson.wrapperReverseKeyForAppList(keyAppBtn);

            if(badgeSelectionApps == null){
                badgeSelectionApps = new ArrayList<>();
            }
        }
    }
    /**
     * Lazily builds the single instance on first call, with no locking.
     */
    public static BadgeManager getInstance() {
        if(instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    /**
     * Replaces the shared list with the given one, keeping that reference rather than a copy, and
     * always writes it to preferences, even when it matches what is stored.
     */
    public final void setBadgeSelectionApps(ArrayList<String> appList) {
        BadgeManager.badgeSelectionApps = appList;
        String keyAppBtn = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
        String valueAppBtn = AppListJson.wrapperGenerateValueFromAppList(BadgeManager.badgeSelectionApps);
        AppPreferences.getInstance().putString(keyAppBtn, valueAppBtn);
    }

    public final ArrayList<String> getBadgeSelectionApps(){
        return badgeSelectionApps;
    }
    /**
     * A package already in the list is ignored, so it never appears twice and preferences are not
     * rewritten.
     */
    public final void addAppToBadgeSelection(String pkgName) {
        if(!badgeSelectionApps.contains(pkgName)) {
            badgeSelectionApps.add(pkgName);
            String keyAppBtn = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
            String valueAppBtn = AppListJson.wrapperGenerateValueFromAppList(badgeSelectionApps);
            AppPreferences.getInstance().putString(keyAppBtn, valueAppBtn);
        }
    }
    /**
     * An absent package is a no-op; otherwise the change is written to preferences at once.
     */
    public final void removeAppFromBadgeSelection(String pkgName) {
        if(badgeSelectionApps.contains(pkgName)) {
            badgeSelectionApps.remove(pkgName);
            String keyAppBtn = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
            String valueAppBtn = AppListJson.wrapperGenerateValueFromAppList(badgeSelectionApps);
            AppPreferences.getInstance().putString(keyAppBtn, valueAppBtn);
        }
    }

    public final void notifyBadgeUpdate(int appIdx) {
        HandlerUtils.notifyAllHandlers(AppConstants.MSG_NOTIFICATION_ADDED, appIdx);
    }

    /**
     * Returns true only when a positive count was actually reset. An unselected package or one
     * missing from the app list gives false, and a zero count gives false even though the launcher
     * badge has already been set to zero.
     */
    public final boolean clearSingleBadgeCount(String packageName) {
        if(packageName == null) return false;
        if(!BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName)) return false;

        ArrayList<AppEntry> appList = AppListManager.getInstance().getAppPkgList();
        int appIdx = AppListManager.getInstance().getSsyAppInfoIdx(packageName);

        if(appIdx >= 0) {
            if(BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName)) {
                ApplicationUtils.setAppLauncherBadge(service, packageName, 0);
            }

            if(appList.get(appIdx).getBadgeCount() > 0) {
                appList.get(appIdx).setBadgeCount(0);

                // When notification support is in use, the listener service is asked to drop that
                // package's notifications so a later refresh does not restore the count.
                if(VersionUtils.useNotification()) {
                    HandlerUtils.sendHandlerMesage(SsyNotificationListenerService.mHandler
                            , AppConstants.MSG_REMOVE_NOTIFICATION
                            , packageName
                            , null
                    );
                }
                HandlerUtils.notifyAllHandlers(AppConstants.MSG_UPDATE_BADGE_COUNT, appIdx);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns package names into app entries, silently skipping names with no index in the app list,
     * and then clears them as one batch.
     */
    public final boolean clearMultipleBadgeCountFolder(ArrayList<String> packageNameList, final boolean rawAppList) {
        if(packageNameList == null) return false;
        ArrayList<AppEntry> list = new ArrayList<>();

        for (int i = 0; i < packageNameList.size(); i++) {
            String packageName = packageNameList.get(i);
            int appIdx = AppListManager.getInstance().getSsyAppInfoIdx(packageName);

            if(appIdx >= 0) {
                list.add(AppListManager.getInstance().getAppPkgList().get(appIdx));
            }
        }

        return clearMultipleBadgeCount(list, rawAppList);
    }
    /**
     * With a null list every app in the shared list is scanned and its entry is reset directly.
     * With a given list the matching shared entry is reset by index, so copies passed in do not
     * leave the shared count untouched. Only selected apps are handled, and only those with a
     * positive count are named in the result string.
     */
    public final boolean clearMultipleBadgeCount(ArrayList<AppEntry> appList, final boolean rawAppList) {
        String targetApp = "";
        ArrayList<AppEntry> badgeApps = (appList == null) ? AppListManager.getInstance().getAppPkgList()
                : appList;

        ArrayList<AppEntry> clearApps = new ArrayList<>();
        for (int i = 0; i < badgeApps.size(); i++) {
            String packageName = badgeApps.get(i).getPackageName();

            if(BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName)) {
                if(badgeApps.get(i).getBadgeCount() > 0) {
                    if(appList == null) {
                        badgeApps.get(i).setBadgeCount(0);
                    }
                    else {
                        int appIdx = AppListManager.getInstance().getSsyAppInfoIdx(badgeApps.get(i).getPackageName());
                        if(appIdx >= 0) {
                            AppListManager.getInstance().getAppPkgList().get(appIdx).setBadgeCount(0);
                        }
                    }
                    // Names are joined with a separator and the trailing one is trimmed below: for
                    // apps a and b the string goes from "a_-_b_-_" to "a_-_b".
                    targetApp += badgeApps.get(i).getPackageName() + "_-_";
                }
                clearApps.add(badgeApps.get(i));
            }
        }

        // Returns false only when no scanned app is in the badge selection; a selected app with a
        // zero count still gives true.
        if(targetApp.isEmpty() && clearApps.isEmpty()) {
            return false;
        }
        else {
            if(!targetApp.isEmpty()) {
                int idx = targetApp.lastIndexOf("_-_");
                if(idx >= 0 && idx < targetApp.length()) {
                    targetApp = targetApp.substring(0, idx);
                }
            }
            final ArrayList<AppEntry> appsToClear = clearApps;
            final String packageNameToClear = targetApp;

            // Launcher badges are reset on a separate thread, one app at a time, and only in this
            // mode; otherwise just the in-memory counts change and handlers are told.
            if(rawAppList) {
                if(badgeThread != null && badgeThread.isAlive()) {
                    stopBadgeThread = true;
                    badgeThread = null;
                }
                badgeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < appsToClear.size(); i++) {
                            if(stopBadgeThread) break;

                            try {
                                // Selection is checked again inside the thread because it can
                                // change after the list was built, and any failure for one app is
                                // swallowed so the rest still run.
                                if (BadgeManager.getInstance().getBadgeSelectionApps().contains(appsToClear.get(i).getPackageName())) {
                                    ApplicationUtils.setAppLauncherBadge(service, appsToClear.get(i).getPackageName(), 0);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                stopBadgeThread = false;
                badgeThread.start();

                if(VersionUtils.useNotification()) {
                    HandlerUtils.sendHandlerMesage(SsyNotificationListenerService.mHandler
                            , AppConstants.MSG_REMOVE_MULTIPLE_NOTIFICATION
                            , packageNameToClear
                            , null
                    );
                }
            }
            // Handlers get the joined package string, not an index, so they must accept both forms
            // of this message.
            HandlerUtils.notifyAllHandlers(AppConstants.MSG_UPDATE_BADGE_COUNT, packageNameToClear);
            return true;
        }
    }

    /**
     * Only asks the listener service to rebuild counts from current notifications; nothing happens
     * when notification support is off.
     */
    public final void fetchActiveNotifications() {
        if(VersionUtils.useNotification()) {
            HandlerUtils.sendHandlerMesage(SsyNotificationListenerService.mHandler
                    , AppConstants.MSG_UPDATE_BADGE_FROM_ACTIVE_NOTI
                    , null
                    , null
            );
        }
    }

    /**
     * When no notifications are tracked for the package, the count drops straight to zero.
     * Otherwise a positive count goes down by one and is capped by limitCount and floored at zero:
     * a count of 5 with limit 3 gives min(4, 3) = 3, and a count of 1 with limit 0 gives 0. True
     * is returned whenever the app is found, even if the count stayed the same.
     */
    public final boolean decreaseBadgeCount(String packageName, int limitCount) {
        if(packageName == null) return false;
        if(!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE)) return false;
        if(!BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName)) return false;

        ArrayList<AppEntry> appList = AppListManager.getInstance().getAppPkgList();
        int appIdx = AppListManager.getInstance().getSsyAppInfoIdx(packageName);
        if(appIdx >= 0) {
            int newBadgeCount = appList.get(appIdx).getBadgeCount();
            ArrayList<String> list = NotificationHelper.mNotificationMap.get(packageName);
            if (list == null) {
                appList.get(appIdx).setBadgeCount(0);
            } else if (newBadgeCount > 0) {
                newBadgeCount = Math.min(newBadgeCount - 1, limitCount);
                newBadgeCount = Math.max(newBadgeCount, 0);
                appList.get(appIdx).setBadgeCount(newBadgeCount);
            }
            HandlerUtils.notifyAllHandlers(AppConstants.MSG_UPDATE_BADGE_COUNT, appIdx);
            return true;
        }
        return false;
    }

    /**
     * Gives 0 when badges are turned off in settings, the name is empty, the app list is not
     * ready, the package is unselected or not found, or the lookup throws.
     */
    public final int getBadgeCount(String packageName) {
        if(!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE)) return 0;
        if(TextUtils.isEmpty(packageName)) return 0;
        if(!AppListManager.getInstance().isAppListReady()) return 0;
        if (!BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName)) return 0;

        int appIdx = AppListManager.getInstance().getSsyAppInfoIdx(packageName);
        if(appIdx >= 0) {
            try{
                return AppListManager.getInstance().getAppPkgList().get(appIdx).getBadgeCount();
            }catch (Exception e){
                LogUtils.error(e);
            }
        }
        return 0;
    }

    /**
     * Synchronized so two rebuilds on this instance don't interleave. A valid stored selection is
     * pruned of packages that are no longer launchable and extended with apps first installed
     * after the stored update time. Without a valid stored value, every app in the list is
     * selected.
     */
    public final synchronized void createBadgeApps() {
        String keyAppBtn = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
        String wrapperJSONString = AppPreferences.getInstance().getString(keyAppBtn, null);

        ArrayList<String> badgeSelection;
        boolean rebuildFromScratch = false;
        boolean rebuildJson = false;

        if(wrapperJSONString != null && AppPreferences.getInstance().isValidJSON(wrapperJSONString)){
            long lastUpdateTime = AppListJson.wrapperReverseValueForUpdateTime(wrapperJSONString);
            badgeSelection = AppListJson.wrapperReverseValueForAppList(wrapperJSONString);

            // Iterates backwards so removing by index does not skip the element that shifts into
            // the freed slot.
            for (int i = badgeSelection.size() - 1; i >= 0; i--) {
                if(!ApplicationUtils.isLaunchablePackage(service, badgeSelection.get(i))) {
                    badgeSelection.remove(i);
                    rebuildJson = true;
                }
            }

            // Add apps installed after the stored selection was last saved
            ArrayList<String> appPkgList = AppListManager.getInstance().getAppPkgNameList();
            appPkgList.removeAll(badgeSelection);
            for (int i = 0; i < appPkgList.size(); i++) {
                try {
                    long installTime = service.getPackageManager().getPackageInfo(appPkgList.get(i), 0).firstInstallTime;
                    // Only apps installed after the last save are added; older unselected apps
                    // stay unselected. A package the package manager cannot resolve is logged and
                    // skipped.
                    if(installTime > lastUpdateTime) {
                        rebuildJson = true;
                        badgeSelection.add(appPkgList.get(i));
                    }
                }catch(PackageManager.NameNotFoundException e){
                    LogUtils.error(e);
                }
            }
        }
        else {
            rebuildFromScratch = true;
            badgeSelection = new ArrayList<>();
            for (int i = 0; i<AppListManager.getInstance().getAppPkgList().size(); i++) {
                badgeSelection.add(AppListManager.getInstance().getAppPkgList().get(i).getPackageName());
            }
        }

        if(rebuildFromScratch || rebuildJson) {
            String valueForBadgeBtn = AppListJson.wrapperGenerateValueFromAppList(badgeSelection);
            AppPreferences.getInstance().putString(keyAppBtn, valueForBadgeBtn);
        }

        BadgeManager.getInstance().setBadgeSelectionApps(badgeSelection);
    }

    /**
     * Sums the single-package counts, so each of that method's zero cases adds nothing; a null
     * list gives 0.
     */
    public final int getBadgeCount(ArrayList<String> packageNameList) {
        if(packageNameList == null) return 0;

        int totalAppBadge = 0;
        for (int i = 0; i < packageNameList.size(); i++) {
            totalAppBadge += getBadgeCount(packageNameList.get(i));
        }
        return totalAppBadge;
    }

    /**
     * Sums over every app in the list; unselected apps and disabled badges each add 0.
     */
    public final int getAllBadgeCount() {
        if(!AppListManager.getInstance().isAppListReady()) return 0;
        int allAppBadge = 0;
        ArrayList<AppEntry> appList = AppListManager.getInstance().getAppPkgList();

        for (int i = 0; i < appList.size(); i++) {
            allAppBadge += getBadgeCount(appList.get(i).getPackageName());
        }
        return allAppBadge;
    }

    public final void initialize(Service contextService) {
        BadgeManager.service = contextService;
    }

    /**
     * Empties the shared list in place, so any reference obtained earlier sees it empty;
     * preferences keep the stored selection.
     */
    public final void cleanUp(boolean resetToDefault) {
        if(resetToDefault) {
            if(badgeSelectionApps != null) {
                badgeSelectionApps.clear();
            }
        }
    }
}
