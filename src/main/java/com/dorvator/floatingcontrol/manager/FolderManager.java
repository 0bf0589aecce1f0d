package com.dorvator.floatingcontrol.manager;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.adapter.FolderAdapter;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VibrationUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * group manager that manages temporary group button layouts that contains all the pkg names of custom group button in shortcut buttons.
 */
public final class FolderManager {

    /**
     * Created lazily on first use. All state lives in static fields, so it is shared no matter
     * which instance is used.
     */
    private static FolderManager instance;

    private static RecyclerView recyclerView;
    private static RecyclerView.LayoutManager layoutManager;
    private static FolderAdapter folderAdapter;

    private static Handler handler;
    private static Service service;

    private static ProgressBar progressBar;

    public void setProgressBar(ProgressBar progressBar) {
        FolderManager.progressBar = progressBar;
    }

    public static FolderManager getInstance() {
        if(instance == null) {
            instance = new FolderManager();
        }
        return instance;
    }
    static {
        // new Handler() binds to the Looper of the thread that loads this class. That thread must
        // have a Looper, and every runnable posted below runs on it.
        handler = new Handler();
    }

    public void createRecyclerView(View rootView) {

        // Built once. Later calls, even with a different rootView, are ignored until cleanUp(true)
        // clears the field.
        if(recyclerView != null) { return; }

        recyclerView = rootView.findViewById(R.id.main_view_rv_folder);

        // Two-column grid. Uses service, so initialize() must have run before this.
        layoutManager = new GridLayoutManager(service, 2);

        folderAdapter = new FolderAdapter(service);

        folderAdapter.setOnItemClickListener(new FolderAdapter.ItemClickListener() {

            @Override
            public void onItemClick(View v) {

                VibrationUtils.runHapticFeedback();

                WidgetManager.getInstance().stopWidgetBlinking();

                int position = recyclerView.getChildLayoutPosition(v);
                // Clicks on a view that has no layout position yet, or no longer has one, are
                // ignored.
                if(position == RecyclerView.NO_POSITION) { return ; }

                // get pkg name
                String pkgName = folderAdapter.getFolderListItems().get(position);

                // The open group's button, found before close() clears the open tag.
                RelativeLayout openedAnchor = FolderManager.this.getOpenedAnchor();

                // close the group.
                FolderManager.this.close();

                // schedule auto fold or hide
                FoldManager.getInstance().launchAutoFoldOrHideInDelay();

                // try to launch an app
                Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(pkgName);
                // A false result means the app could not be started. The entry is then dropped
                // from the group button that is currently open.
                boolean res = IntentUtils.launchIntentWithFlags(service, launchIntent, true);
                if(!res) {

                    // failed to launch the app, remove the entry from group button
                    // get the group shortcut row button first.
                    if(openedAnchor != null) {
                        String buttonTag = openedAnchor.getTag() == null? null : openedAnchor.getTag().toString();
                        if(buttonTag != null) {

                            String buttonKey = ButtonTagUtils.wrapperReverseTagForKey(buttonTag);
                            ArrayList<String> pkgList = ButtonTagUtils.wrapperReverseTagForPackageName(buttonTag);

                            // remove the entry of current pkg.
                            int pkgIndex = pkgList.indexOf(pkgName);
                            if(pkgIndex >= 0) {
                                pkgList.remove(pkgName);

                                // The mini view shows only entries 0 to 3, so the flag is true
                                // only when the removed entry lay outside those four.
                                ShortcutManager.getInstance().setNewShortcut(buttonKey, pkgList, pkgIndex >= 4);
                            }

                        }
                    }
                }else {
                    // clear the badge count.
                    if(BadgeManager.getInstance().clearSingleBadgeCount(pkgName)) {
                        // The widget badge is refreshed only when a count was actually cleared.
                        WidgetManager.getInstance().updateBadgeCount();
                    }

                    if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH)) {
                        // Folds at once, in addition to the delayed fold scheduled above.
                        FoldManager.getInstance().launchAutoFoldRightaway();
                    }
                }
            }
        });

        folderAdapter.setOnItemDoubleClickListener(new FolderAdapter.ItemDoubleClickListener() {
            @Override
            public void onItemDoubleClick(View v) {

                // A double click never launches; it only clears the badge.
                VibrationUtils.runHapticFeedback();

                WidgetManager.getInstance().stopWidgetBlinking();

                int position = recyclerView.getChildLayoutPosition(v);
                if(position == RecyclerView.NO_POSITION) { return ; }

                // get pkg name
                String pkgName = folderAdapter.getFolderListItems().get(position);

                // clear the badge count.
                if(BadgeManager.getInstance().clearSingleBadgeCount(pkgName)) {
                    WidgetManager.getInstance().updateBadgeCount();
                }
            }
        });

        folderAdapter.setOnItemLongClickListener(new FolderAdapter.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v) {
                // start to drag the app, unless the settings activity is on top
                if(!ActivityManager2.getInstance().isTopRunningActivityInstanceOf(SsyPreferenceActivity.class)) {
                    boolean res = DragManager.getInstance().startDrag(v, DragManager.DRAG_MODE.INNER);
                    if(res) {
                        WidgetManager.getInstance().setEditUi(DragManager.DRAG_MODE.INNER, true);
                    }
                } else {
                    ToastUtils.showToastLong(service, service.getString(R.string.msg_toast_drag_on_settings));
                }

                WidgetManager.getInstance().stopWidgetBlinking();

                // Reports the long click as handled in every branch, even when the drag did not
                // start.
                return true;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(folderAdapter);
    }

    /**
     * open a group button with list of pkg names.
     * @param parentRelative the actual group button that was clicked.
     * @param pkgNames list of pkg names.
     */
    public void open(final View parentRelative, final ArrayList<String> pkgNames) {

        // check null.
        String parentBtnTag = parentRelative.getTag() == null? null : parentRelative.getTag().toString();
        // The tag supplies the key, column and row used below, so a button without a tag cannot be
        // opened.
        if(parentBtnTag == null) { return; }

        // There is no widget view to place the group area in, so nothing is opened.
        if(!WidgetManager.getInstance().isWidgetViewCreated()) { return; }

        View rootLayout = WidgetManager.getInstance().getWidgetView();

        // create a new recycler view.
        this.createRecyclerView(rootLayout);

        int col1LeftMargin = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_10);
        int col2LeftMargin = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_30);
        int rowUnit = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_35);
        int lastColLeftMargin = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_40);

        // close the currently opened group first.
        if(this.isOpened()) {
            this.resetBackground();
        }

        // close folder or blank
        if(PrevAppManager.getInstance().isShowing()) {
            PrevAppManager.getInstance().hide(false);
        } else if (ShortcutManager.getInstance().isExpanded()) {
            ShortcutManager.getInstance().shrink(false);
        } else {
            this.launchInvisible();
        }

        // set up background
        setBackground(parentRelative, true);

        // stop auto fold
        FoldManager.getInstance().pauseAutoFold();

        // Built with an empty package value; only its key is read back further down, and it equals
        // the key of the clicked button's tag.
        String folderTag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(ButtonTagUtils.wrapperReverseTagForKey(parentBtnTag), ButtonTagUtils.wrapperGenerateValueFromPkgList(""));
        int col = ButtonTagUtils.wrapperReverseTagForColumn(parentBtnTag);
        int row = ButtonTagUtils.wrapperReverseTagForRow(parentBtnTag);
        int realAppRow = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1);

        final RelativeLayout groupArea = rootLayout.findViewById(R.id.widget_rl_folder);

        // Visibility changes on a later handler pass, so isOpened() still reports false until this
        // runs, while the margins below apply at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                groupArea.setVisibility(View.VISIBLE);
            }
        });

        RelativeLayout.LayoutParams groupAreaLp = (RelativeLayout.LayoutParams) groupArea.getLayoutParams();

        // calculate y.
        if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
            groupAreaLp.bottomMargin = rowUnit;
        } else {
            // Rows are 0-based, so the bottom row gets one unit. With 3 rows, row 2 gives 1 x
            // dp_35 and row 0 gives 3 x dp_35. Single-row mode always uses one unit.
            groupAreaLp.bottomMargin = (rowUnit * (realAppRow - row));
        }

        // Columns 0, 1 and 2 get 0, dp_10 and dp_30; any column above 2 gets dp_40.
        if(col == 0) {
            groupAreaLp.leftMargin = 0;

        } else if(col == 1) {
            groupAreaLp.leftMargin = col1LeftMargin;

        } else if (col == 2) {
            groupAreaLp.leftMargin = col2LeftMargin;
        } else {
            groupAreaLp.leftMargin = lastColLeftMargin;
        }

        groupArea.setLayoutParams(groupAreaLp);

        // get key
        String key = ButtonTagUtils.wrapperReverseTagForKey(folderTag);
        // The list is replaced at once, but the redraw is posted; the scroll back to the first
        // item is requested right away.
        if(folderAdapter != null) {

            // update data into recycler view and then bind to views
            folderAdapter.setFolderListItems(pkgNames);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    folderAdapter.notifyDataSetChanged();
                }
            });
            layoutManager.scrollToPosition(0);
        }

        // Only the key is stored on the list view. The full tag is rebuilt later from the package
        // list saved under this key in AppPreferences.
        recyclerView.setTag(key);

        HandlerUtils.sendHandlerMesage(BaseActivity._basehandler, AppConstants.MSG_HIDE_KEYBOARD, null, null);
    }

    /**
     * get the group button view that is currently opened.
     * @return a group button that is open now.
     */
    public RelativeLayout getOpenedAnchor() {

        if(isOpened()) {

            String buttonTag = recyclerView.getTag() == null? null: recyclerView.getTag().toString();

            if(buttonTag != null) {

                // The package list saved under the key in AppPreferences is appended to rebuild
                // the full tag; an empty string is used when nothing is saved.
                buttonTag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(buttonTag, AppPreferences.getInstance().getString(buttonTag, ""));
                // convert wrapped tag to help us load actual view data
                return ButtonTagUtils.wrapperGetButtonFromTag(ShortcutManager.getInstance().getShortcutRows(), buttonTag);
            }
        }
        return null;
    }

    /**
     * close the group by setting its visibility to GONE.
     */
    public void close() { close(true); }

    /**
     * With animate false, the invisible activity is left running.
     */
    public void close(boolean animate) {

        View rootLayout = WidgetManager.getInstance().getWidgetView();

        if(this.isOpened()) {

            // Must run before the tag is cleared, because resetBackground finds the anchor through
            // that tag.
            this.resetBackground();

            // set basic layout invisible.
            rootLayout.findViewById(R.id.widget_rl_folder).setVisibility(View.GONE);
            // reset tag of recycler view
            recyclerView.setTag(null);

            // finish invisible activity.
            if(animate) {
                this.finishInvisible(false);
            }

            // resume auto fold if preference set
            FoldManager.getInstance().launchAutoFoldOrHideInDelay();
        }
    }

    /**
     * change background to selected or default.
     * @param layout the group button layout view.
     * @param selected true for the selected background, false for the default one.
     */
    public void setBackground(View layout, boolean selected) {

        if(layout == null) { return ; }

        // Expects a RelativeLayout whose second child is a LinearLayout; the first child of that
        // LinearLayout gets the background. Any other layout fails the cast.
        RelativeLayout l = (RelativeLayout) layout;
        int drawableId = selected? R.drawable.folder_background_selected: R.drawable.folder_background;
        // Buttons whose second child is missing or not visible are left unchanged. The drawable id
        // kept in the view's tag avoids setting the same resource again.
        if(l.getChildAt(1) != null && l.getChildAt(1).getVisibility() == View.VISIBLE) {
            View v = ((LinearLayout) l.getChildAt(1)).getChildAt(0);
            if(v != null) {
                // change only if the background differs from the current one.
                if(v.getTag() == null || drawableId != ((Integer) v.getTag()).intValue()) {
                    v.setBackgroundResource(drawableId);
                    v.setTag(drawableId);
                }
            }
        }
    }

    public void resetBackground() {
        resetBackground(null);
    }

    /**
     * reset the background of current group.
     * @param groupLayout the group button layout, or null to look it up from the opened tag.
     */
    public void resetBackground(RelativeLayout groupLayout) {

        // No list view means no group was ever opened, so there is nothing to reset.
        if(recyclerView == null) { return; }

        String openedTag = recyclerView.getTag() == null? null : recyclerView.getTag().toString();
        // A layout passed in by the caller is used as is; the tag is only consulted when none is
        // given.
        if(groupLayout == null && openedTag != null) {

            openedTag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(openedTag, AppPreferences.getInstance().getString(openedTag, ""));

            int openedCol = ButtonTagUtils.wrapperReverseTagForColumn(openedTag);

            // get view using tag and col
            if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                // Single-row mode shows only the row at getCurrentRowIdx, so the button is taken
                // from that row by column alone.
                LinearLayout row = (LinearLayout) (ShortcutManager.getInstance().getShortcutRows().getChildAt(ShortcutManager.getInstance().getCurrentRowIdx()));
                groupLayout = (RelativeLayout) row.getChildAt(openedCol);
            } else {
                groupLayout = ButtonTagUtils.wrapperGetButtonFromTag(ShortcutManager.getInstance().getShortcutRows(), openedTag);
            }
        }

        if(groupLayout != null) {
            this.setBackground(groupLayout, false);
        }
    }

    /**
     * get row of opened anchor.
     * @return group button row index.
     */
    public int getOpenedAnchorRow() {

        String tag = recyclerView != null && recyclerView.getTag() != null? recyclerView.getTag().toString(): null;

        if(this.isOpened() && !TextUtils.isEmpty(tag)) {

            // use tag
            return ButtonTagUtils.wrapperReverseTagForRow(ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, ""));
        }
        return -1;
    }

    /**
     * get col of opened anchor.
     *
     * @return group button column index.
     */
    public int getOpenedAnchorCol() {

        String tag = recyclerView != null && recyclerView.getTag() != null? recyclerView.getTag().toString(): null;

        if(this.isOpened() && !TextUtils.isEmpty(tag)) {

            // use tag
            return ButtonTagUtils.wrapperReverseTagForColumn(ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, ""));
        }

        return -1;
    }

    /**
     * check whether the app group is open or closed.<br>
     * @return true is group is open, false if group is closed.
     */
    public boolean isOpened() {

        if(recyclerView == null) {
            return false;
        }

        View rootLayout = WidgetManager.getInstance().getWidgetView();
        // The group counts as open only while the folder area is VISIBLE. close() sets it to GONE.
        return (WidgetManager.getInstance().isWidgetViewCreated() && rootLayout.findViewById(R.id.widget_rl_folder).getVisibility() == View.VISIBLE);
    }

    /**
     * check whether the we click the group button which is currently opened or not.
     * @param groupButtonLayout group button layout.
     * @return true is the group is open and the group button view is for the current open group, false is not current open layout.
     */
    public boolean isThisOpened(View groupButtonLayout) {

        if(!this.isOpened()) { return false; }

        // check null.
        String buttonTag = groupButtonLayout.getTag() == null? null : groupButtonLayout.getTag().toString();
        if(buttonTag == null) { return false; }

        String buttonKey = ButtonTagUtils.wrapperReverseTagForKey(buttonTag);

        String openedButtonTag = recyclerView != null? (recyclerView.getTag() == null? null: recyclerView.getTag().toString()) : null;

        if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
            int row = ButtonTagUtils.wrapperReverseTagForRow(buttonTag);
            if(openedButtonTag != null) {
                // In single-row mode the opened key is rebuilt with the clicked button's row, so
                // the same column in any row matches.
                openedButtonTag = ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, ButtonTagUtils.wrapperReverseTagForColumn(openedButtonTag));
            }
        }

        return buttonKey.equals(openedButtonTag);
    }

    /**
     * check invisible activity is launched already, if not, then launch it
     */
    public void launchInvisibleIfNot() {
        Activity a = ActivityManager2.getInstance().getRunningForegroundActivity(InvisibleActivity.class);

        InvisibleActivity invisibleActivity = a == null? null: (InvisibleActivity) a;

        // An invisible activity running in any mode other than NONE is left alone. Otherwise a
        // launch is attempted, including when one already runs in mode NONE.
        if(invisibleActivity != null && !(invisibleActivity.getMode() == InvisibleActivity.MODE.NONE)) {
            return;
        }

        this.launchInvisible();
    }

    /**
     * launch invisible activity when no other activity of ours runs in the foreground.
     */
    public void launchInvisible() {

        // Any foreground activity found here suppresses the launch.
        boolean hasOtherActivity = ActivityManager2.getInstance().getRunningForegroundActivity() != null;
        LogUtils.error("5, otehr runng : " + hasOtherActivity);

        if (!hasOtherActivity) {
            Intent i = InvisibleActivity.getInvisibleActivityIntent(service);

            IntentUtils.launchIntentWithFlags(service, i, false);
        }
    }

    /**
     * check we should keep the invisible activity,<br>
     * @return true if we have to keep the invisible activity,<br>
     */
    public boolean shouldFinishInvisible() { return shouldFinishInvisible(false); }

    /**
     * check we should keep the invisible activity,<br>
     * that is when the group or lookup view is open, or the shortcut is expanded in single row mode.<br>
     *
     * @param ignoreDragging if true, the expanded state counts even while dragging.
     * @return true if we have to keep the invisible activity,<br>
     */
    public boolean shouldFinishInvisible(boolean ignoreDragging) {

        boolean isFolderOpened = this.isOpened();
        boolean isLookupOpened = PrevAppManager.getInstance().isShowing();

        // in single row mode, an expanded shortcut keeps it unless an inner btn is being dragged.
        boolean doubleArrow = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)
                && (ignoreDragging || !DragManager.getInstance().isDragging()) && ShortcutManager.getInstance().isExpanded();

        // A true result means the invisible activity is still needed; StateChecker launches it on
        // true.
        return isFolderOpened || isLookupOpened || doubleArrow;
    }

    /**
     * finish the invisible activity if it is running with no mode.<br>
     *
     * @param finishWithClosingEverything to finish with closing all view panels from current activity.
     */
    public void finishInvisible(boolean finishWithClosingEverything) {

        Activity activity = ActivityManager2.getInstance().getRunningActivity(InvisibleActivity.class);
        if(activity != null) {

            InvisibleActivity a = (InvisibleActivity)activity;
            // Activities running in any other mode are never finished here.
            if(a.getMode() == InvisibleActivity.MODE.NONE) {
                if(finishWithClosingEverything) {
                    a.finishWithClosingEverything();
                } else {
                    activity.finish();
                }
            }
        }
    }

    /**
     * sort the inner items of each button of every rows.
     */
    public void sortContent() {

        if(ShortcutManager.getInstance().getShortcutRows() == null) {
            return;
        }

        int rowCount = ShortcutManager.getInstance().getShortcutRows().getChildCount();
        for(int i = 0; i < rowCount; i ++) {

            LinearLayout row = (LinearLayout) ShortcutManager.getInstance().getShortcutRows().getChildAt(i);
            int colCount = row == null? 0 : row.getChildCount();
            for(int j = 0; j < colCount; j ++) {

                RelativeLayout button = (RelativeLayout) row.getChildAt(j);

                String tag = button == null? null : (button.getTag() == null? null : button.getTag().toString());
                if(tag == null) { continue; }

                String key = ButtonTagUtils.wrapperReverseTagForKey(tag);
                ArrayList<String> pkgList = ButtonTagUtils.wrapperReverseTagForPackageName(tag);

                // Lists of zero or one entry cannot change order, so they are skipped.
                if(pkgList == null || pkgList.size() <= 1) { continue; }

                // sort them
                ArrayList<String> newList = ApplicationUtils.sortPkgStringArrayList(service, pkgList);

                // same check.
                if(!Arrays.equals(pkgList.toArray(), newList.toArray())) {

                    // Written only when Arrays.equals finds the order differs element by element.
                    // This avoids rewriting buttons whose order is unchanged.
                    ShortcutManager.getInstance().setNewShortcut(key, newList);
                }
            }
        }

        // update group
        getInstance().updateUI();
    }

    /**
     * pass pkg array to update pkg list in the group button. this change actual data.<br>
     * if pkgs are null or empty list, we have to pass null to recyclerView's adapter.
     *
     * @param pkgList list of pkg
     */
    public void updateContent(ArrayList<String> pkgList) {

        if(folderAdapter != null) {

            // An empty list is handed on as null; null passes through unchanged.
            if(pkgList != null && pkgList.isEmpty()) {
                pkgList = null;
            }

            folderAdapter.setFolderListItems(pkgList);

        }
    }

    /**
     * refresh the recycler view.
     */
    public void updateUI() {

        if(folderAdapter != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    folderAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * get full group tag, which contains full pkg names
     * @return group tag
     */
    public String getOpenedFullTag() {

        if(this.isOpened()) {
            return ButtonTagUtils.wrapperGenerateTagFromKeyValue(recyclerView.getTag().toString(), AppPreferences.getInstance().getString(recyclerView.getTag().toString()));
        }
        return null;
    }

    /**
     * get key of group button
     * @return group button's key
     */
    public String getOpenedTag() {
        // Unlike the getters above, recyclerView is not checked for null here, so call this only
        // after createRecyclerView.
        return recyclerView.getTag() == null? null : recyclerView.getTag().toString();
    }

    /**
     * update 4 small icons of the group buttons based on the pkgList saved under their keys.
     */
    public void updateMiniView() {

        // Four columns per row, for rows 0 to rowCount-1; the row count defaults to 1.
        int rowCount = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1);
        for(int i = 0; i < rowCount; i ++) {
            for(int j = 0; j < 4; j ++) {

                String key = ButtonTagUtils.wrapperGenerateKeyForAppBtn(i, j);
                ArrayList<String> pkgList = ButtonTagUtils.wrapperReverseKeyForPackageName(key);

                ShortcutManager.getInstance().setNewShortcut(key, pkgList, true);
            }
        }
    }

    /**
     * create mini view (4 icons in the button).
     * @param pkgList list of pkg names.
     */
    public View createMiniView(ArrayList<String> pkgList) {

        LayoutInflater li = (LayoutInflater) service.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View subV = li.inflate(R.layout.layout_folder_small, null);

        this.createMiniViewIcons(subV, pkgList);

        return subV;
    }

    /**
     * create mini view for group button, that is all 4 icons in the view.
     * @param subV the mini view layout.
     * @param pkgList list of pkg names.
     */
    public void createMiniViewIcons(View subV, ArrayList<String> pkgList) {

        for(int i = 0; i < 2; i ++) {
            LinearLayout row = (LinearLayout)((ViewGroup) subV).getChildAt(i);

            for(int j = 0; j < 2; j ++) {

                // Fills a 2x2 grid: row 0 holds entries 0 and 1, row 1 holds entries 2 and 3.
                // Slots past the list size are hidden, and entries beyond the fourth are never
                // shown. pkgList must not be null.
                int idx = (i * 2) + j;

                if(idx >= pkgList.size()) {

                    ImageView iconView = (ImageView)row.getChildAt(j);
                    iconView.setVisibility(View.INVISIBLE);
                } else {

                    String pkgName = pkgList.get(idx);
                    ImageView iconView = (ImageView)row.getChildAt(j);
                    Drawable drawable = null;

                    try {
                        float ratio = WidgetSizeManager.getInstance().getTempRatio();
                        // A negative temporary ratio means none is set, so the saved widget size
                        // is used instead, defaulting to 1.
                        if (ratio < 0) {
                            ratio = AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1);
                        }
                        // Below 1, for example 0.8, tiny icons are used; 1 or more uses small
                        // icons.
                        if (ratio < 1) {
                            drawable = ApplicationUtils.getDefaultAppIconForPackage(service, pkgName, ApplicationUtils.DrawableType.TINY);
                        } else {
                            drawable = ApplicationUtils.getDefaultAppIconForPackage(service, pkgName, ApplicationUtils.DrawableType.SMALL);
                        }
                    } catch (Exception | Error e) {
                        LogUtils.error(e);
                        drawable = null;
                    }

                    if (drawable != null) {
                        UiUtils.setClickEffect(iconView, drawable);
                    }
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void initialize(Service service) {
        this.service = service;
    }

    /**
     * With false nothing is released. With true the list is rebuilt on the next open, which needs
     * initialize() to be called again first. The handler and progressBar are kept in both cases.
     */
    public void cleanUp(boolean finalCleanUp) {
        if(finalCleanUp) {

            recyclerView = null;
            folderAdapter = null;
            layoutManager = null;

            service = null;
        }
    }
}
