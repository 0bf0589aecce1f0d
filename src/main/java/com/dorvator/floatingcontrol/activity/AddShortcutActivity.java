/*
 * Lets the user pick installed apps from a checkable list for one of three targets: a shortcut
 * button, badge selection, or the telephony substitute. The static getAddShortcutIntent builders
 * seed AppListManager's selected apps from a key or a stored preference, then put the tag and
 * ListType in the intent. onCreate copies that selection into the static selectedPackages, which
 * every click edits. A worker thread in loadAppListInBackground fills a ShortcutAdapter shared
 * through MainApplication, and later package changes reach that adapter through the static insert,
 * remove and refresh helpers, which post notifications via _handler. OK writes the selection back
 * and, by the row decoded from the tag, returns it as a result or messages the service handler.
 */
package com.dorvator.floatingcontrol.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.adapter.ShortcutAdapter;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.ActivityManager2;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BillingManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.objects.AppEventItem;
import com.dorvator.floatingcontrol.receiver.PackageEventReceiver;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.AppListJson;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;

import java.util.ArrayList;

/**
 * Part of its state is static, so the static list builders and row helpers, which run without an
 * instance, see the same selection and handler as the visible screen.
 */
public class AddShortcutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * While true, a list-done message is re-sent after 500 ms instead of reloading, an init-done
     * message is dropped, and onCreate does not start loading.
     */
    public static boolean _isBeingCreated = false;
    /**
     * Created in onCreate, and in onResume if missing, and cleared only when the activity
     * finishes. The static helpers skip their adapter notifications while it is null.
     */
    public static Handler _handler = null;
    /**
     * Set to the adapter shared through MainApplication once loading starts and null before that,
     * which is why toggleSelectAll and onConfigurationChanged check it.
     */
    ShortcutAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Working selection of package names, static so insertAppAt can mark new rows as selected.
     * Item clicks and select-all edit it, updateConfirmButton compares it with AppListManager's
     * stored selection, and only OK writes it back.
     */
    static ArrayList<String> selectedPackages;
    /**
     * Encoded button tag from the intent; the row decoded from it picks the branch in onClick.
     * Null when the intent has none, which gives row -1.
     */
    String appKey = null;
    /**
     * Default only; onCreate overwrites it from the intent extra.
     */
    private ListType listType = ListType.SHORTCUT;

    /**
     * Shortcut picker seeded from the given key, with no button tag.
     */
    public static Intent getAddShortcutIntent(Context context, String buttonKey) {
        return getAddShortcutIntent(context, ListType.SHORTCUT, buttonKey, null);
    }

    /**
     * No key is passed, so the selection is seeded from the preference stored under the fixed tag
     * chosen below.
     */
    public static Intent getAddShortcutIntent(Context context, ListType listType) {
        return getAddShortcutIntent(context, listType, null);
    }

    /**
     * Badge selection and telephony get a fixed tag from their own row and column constants; for
     * SHORTCUT the tag stays null.
     */
    public static Intent getAddShortcutIntent(Context context, ListType listType, String buttonKey) {
        String buttonTag = null;
        // badge selection uses row 298, telephony uses row 118
        switch (listType) {
            case BADGE_SELECTION:
                buttonTag = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
                break;
            case TELEPHONY:
                buttonTag = ButtonTagUtils.wrapperGenerateKeyForAppBtn(AppConstants.WIDGET_NO_TEL_ROW, AppConstants.WIDGET_NO_TEL_COL);
                break;
        }

        return getAddShortcutIntent(context, listType, buttonTag, buttonKey);
    }

    /**
     * Must run before the activity starts, because onCreate copies AppListManager's selected apps
     * and this call seeds them. Shortcut values are decoded from a tagged key value, badge values
     * by AppListJson, and telephony holds one package. A null key falls back to the preference
     * stored under the tag.
     */
    public static Intent getAddShortcutIntent(
            Context context,
            ListType listType,
            String buttonTag,
            String buttonKey) {

        ArrayList<String> packages = null;

        switch (listType) {
            case SHORTCUT:
                packages = ButtonTagUtils.wrapperReverseTagForPackageName(
                        ButtonTagUtils.wrapperGenerateTagFromKeyValue(
                                buttonTag,
                                buttonKey == null ? AppPreferences.getInstance().getString(buttonTag) : buttonKey));
                break;
            case BADGE_SELECTION:
                packages = AppListJson.wrapperReverseKeyForAppList(buttonTag);
                break;
            case TELEPHONY:
                // The dial substitute is stored as a bare package name, not as a JSON array.
                String dialPackage = buttonKey == null ? AppPreferences.getInstance().getString(buttonTag) : buttonKey;
                packages = new ArrayList<>();
                if (!TextUtils.isEmpty(dialPackage)) packages.add(dialPackage);
                break;
        }

        // A null decode still leaves AppListManager with an empty list, not null.
        if (packages == null) packages = new ArrayList<>();

        AppListManager.getInstance().setSelectedApps(packages);

        Intent intent = new Intent(context, AddShortcutActivity.class);
        // The tag, not the key, goes in the intent; onClick decodes the row from it.
        intent.putExtra(AppConstants.EXTRA_APP_KEY, buttonTag);
        intent.putExtra(AppConstants.EXTRA_APP_KEY_TYPE, listType);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_shortcut);


        Intent intent = getIntent();

        // Without an intent, appKey stays null and listType keeps its default SHORTCUT.
        if (intent != null) {
            appKey = getIntent().getStringExtra(AppConstants.EXTRA_APP_KEY);
            listType = ((ListType) getIntent().getSerializableExtra(AppConstants.EXTRA_APP_KEY_TYPE));
        }


        findViewById(R.id.add_shortcut_btn_select_all_none).setOnClickListener(this);
        findViewById(R.id.add_shortcut_btn_ok).setOnClickListener(this);
        findViewById(R.id.add_shortcut_btn_cancel).setOnClickListener(this);


        // Guards the copy below against a null stored selection.
        if (AppListManager.getInstance().getSelectedApps() == null) {
            AppListManager.getInstance().setSelectedApps(new ArrayList<String>());
        }

        // A copy, so clicks leave the stored selection alone until OK. At this point the two lists
        // are equal.
        selectedPackages = new ArrayList<>(AppListManager.getInstance().getSelectedApps());

        // Bound to this instance even when an earlier one left its handler behind (destroyed
        // without finishing, or still open under this one), so reloads and progress reach this list.
        _handler = new Handler(new Handler.Callback() {
            @Override
            final public boolean handleMessage(Message msg) {
                // Every message returns true, whether it was handled or not.
                switch (msg.what) {
                    // 15 and 44 reload the list; 44 is retried later while the list is still being created
                    case AppConstants.MSG_APP_LIST_INIT_DONE:
                    case AppConstants.MSG_ADD_SHORTCUT_LIST_DONE:
                        // An init-done message that arrives during creation is dropped; only the
                        // list-done message is retried.
                        if (!_isBeingCreated) {
                            loadAppListInBackground();
                        } else {
                            if (msg.what == AppConstants.MSG_ADD_SHORTCUT_LIST_DONE) {
                                HandlerUtils.sendHandlerMesageDelayed(_handler, AppConstants.MSG_ADD_SHORTCUT_LIST_DONE, null, null, 500);
                                return true;
                            }
                        }
                        return true;
                    // 43 reports the list creation progress
                    case AppConstants.MSG_ADD_SHORTCUT_LIST_PROGRESS:
                        // The progress value arrives boxed in msg.obj and is unboxed to int.
                        updateProgress(((int) msg.obj));
                        return true;
                    default:
                        break;
                }
                return true;
            }
        });

        // show the initializing message until the application list is ready
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressMessage(AppListManager.getInstance().isAppListReady() ? null : getString(R.string.msg_progress_initializing));
            }
        });


        // Starts the refresh icon's animation if its background animates; loading later swaps it
        // for a still icon.
        setupRefreshButton();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.add_shortcut_rv);
        recyclerView.setLayoutManager(layoutManager);

        // Starts disabled, since the working copy still equals the stored selection.
        updateConfirmButton();

        // If the app list is not ready yet, loading waits for the init-done message to reach the
        // handler.
        if (AppListManager.getInstance().isAppListReady() && !_isBeingCreated) {
            loadAppListInBackground();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // OK and Cancel set this back to true before calling finish().
        finishOnPause = false;
        // Rebuilt with the same callback as onCreate, for the case where an earlier finish cleared
        // it.
        if (_handler == null) {
            _handler = new Handler(new Handler.Callback() {
                @Override
                final public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // 15 and 44 reload the list; 44 is retried later while the list is still being created
                        case AppConstants.MSG_APP_LIST_INIT_DONE:
                        case AppConstants.MSG_ADD_SHORTCUT_LIST_DONE:
                            if (!_isBeingCreated) {
                                loadAppListInBackground();
                            } else {
                                if (msg.what == AppConstants.MSG_ADD_SHORTCUT_LIST_DONE) {
                                    HandlerUtils.sendHandlerMesageDelayed(_handler, AppConstants.MSG_ADD_SHORTCUT_LIST_DONE, null, null, 500);
                                    return true;
                                }
                            }
                            return true;
                        // 43 reports the list creation progress
                        case AppConstants.MSG_ADD_SHORTCUT_LIST_PROGRESS:
                            updateProgress(((int) msg.obj));
                            return true;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only when finishing, so the static helpers stop posting notifications for a
        // closed screen. A pause while another app is in front keeps the handler.
        if (isFinishing()) {
            _handler = null;
        }
    }

    @Override
    public void onClick(View view) {
        // With no key the row stays -1, which matches neither special row, so every button takes
        // its default branch.
        int row = -1;

        switch (listType) {
            case SHORTCUT:
            case TELEPHONY:
                // Shortcut and telephony tags are decoded by ButtonTagUtils, and badge keys by
                // AppListJson.
                row = appKey == null ? -1 : ButtonTagUtils.wrapperReverseTagForRow(appKey);
                break;
            case BADGE_SELECTION:
                row = appKey == null ? -1 : AppListJson.wrapperReverseKeyForRow(appKey);
                break;
        }

        // row 298 is the badge selection, row 118 the telephony selection
        switch (view.getId()) {
            case R.id.add_shortcut_btn_cancel:
                // Badge selection just closes. Other rows send the service a selection message
                // with a null key and close every activity.
                if (row != AppConstants.SETTINGS_BADGE_ROW) {
                    HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_APPS_SELECTED, null, null);
                    ActivityManager2.getInstance().closeAllActivities();
                }
                finishOnPause = true;
                finish();
                break;
            case R.id.add_shortcut_btn_ok:
                // Guards the store below against a null selection.
                if (selectedPackages == null) {
                    selectedPackages = new ArrayList<>();
                }
                // Stored for every row, even when appKey is null and nothing else is sent.
                AppListManager.getInstance().setSelectedApps(selectedPackages);

                if (appKey != null) {
                    // Badge rows return the selection as JSON in the result extra "selected"
                    // instead of messaging the service.
                    if (row == AppConstants.SETTINGS_BADGE_ROW) {
                        String dataToSave = AppListJson.wrapperGenerateValueFromAppList(selectedPackages);
                        Intent intent = new Intent();
                        intent.putExtra("selected", dataToSave);
                        setResult(RESULT_OK, intent);
                    } else if (row == AppConstants.WIDGET_NO_TEL_ROW) {
                        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_UPDATE_TELEPHONY, null, null);
                        ActivityManager2.getInstance().closeAllActivities();
                    } else {
                        // Other rows pass appKey along with the selection message.
                        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_APPS_SELECTED, appKey, null);
                        ActivityManager2.getInstance().closeAllActivities();
                    }
                }
                finishOnPause = true;
                finish();
                break;
            case R.id.add_shortcut_btn_select_all_none:
                // Telephony takes one app, so select-all only shows the limit dialog. Badges need
                // no subscription. Any other row offers the subscription unless the user already
                // has one.
                if (row == AppConstants.WIDGET_NO_TEL_ROW) {
                    showTelephonyLimitDialog();
                } else if (row == AppConstants.SETTINGS_BADGE_ROW) {
                    toggleSelectAll();
                    updateSelectAllCheckbox();
                    updateConfirmButton();
                } else {
                    if (AppPreferences.getInstance().hasSubscribed()) {
                        toggleSelectAll();
                        updateSelectAllCheckbox();
                        updateConfirmButton();
                    } else {
                        showPurchaseOffer(BillingManager.Item.SUBSCRIPTION_ROWS);
                    }
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Receives the percent done while createAddShortcutList walks the app list.
     */
    public interface ProgressCallback {
        void onCreation(float progress);
    }

    /**
     * Builds one unselected AppItem per entry in AppListManager's package list. Entries with an
     * empty label get no row, so the result can be shorter than the package list. It locks on the
     * class, like the static row helpers. An entry that throws is logged and skipped. Progress is
     * i / total * 100: with 50 apps the first call reports 0 and the last reports 98.
     */
    public static synchronized ArrayList<ShortcutAdapter.AppItem> createAddShortcutList(final Context context, ProgressCallback callback) {
        ArrayList<ShortcutAdapter.AppItem> list = new ArrayList<>();

        for (int i = 0; i < AppListManager.getInstance().getAppPkgList().size(); i++) {
            // The size is read again on each pass, so total follows the list if it changes.
            int total = AppListManager.getInstance().getAppPkgList().size();
            try {
                AppEntry app = AppListManager.getInstance().getAppPkgList().get(i);
                String appPkg = app.getPackageName();
                String appName = app.getLabelName();
                // If the icon lookup throws, control jumps to the catch and the entry gets no row.
                Drawable appIcon = ApplicationUtils.getDefaultAppIconForPackage(context, appPkg, ApplicationUtils.DrawableType.SMALL);

                ShortcutAdapter.AppItem item = new ShortcutAdapter.AppItem(appName, appPkg, appIcon, false);

                if (!appName.isEmpty()) list.add(item);

                if (callback != null) {
                    callback.onCreation(((float) i / total) * 100.0f);
                }

            } catch (Exception | Error e) {
                LogUtils.error(e);
            }

        }

        return list;
    }

    /**
     * Called again after a reload to restart the animation on the new background and rebind the
     * click listener.
     */
    final void setupRefreshButton() {
        ImageView ivRefresh = (ImageView) findViewById(R.id.add_shortcut_iv_refresh);

        final Drawable background = ivRefresh.getBackground();

        if (background != null && background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).start();
        }

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(
                        getString(R.string.msg_dialog_reload_add_shortcut),
                        new DialogInterface.OnClickListener() {
                            @Override
                            final public void onClick(DialogInterface dialog, int id) {
                                dismissDialog();
                                // Reload order: drop the cached app list, reset application state,
                                // then rebuild the list.
                                AppListManager.getInstance().clearInstance(false);

                                MainApplication.resetAll();

                                AppListManager.getInstance().initializeAppList();

                                // Shows the initializing message again, swaps in the sync icon as
                                // background, and rebinds the button to it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgressMessage(AppListManager.getInstance().isAppListReady() ? null : getString(R.string.msg_progress_initializing));
                                        ((ImageView) findViewById(R.id.add_shortcut_iv_refresh)).setBackground(UiUtils.getDrawable(AddShortcutActivity.this, android.R.drawable.ic_popup_sync));
                                        setupRefreshButton();
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            final public void onClick(DialogInterface dialog, int id) {
                                dismissDialog();
                            }
                        });
            }
        });
    }

    /**
     * Runs on a new thread, and every view change goes through runOnUiThread. It reuses
     * MainApplication's adapter and its list when present, so the list is built once per adapter,
     * while selection marks are reapplied on each load. Any exception is logged and finishes the
     * activity.
     */
    final void loadAppListInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            final public void run() {


                try {

                    // The instance field becomes the shared adapter, so clicks and toggleSelectAll
                    // act on the same list the static helpers edit.
                    adapter = MainApplication.getAddShortcutAdapter();
                    if (adapter == null) {
                        adapter = new ShortcutAdapter(null);
                        MainApplication.setAddShortcutAdapter(adapter);
                    }
                    adapter.setOnItemClickListener(new ShortcutAdapter.ItemClickListener() {
                        @Override
                        final public void onItemClick(View v) {

                            // Clicks arrive on a child view inside the row, so the parent row view
                            // gives the position.
                            View view = (View) v.getParent();
                            int index = recyclerView.getChildLayoutPosition(view);
                            ArrayList<ShortcutAdapter.AppItem> list = adapter.getAppList();

                            // Positions outside the current list are ignored.
                            if (list != null && index >= 0 && index <= list.size() - 1) {
                                ShortcutAdapter.AppItem item = list.get(index);


                                // Only adding a second or later app is limited; the first pick and
                                // every deselect go through. On the telephony row the limit is one
                                // app, and elsewhere more than one needs a subscription.
                                if (selectedPackages.size() > 0 && !item.isSelected()) {
                                    if (appKey != null && ButtonTagUtils.wrapperReverseTagForRow(appKey) == AppConstants.WIDGET_NO_TEL_ROW) {
                                        showTelephonyLimitDialog();
                                        return;
                                    } else if (!AppPreferences.getInstance().hasSubscribed()) {
                                        showPurchaseOffer(BillingManager.Item.SUBSCRIPTION_ROWS);
                                        return;
                                    }
                                }


                                item.setSelected(!item.isSelected());

                                if (item.isSelected()) {
                                    selectedPackages.add(item.getPackageName());
                                    // The static field is reassigned to the list that
                                    // sortPkgStringArrayList returns.
                                    selectedPackages = ApplicationUtils.sortPkgStringArrayList(AddShortcutActivity.this, selectedPackages);
                                } else {
                                    selectedPackages.remove(item.getPackageName());
                                }

                                updateSelectAllCheckbox();
                                updateConfirmButton();
                                adapter.notifyItemChanged(index);
                            }
                        }
                    });


                    // Attached before the list is filled; rows appear once notifyDataSetChanged
                    // runs further down.
                    runOnUiThread(new Runnable() {
                        @Override
                        final public void run() {
                            recyclerView.setAdapter(adapter);
                        }
                    });

                    // Only an adapter with no list builds one, with progress sent to the UI
                    // thread. Otherwise the cached items are reused.
                    final ArrayList<ShortcutAdapter.AppItem> list = adapter.getAppList() == null ? createAddShortcutList(
                            AddShortcutActivity.this,
                            new ProgressCallback() {
                                @Override
                                final public void onCreation(final float progress) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateProgress((int) progress);
                                        }
                                    });

                                }
                            }) : adapter.getAppList();

                    // Reapplies this screen's selection to every item, since cached items keep
                    // marks from earlier loads.
                    for (int i = 0, j = list.size(); i < j; ++i) {
                        ShortcutAdapter.AppItem item = list.get(i);
                        item.setSelected(selectedPackages.contains(item.getPackageName()));
                    }

                    adapter.setAppList(list);


                    // Replays package events saved under this tag. The listener returns the index
                    // it touched, or -1 when nothing matched or there is no adapter.
                    PackageEventReceiver.handleSavedAppEventItems("addshort", new AppListManager.AppEventListener() {
                        @Override
                        final public int onAppEventPop(AppEventItem appEventItem) {

                            if (adapter == null) return -1;

                            // Value 0 inserts and 1 refreshes, both at the package list index.
                            // Value 2 finds the row with indexOf in the adapter list, using an
                            // item built from the package name alone, and removes it.
                            switch (appEventItem.getEvent().getValue()) {
                                case 0:
                                    int indexAdd = AppListManager.getInstance().getSsyAppInfoIdx(appEventItem.getPackageName());
                                    if (indexAdd >= 0) {
                                        insertAppAt(indexAdd);
                                        return indexAdd;
                                    }
                                    break;
                                case 1:
                                    int indexUpdate = AppListManager.getInstance().getSsyAppInfoIdx(appEventItem.getPackageName());
                                    if (indexUpdate >= 0) {
                                        refreshAppAt(indexUpdate);
                                        return indexUpdate;
                                    }
                                    break;
                                case 2:
                                    ShortcutAdapter.AppItem item = new ShortcutAdapter.AppItem(appEventItem.getPackageName());
                                    synchronized (this) {
                                        int indexRemove = -1;
                                        if (adapter.getAppList() != null) {
                                            indexRemove = adapter.getAppList().indexOf(item);
                                        }

                                        if (indexRemove >= 0) {
                                            removeAppAt(indexRemove);
                                            return indexRemove;
                                        }
                                    }
                                    break;
                            }
                            return -1;
                        }
                    });


                    // Both update methods post their view changes to the UI thread themselves.
                    updateSelectAllCheckbox();
                    updateConfirmButton();


                    // The two posts run in order on the UI thread. The first redraws and hides
                    // progress, the second sets the still refresh icon with its click effect.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            dismissProgress();
                        }
                    });

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.setClickEffect((ImageView) findViewById(R.id.add_shortcut_iv_refresh), UiUtils.getDrawable(AddShortcutActivity.this, android.R.drawable.stat_notify_sync_noanim));
                            dismissProgress();
                        }
                    });


                } catch (Exception e) {
                    LogUtils.error(e);
                    finish();
                }
            }
        });

        thread.start();
    }

    /**
     * Inserts the app at package list position index into the shared adapter list. Returns false
     * only when there is no adapter or list. It returns true when the package is already listed,
     * and also when it is skipped for an empty label or a missing icon. The notification is
     * skipped while _handler is null.
     */
    static synchronized boolean insertAppAt(final int index) {
        final ShortcutAdapter adapter = MainApplication.getAddShortcutAdapter();

        if (adapter == null || adapter.getAppList() == null) return false;

        // index must be valid for the package list; an out-of-range value throws here.
        final AppEntry app = AppListManager.getInstance().getAppPkgList().get(index);
        String appPkg = app.getPackageName();

        ShortcutAdapter.AppItem item = new ShortcutAdapter.AppItem(appPkg);

        // A repeated event for a package that is already listed changes nothing.
        if (adapter.getAppList().contains(item)) return true;

        String appName = app.getLabelName();
        // New rows pick up the current selection, so a selected package shows checked when it
        // returns.
        boolean selected = selectedPackages != null && selectedPackages.contains(appPkg);

        Drawable appIcon = null;
        try {
            appIcon = ApplicationUtils.getDefaultAppIconForPackage(MainApplication.getContext(), appPkg, ApplicationUtils.DrawableType.SMALL);
        } catch (Exception | Error e) {
            LogUtils.error(e);
        }

        if (!appName.isEmpty() && appIcon != null) {
            item = new ShortcutAdapter.AppItem(appName, appPkg, appIcon, selected);

            adapter.getAppList().add(index, item);

            if (_handler != null) {
                _handler.post(new Runnable() {
                    @Override
                    final public void run() {
                        adapter.notifyItemInserted(index);
                    }
                });
            }
        }


        return true;
    }

    /**
     * A negative index, as from a failed lookup, counts as handled and removes nothing.
     */
    static synchronized boolean removeAppAt(final int index) {
        final ShortcutAdapter adapter = MainApplication.getAddShortcutAdapter();
        if (index < 0) return true;
        if (adapter == null || adapter.getAppList() == null) return false;

        if (index >= 0) {
            adapter.getAppList().remove(index);
            if (_handler != null) {
                _handler.post(new Runnable() {
                    @Override
                    final public void run() {
                        adapter.notifyItemRemoved(index);
                    }
                });
            }
        }

        return true;
    }

    /**
     * Refreshes the icon and label at index only if the row still shows the same package, ignoring
     * case, as the package list entry at index. A mismatch or null row returns false, and an index
     * past the adapter list returns true, both with no change.
     */
    static synchronized boolean refreshAppAt(final int index) {
        final ShortcutAdapter adapter = MainApplication.getAddShortcutAdapter();
        if (adapter == null || adapter.getAppList() == null) return false;



        if (index >= adapter.getAppList().size()) return true;

        ShortcutAdapter.AppItem receivedItem = adapter.getAppList().get(index);


        if (receivedItem == null) return false;

        AppEntry app = AppListManager.getInstance().getAppPkgList().get(index);

        if (!receivedItem.getPackageName().equalsIgnoreCase(app.getPackageName())) return false;

        Drawable appIcon = null;
        try {
            appIcon = ApplicationUtils.getDefaultAppIconForPackage(MainApplication.getContext(), app.getPackageName(), ApplicationUtils.DrawableType.SMALL);
        } catch (Exception | Error e) {
            LogUtils.error(e);
        }

        // Without an icon the row keeps its old icon and label.
        if (appIcon != null) {
            receivedItem.setAppIcon(appIcon);
            receivedItem.setAppName(ApplicationUtils.getLabelName(MainApplication.getContext(), app.getPackageName()));

            if (_handler != null) {
                _handler.post(new Runnable() {
                    @Override
                    final public void run() {
                        adapter.notifyItemChanged(index);
                    }
                });
            }
        }


        return true;
    }

    /**
     * If not all apps are selected, marks every row and rebuilds selectedPackages from the package
     * list. Otherwise it clears both. Without an adapter it returns before touching the selection.
     */
    private void toggleSelectAll() {
        CheckBox cb = (CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none);

        if (!isAllSelected()) {
            if (adapter == null) return;


            selectedPackages.clear();

            ArrayList<ShortcutAdapter.AppItem> list = adapter.getAppList();
            for (int i = 0; i < list.size(); i++) {
                ShortcutAdapter.AppItem item = list.get(i);
                item.setSelected(true);

                try {
                    // Package names are taken from the package list by position. An entry whose
                    // lookup throws is skipped.
                    if (!selectedPackages.contains(AppListManager.getInstance().getAppPkgList().get(i).getApplicationInfo().packageName)) {
                        selectedPackages.add(AppListManager.getInstance().getAppPkgList().get(i).getApplicationInfo().packageName);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            cb.setChecked(true);
        } else {
            if (adapter == null) return;

            selectedPackages.clear();

            ArrayList<ShortcutAdapter.AppItem> list = adapter.getAppList();
            for (ShortcutAdapter.AppItem item : list) {
                if (item.isSelected()) item.setSelected(false);
            }
            cb.setChecked(false);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Compares counts only: 3 selected out of 3 listed counts as all, whatever the names are.
     */
    private static boolean isAllSelected() {
        return AppListManager.getInstance().getAppPkgList().size() == selectedPackages.size();
    }

    /**
     * No selection gives an unchecked, enabled box; a full selection gives a checked, enabled box;
     * a partial selection gives an unchecked, disabled box.
     */
    final void updateSelectAllCheckbox() {
        if (selectedPackages.size() > 0) {
            if (isAllSelected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    final public void run() {
                        ((CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none)).setChecked(true);
                        ((CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none)).setEnabled(true);
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    final public void run() {
                        ((CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none)).setChecked(false);
                        ((CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none)).setEnabled(false);
                    }
                });

            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                final public void run() {
                    ((CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none)).setChecked(false);
                    ((CheckBox) findViewById(R.id.add_shortcut_cb_select_all_none)).setEnabled(true);
                }
            });

        }
    }

    /**
     * OK is enabled only when the working selection differs from the stored one. ArrayList.equals
     * compares in order, so [a, b] against [b, a] counts as a change.
     */
    final void updateConfirmButton() {
        // Through runOnUiThread, as the loader thread calls this too.
        runOnUiThread(new Runnable() {
            @Override
            final public void run() {
                ((Button) findViewById(R.id.add_shortcut_btn_ok)).setEnabled(!selectedPackages.equals(AppListManager.getInstance().getSelectedApps()));
            }
        });
    }


    /**
     * Tells the user the telephony row takes a single app; the button only closes the dialog.
     */
    final void showTelephonyLimitDialog() {
        showMessageDialog(
                getString(R.string.msg_dialog_only_one_on_telephony),
                new DialogInterface.OnClickListener() {
                    @Override
                    final public void onClick(DialogInterface dialog, int id) {
                        dismissDialog();
                    }
                });
    }

    /**
     * Applies a live package event to the shared adapter. A package missing from AppListManager's
     * list returns false before any change; otherwise it returns the helper's result.
     */
    public static synchronized boolean handleAppEvents(AppEventItem event) {
        int index = AppListManager.getInstance().getSsyAppInfoIdx(event.getPackageName());

        if (index < 0) return false;

        boolean result = false;

        switch (event.getEvent()) {
            case ADD:
                result = insertAppAt(index);
                break;
            case UPDATE:
                result = refreshAppAt(index);
                break;
            case REMOVE:
                // Rows with an empty label are left out of the adapter list, so the row is found
                // by its package, as the saved-event replay does.
                ShortcutAdapter adapter = MainApplication.getAddShortcutAdapter();
                result = removeAppAt(adapter == null || adapter.getAppList() == null ? index : adapter.getAppList().indexOf(new ShortcutAdapter.AppItem(event.getPackageName())));
                break;
        }

        return result;
    }

    /**
     * Chooses how getAddShortcutIntent seeds the selection and which codec onClick uses to decode
     * the row.
     */
    public enum ListType {
        SHORTCUT,
        BADGE_SELECTION,
        TELEPHONY
    }
}
