/*
 * Runs on its own thread, started from the app-list callback once the package list is stored, and
 * turns installed-app data into a shortcut adapter held by MainApplication. The creation flag is
 * raised for the whole build and lowered in the finally block. A failed build therefore still
 * clears the flag and still sends the done message, with the stored adapter set to null.
 */
package com.dorvator.floatingcontrol.manager;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.adapter.ShortcutAdapter;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.ArrayList;

/**
 * Builds the add-shortcut adapter off the main thread. Progress goes to AddShortcutActivity's
 * handler as MSG_ADD_SHORTCUT_LIST_PROGRESS and completion as MSG_ADD_SHORTCUT_LIST_DONE.
 */
final class AddShortcutLoader implements Runnable {
    final AppListManager manager;
    AddShortcutLoader(AppListManager in){
        this.manager = in;
    }

    @Override
    public final void run() {

        try {
            // Raised before any work so the flag covers the entire build; the finally block is the
            // only place that lowers it.
            AddShortcutActivity._isBeingCreated = true;
            final ArrayList<ShortcutAdapter.AppItem> addShortcutList = AddShortcutActivity.createAddShortcutList(AppListManager.service, new AddShortcutActivity.ProgressCallback() {
                @Override
                public void onCreation(float progress) {
                    HandlerUtils.sendHandlerMesage(AddShortcutActivity._handler, AppConstants.MSG_ADD_SHORTCUT_LIST_PROGRESS, (int)progress, null);
                }
            });
            ShortcutAdapter shortCutAdapter = new ShortcutAdapter(addShortcutList);
            MainApplication.setAddShortcutAdapter(shortCutAdapter);
        }catch(Exception e) {
            LogUtils.error(e);
            MainApplication.setAddShortcutAdapter(null);
        }finally {
            AddShortcutActivity._isBeingCreated = false;
            HandlerUtils.sendHandlerMesage(AddShortcutActivity._handler, AppConstants.MSG_ADD_SHORTCUT_LIST_DONE, null, null);
        }
    }
}
