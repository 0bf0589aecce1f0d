/*
 * Runs on a thread started once the app list is stored: it builds the badge app data, then fetches
 * active notifications only when the show-badge setting is on.
 */
package com.dorvator.floatingcontrol.manager;

final class BadgeLoader implements Runnable{
    final AppListManager manager;
    BadgeLoader(AppListManager in){
        this.manager = in;
    }
    @Override
    public final void run() {
        // create badge apps
        BadgeManager.getInstance().createBadgeApps();

        // fetch existing active notifications
        if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE))
            BadgeManager.getInstance().fetchActiveNotifications();
    }
}
