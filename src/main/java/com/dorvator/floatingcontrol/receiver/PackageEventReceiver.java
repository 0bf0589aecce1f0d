/*
 * Turns package install, update and removal broadcasts into app events and passes them to the
 * badge selection, the app list, the drawer, the shortcut screen and the service handler. A
 * consumer that is not ready gets the event queued per type in the app list manager's event map,
 * where it is merged with any matching queued event. Replay drains a type's queue later. All
 * static queue methods are synchronized on the class, so queueing and replay never interleave.
 */
package com.dorvator.floatingcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.objects.AppEventItem;
import com.dorvator.floatingcontrol.objects.AppEventItem.AppEvent;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.ArrayList;

public class PackageEventReceiver extends BroadcastReceiver {
    private static String handlingType = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppConstants.initialize(context);
        LogUtils.error("onReceive broadcast : " + intent.getAction());
        // Package changes that arrive while the service is stopped are dropped, not queued.
        if (!ServiceManager.getInstance().isServiceRunning())
            return;

        if (intent.getAction() == null)
            return;
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) ||
                intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

            int what = 0;
            AppEvent event = null;

            Bundle extras = intent.getExtras();
            // An install or removal that is part of an update carries EXTRA_REPLACING. It is
            // skipped because the same update also arrives as ACTION_PACKAGE_REPLACED, which is
            // handled as UPDATE.
            if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) &&
                    extras != null && extras.getBoolean(Intent.EXTRA_REPLACING)) {
                return;
            }

            // The data URI is package:<name>, so the scheme-specific part is the bare package
            // name. Events about this app itself are ignored.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName.equals(context.getPackageName()))
                return;

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                event = AppEvent.ADD;
                what = AppConstants.MSG_APP_ADDED;
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                event = AppEvent.UPDATE;
                what = AppConstants.MSG_APP_REPLACED;
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                event = AppEvent.REMOVE;
                what = AppConstants.MSG_APP_REMOVED;
            } else {
                return;
            }

            AppEventItem item = new AppEventItem(packageName, event);
            LogUtils.error("item : " + item.toString());

            // An add or update of a package that is not launchable is handled as a removal, so it
            // leaves the badge selection and the lists.
            if (!ApplicationUtils.isLaunchablePackage(context, item.getPackageName())) {
                item.setEvent(AppEvent.REMOVE);
            }

            // The handler message goes last and keeps the original what code even when the event
            // was switched to REMOVE.
            updateBadgeSelection(item);
            handleAppEvent(item);
            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), what, intent.getData().getSchemeSpecificPart(), null);
        }

    }


    /**
     * An added app joins the badge selection and a removed one leaves it. An update changes
     * nothing here.
     */
    private synchronized void updateBadgeSelection(AppEventItem item) {
        switch (item.getEvent()) {
            case ADD:
                BadgeManager.getInstance().addAppToBadgeSelection(item.getPackageName());
                break;
            case UPDATE:
                break;
            case REMOVE:
                BadgeManager.getInstance().removeAppFromBadgeSelection(item.getPackageName());
                break;
        }
    }

    /**
     * Merges a new event into the queued item it equals, in place. ADD then REMOVE drops the
     * queued item, UPDATE then REMOVE replaces it with the REMOVE, and REMOVE then ADD drops it.
     * Every other pair keeps the queued item and discards the new one.
     */
    private static synchronized void mergePendingEvent(ArrayList<AppEventItem> items, AppEventItem item, AppEventItem newItem) {
        switch (item.getEvent()) {
            case ADD:
                if (newItem.getEvent() == AppEvent.REMOVE) {
                    items.remove(item);
                }
                break;
            case UPDATE:
                if (newItem.getEvent() == AppEvent.REMOVE) {
                    int idx = items.indexOf(item);
                    items.set(idx, newItem);
                }
                break;
            case REMOVE:
                if (newItem.getEvent() == AppEvent.ADD) {
                    items.remove(item);
                }
                break;
        }
    }

    /**
     * Before the app list is ready the event is only queued under KEY_APP_LIST, and neither the
     * drawer nor the shortcut screen hears of it.
     */
    public static synchronized void handleAppEvent(AppEventItem item) {
        if (!AppListManager.getInstance().isAppListReady()) {
            saveFailedAppEvents(AppConstants.KEY_APP_LIST, item);
            return;
        }

        // For an update, the package's row before the listener runs is found by an AppEntry built
        // from the name alone and is sent to the drawer. It stays -1 for other events or an
        // unknown package.
        int index = -1;
        if (item.getEvent() == AppEvent.UPDATE) {
            AppEntry entry = new AppEntry(item.getPackageName());
            index = AppListManager.getInstance().getAppPkgList().indexOf(entry);
        }

        int result = AppListManager.getInstance().getListener().onAppEventPop(item);
        // An event that changed no row of the list (-1) leaves the drawer's grid as it is.
        if (result >= 0) {
            HandlerUtils.sendHandlerMesage(AppDrawerActivity._handler, AppConstants.MSG_DRAWER_PACKAGE_EVENT, item, result, index, null);
        }

        // If the shortcut screen does not take the event, it is queued under KEY_ADD_SHORTCUT for
        // a later replay.
        boolean isHandled = AddShortcutActivity.handleAppEvents(item);
        if (!isHandled) {
            saveFailedAppEvents(AppConstants.KEY_ADD_SHORTCUT, item);
        }
    }

    /**
     * Replays queued events of one type through the listener. An event is dropped once the
     * listener returns a non-negative result. A null listener leaves the queue as it is.
     * handlingType stops the same type from being replayed again while its replay is running on
     * this thread.
     */
    public static synchronized void handleSavedAppEventItems(String type, AppListManager.AppEventListener listener) {
        if (type.equals(handlingType)) {
            return;
        }

        handlingType = type;
        ArrayList<AppEventItem> items = AppListManager.getInstance().getAppEventMap().get(type);
        if (items != null) {
            // Walks from the end so that removing the current item does not shift the items still
            // to visit.
            for (int i = items.size() - 1; i >= 0; i--) {
                AppEventItem item = items.get(i);
                boolean result = false;
                if (listener != null) {
                    result = listener.onAppEventPop(item) >= 0;
                }

                if (result) {
                    items.remove(item);
                }
            }

            if (items.isEmpty()) {
                AppListManager.getInstance().getAppEventMap().remove(type);
            }
        }
        handlingType = null;
    }

    /**
     * New events go to the front, and replay walks from the back, so the oldest runs first. For
     * example, queuing ADD a and then ADD b gives [b, a], which replays a then b. The list is
     * always put back in the map, even when a merge has emptied it.
     */
    public static synchronized void saveFailedAppEvents(String type, AppEventItem item) {
        ArrayList<AppEventItem> items = AppListManager.getInstance().getAppEventMap().get(type);
        if (items == null) {
            items = new ArrayList<AppEventItem>();
        }

        int idx = items.indexOf(item);
        AppEventItem pendingItem = idx >= 0 ? items.get(idx) : null;
        if (pendingItem != null) {
            mergePendingEvent(items, pendingItem, item);
        } else {
            items.add(0, item);
        }
        AppListManager.getInstance().getAppEventMap().put(type, items);
    }
}
