/*
 * Badge bookkeeping runs on a static handler built in onCreate. Other components reach it through
 * mHandler to cancel one or several packages' notifications, resync a package's count, drain the
 * startup buffer or reload every active notification. Counting happens on connect, on each post
 * and on reload. A removal clears the package's recorded notifications and asks the service
 * handler to refresh counts. The TAG string is the lock for the startup buffer. Recorded keys are
 * the notification key on Lollipop and above, and otherwise the tag and id joined by "-_-".
 */
package com.dorvator.floatingcontrol.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.VersionUtils;

import java.util.ArrayList;

/**
 * Counts eligible notifications from badge-selected apps into each AppEntry's badge count. It
 * records their keys in NotificationHelper.mNotificationMap so they can be cancelled per package.
 * Notifications seen before the app list is ready are buffered and counted when
 * MSG_APP_LIST_INIT_DONE or MSG_UPDATE_BADGE_FROM_ACTIVE_NOTI arrives.
 */
@TargetApi(19)
public class SsyNotificationListenerService extends NotificationListenerService {
    /**
     * Null until the service has been created. Each creation replaces it with a handler for the
     * new instance.
     */
    public static Handler mHandler;

    public static final String TAG = "NotificationService";

    /**
     * Notifications seen before the app list was ready, waiting to be added to badge counts. It is
     * null when nothing waits, and it is read and written only under the TAG lock.
     */
    public static ArrayList<StatusBarNotification> mStartupNotifications = null;

    public SsyNotificationListenerService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppConstants.initialize(getApplicationContext());

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // msg.obj carries one package name. A null obj does nothing.
                    case AppConstants.MSG_REMOVE_NOTIFICATION:
                        String packageName;
                        if (msg.obj != null)
                            packageName = msg.obj.toString();
                        else packageName = null;

                        if (packageName != null) {
                            cancelPackageNotifications(packageName);
                        }
                        break;
                    case AppConstants.MSG_REMOVE_REMOVED_NOTI_BADGE:
                        dismissBadgeNotification((StatusBarNotification) msg.obj);
                        break;
                    case AppConstants.MSG_APP_LIST_INIT_DONE:
                        // With badges turned off or notification use unavailable, the buffer is
                        // left untouched for a later drain.
                        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE) || !VersionUtils.useNotification()) {
                            break;
                        }

                        // Each buffered notification of a badge-selected app found in the list
                        // adds one to that row's badge count and calls notifyBadgeUpdate for the
                        // row. For example, two buffered notifications from one app raise its
                        // count by two. Notifications of apps not in the list are discarded when
                        // the buffer is cleared.
                        synchronized (TAG) {
                            if (mStartupNotifications != null) {
                                ArrayList<AppEntry> appPkgList = AppListManager.getInstance().getAppPkgList();
                                int notificationCount = mStartupNotifications.size();
                                for (int i = 0; i < notificationCount; i++) {
                                    String pkgName = mStartupNotifications.get(i).getPackageName();

                                    if (BadgeManager.getInstance().getBadgeSelectionApps().contains(pkgName)) {
                                        int appIndex = appPkgList.indexOf(new AppEntry(pkgName));
                                        if (appIndex >= 0) {
                                            int activeCount = appPkgList.get(appIndex).getBadgeCount();
                                            appPkgList.get(appIndex).setBadgeCount(activeCount + 1);
                                            BadgeManager.getInstance().notifyBadgeUpdate(appIndex);
                                        }
                                    }
                                }
                                mStartupNotifications = null;
                            }
                        }
                        break;
                    case AppConstants.MSG_REMOVE_MULTIPLE_NOTIFICATION:
                        String packages;
                        if (msg.obj != null)
                            packages = msg.obj.toString();
                        else packages = null;

                        if (packages != null) {
                            // msg.obj carries several package names joined by "_-_". For example,
                            // a_-_b cancels the recorded notifications of a and then of b.
                            String[] packageList = packages.split("_-_");
                            for (String pkg : packageList) {
                                cancelPackageNotifications(pkg);
                            }
                        }
                        break;
                    case AppConstants.MSG_UPDATE_NOTI_BADGE_TO_LEFT:
                        String pkgName;
                        if (msg.obj != null)
                            pkgName = msg.obj.toString();
                        else pkgName = null;

                        // A null or empty name is ignored. Otherwise the package's count is
                        // resynced from the active notifications.
                        if (!TextUtils.isEmpty(pkgName)) {
                            syncBadgeCount(pkgName);
                        }
                        break;
                    // Active notifications are reloaded first, onto counts cleared here so that
                    // notifications already counted (drained or restored) are not counted twice.
                    // The buffer and the recorded keys are emptied too, as the reload buffers or
                    // counts every active notification again and records its key. With the list
                    // ready the reload buffers nothing, so the drain below finds no buffer.
                    case AppConstants.MSG_UPDATE_BADGE_FROM_ACTIVE_NOTI:
                        if (AppListManager.getInstance().isAppListReady()) BadgeManager.getInstance().clearMultipleBadgeCount(null, false);
                        synchronized (TAG) {
                            mStartupNotifications = null;
                        }
                        NotificationHelper.mNotificationMap.clear();
                        loadActiveNotifications();

                        // Before the list is ready, the reloaded notifications stay buffered until
                        // MSG_APP_LIST_INIT_DONE.
                        if (!AppListManager.getInstance().isAppListReady()) {
                            break;
                        }
                        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE) || !VersionUtils.useNotification()) {
                            break;
                        }
                        synchronized (TAG) {
                            if (mStartupNotifications != null) {
                                ArrayList<AppEntry> appPkgList = AppListManager.getInstance().getAppPkgList();
                                int notificationCount = mStartupNotifications.size();
                                for (int i = 0; i < notificationCount; i++) {
                                    String startupPkgName = mStartupNotifications.get(i).getPackageName();

                                    if (BadgeManager.getInstance().getBadgeSelectionApps().contains(startupPkgName)) {
                                        int appIndex = appPkgList.indexOf(new AppEntry(startupPkgName));
                                        if (appIndex >= 0) {
                                            int activeCount = appPkgList.get(appIndex).getBadgeCount();
                                            appPkgList.get(appIndex).setBadgeCount(activeCount + 1);
                                            BadgeManager.getInstance().notifyBadgeUpdate(appIndex);
                                        }
                                    }
                                }
                                mStartupNotifications = null;
                            }
                        }

                        break;
                }
                // Every message, including unknown codes, is reported as handled, so the Handler's
                // own handleMessage is never reached.
                return true;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.error("+=========== onbind");
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        LogUtils.error("lsiterne connecte!!");
        // Counts the notifications already showing when the listener connects. Before the app list
        // is ready, they go into the buffer.
        loadActiveNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // With badges turned off in settings, posted notifications are neither counted nor
        // buffered.
        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE))
            return;

        countBadgeNotification(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE))
            return;

        // A buffered entry equal to the removed notification is taken out, so the later drain does
        // not count it.
        synchronized (TAG) {
            if (mStartupNotifications != null) {
                mStartupNotifications.remove(sbn);
            }
        }

        boolean result = dismissBadgeNotification(sbn);
        // A failed dismissal is retried once, 1200 ms later, through MSG_REMOVE_REMOVED_NOTI_BADGE,
        // which ignores the second result.
        if (!result) {
            HandlerUtils.sendHandlerMesageDelayed(mHandler, AppConstants.MSG_REMOVE_REMOVED_NOTI_BADGE, sbn, null, 1200);
        }
    }

    /**
     * Returns false and does nothing for a missing package name or an app outside the badge
     * selection. Otherwise it drops the notification's key, cancels the package's other recorded
     * notifications and asks the service handler to update badge counts.
     */
    private synchronized boolean dismissBadgeNotification(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        if (packageName == null) return false;

        if (!BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName))
            return false;

        ApplicationUtils.getTimeStamp(MainApplication.getContext(), packageName);
        sbn.getPostTime();
        ApplicationUtils.getTopPackage(MainApplication.getContext());

        // The key goes first, so the cancel pass does not try to cancel the notification that was
        // just removed.
        removeNotificationKey(sbn);
        cancelPackageNotifications(packageName);
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_UPDATE_BADGE_COUNT, null, null);

        return true;
    }

    /**
     * Counts the package's eligible active notifications and passes that number to
     * decreaseBadgeCount, returning its result. For example, three eligible ones pass 3. Returns
     * false if the active list cannot be read and true if it reads as null.
     */
    private boolean syncBadgeCount(String packageName) {
        StatusBarNotification[] snbs = null;
        try {
            snbs = getActiveNotifications();
        } catch (Exception exc) {
            LogUtils.error(exc);
            return false;
        }

        int activeCount = 0;
        if (snbs != null) {
            for (StatusBarNotification sbn : snbs) {
                if (!isBadgeEligible(sbn))
                    continue;

                if (packageName.equals(sbn.getPackageName())) {
                    activeCount++;
                }
            }

            return BadgeManager.getInstance().decreaseBadgeCount(packageName, activeCount);
        } else {
            return true;
        }
    }

    /**
     * Looks for this app's package name anywhere in the enabled listeners setting. A missing
     * setting or any error gives false.
     */
    public static boolean checkNotificationEnabled() {
        try {
            String notifiersEnabled = android.provider.Settings.Secure.getString(MainApplication.getContext().getContentResolver(), "enabled_notification_listeners");

            if (null == notifiersEnabled)
                return false;

            return notifiersEnabled.contains(MainApplication.getContext().getPackageName());
        } catch (Exception exc) {
            LogUtils.error(exc);
            return false;
        }
    }

    /**
     * A package with no recorded list is left alone. An emptied list is stored as null.
     */
    private synchronized void removeNotificationKey(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        ArrayList<String> notificationSets;
        notificationSets = NotificationHelper.mNotificationMap.get(packageName);
        if (notificationSets == null) return;

        String nKey = null;
        if (VersionUtils.isAboveLollipop()) {
            nKey = sbn.getKey();
        } else {
            // Must build the same key as addNotificationKey, or the lookup below misses.
            nKey = sbn.getTag() + "-_-" + sbn.getId();
        }

        if (notificationSets.contains(nKey)) {
            notificationSets.remove(nKey);
        }
        NotificationHelper.mNotificationMap.put(packageName, (notificationSets.isEmpty()) ? null : notificationSets);
    }

    /**
     * Cancels every recorded notification of a badge-selected package, then empties its record and
     * stores null for it. Packages outside the selection, or with no record, are left alone.
     */
    private synchronized void cancelPackageNotifications(String packageName) {
        if (!BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName))
            return;

        ArrayList<String> notificationSets = NotificationHelper.mNotificationMap.get(packageName);
        if (notificationSets == null) return;

        int nCount = notificationSets.size();
        for (int i = 0; i < nCount; i++) {
            if (VersionUtils.isAboveLollipop()) {
                cancelNotification(notificationSets.get(i));
            } else {
                // Splits a pre-Lollipop key back into tag and id. An entry with fewer than two
                // parts or a non-numeric id is not cancelled but is still cleared below.
                String[] keyParts = notificationSets.get(i).split("-_-");
                if (keyParts.length >= 2) {
                    // A notification without a tag was recorded with the text "null" as its tag.
                    String tag = "null".equals(keyParts[0]) ? null : keyParts[0];
                    int nId = 0;
                    try {
                        nId = Integer.parseInt(keyParts[1]);
                    } catch (Exception exc) {
                        continue;
                    }

                    cancelNotification(packageName, tag, nId);
                }
            }
        }

        notificationSets.clear();
        NotificationHelper.mNotificationMap.put(packageName, null);
    }

    /**
     * Appends the key to the package's list, creating the list when absent. A key already present
     * is added again as a second copy.
     */
    private static void addNotificationKey(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        String nKey;
        ArrayList<String> notificationSets;
        notificationSets = NotificationHelper.mNotificationMap.get(packageName);
        if (notificationSets == null) {
            notificationSets = new ArrayList<String>();
        }

        if (VersionUtils.isAboveLollipop()) {
            nKey = sbn.getKey();
            notificationSets.add(nKey);
        } else {
            nKey = sbn.getTag() + "-_-" + sbn.getId();
            notificationSets.add(nKey);
        }

        NotificationHelper.mNotificationMap.put(packageName, notificationSets);
    }

    /**
     * Ongoing notifications never count. Others count when the id is non-negative and the
     * notification either has ticker text or, on Lollipop and above, is not a group summary.
     * Before Lollipop, a notification without ticker text never counts. For example, a group
     * summary without ticker text is rejected, and one with ticker text is accepted.
     */
    private static boolean isBadgeEligible(StatusBarNotification sbn) {
        if (sbn.isOngoing())
            return false;

        boolean notTicker = (sbn.getNotification().tickerText == null);
        boolean notGroupSummary = (VersionUtils.isAboveLollipop() && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0);

        if (sbn.getId() >= 0 && (!notTicker || notGroupSummary)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only eligible notifications of badge-selected apps count. With the list ready, a package
     * found in it gets one more badge, its key recorded and a badge update; a package not in the
     * list is neither counted nor recorded. Before the list is ready, the notification is buffered
     * and its key recorded so it can still be cancelled.
     */
    private static void countBadgeNotification(StatusBarNotification sbn) {
        if (!isBadgeEligible(sbn))
            return;

        String packageName = sbn.getPackageName();

        if (BadgeManager.getInstance().getBadgeSelectionApps().contains(packageName)) {
            if (AppListManager.getInstance().isAppListReady()) {
                int appIndex = AppListManager.getInstance().getSsyAppInfoIdx(packageName);

                if (appIndex >= 0) {
                    int activeCount = AppListManager.getInstance().getAppPkgList().get(appIndex).getBadgeCount();
                    AppListManager.getInstance().getAppPkgList().get(appIndex).setBadgeCount(activeCount + 1);
                    addNotificationKey(sbn);
                    BadgeManager.getInstance().notifyBadgeUpdate(appIndex);
                }
            } else {
                // Under the TAG lock, as the handler drains and empties the buffer under it.
                synchronized (TAG) {
                    if (mStartupNotifications == null) {
                        mStartupNotifications = new ArrayList<StatusBarNotification>();
                    }
                    mStartupNotifications.add(sbn);
                }
                addNotificationKey(sbn);
            }
        }
    }

    /**
     * A failed read is logged and counts nothing. The whole pass holds the TAG lock, so a drain on
     * another thread cannot run between two buffered additions.
     */
    final void loadActiveNotifications() {
        StatusBarNotification[] snbs = null;
        try {
            snbs = getActiveNotifications();
        } catch (Exception exc) {
            LogUtils.error(exc);
        }

        if (snbs != null) {
            LogUtils.error("sbsi : " + snbs.length);
            synchronized (TAG) {
                int snbCount = snbs.length;
                for (int i = 0; i < snbCount; i++) {
                    StatusBarNotification sbn = snbs[i];
                    if (!isBadgeEligible(sbn))
                        continue;

                    countBadgeNotification(sbn);
                }
            }
        } else {
            LogUtils.error("snbs null");
        }
    }

}
