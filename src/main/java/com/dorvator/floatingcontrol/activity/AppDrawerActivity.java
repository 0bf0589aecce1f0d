/*
 * Shows an app grid drawer with a collapsible horizontal favorites strip and a keyword search over
 * app labels. When the app list is not ready yet, onCreate leaves the views unbuilt and initViews
 * runs later from the static _handler on MSG_APP_LIST_INIT_DONE. That handler turns package,
 * badge, visibility and no-match messages into adapter notifications for both lists. A search
 * scans labels on a background thread, marks hits in DrawerAdapter and scrolls to the first hit;
 * pressing Go again with the same keyword steps to the next hit on a later row, wrapping to the
 * first. Scroll positions of both lists are kept in static fields on pause and restored on resume,
 * and favorites are stored as a JSON array string whenever they change.
 */
package com.dorvator.floatingcontrol.activity;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.adapter.DrawerAdapter;
import com.dorvator.floatingcontrol.adapter.FavoriteAdapter;
import com.dorvator.floatingcontrol.manager.ActivityManager2;
import com.dorvator.floatingcontrol.manager.AnalyticsManager;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.DrawableCache;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.objects.AppEventItem;
import com.dorvator.floatingcontrol.receiver.PackageEventReceiver;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.HangulMatcher;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VibrationUtils;
import com.dorvator.floatingcontrol.view.DoubleClickListener;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The two adapters report taps back through the DrawerItemListener callbacks, each identifying the
 * app by the package name kept in a view tag.
 */
public class AppDrawerActivity extends BaseActivity implements DrawerAdapter.DrawerItemListener {
    /**
     * Set by saveFavorites; when the drawer later pauses while finishing, a true value triggers a
     * preferences backup.
     */
    private boolean               favoritesChanged;
    /**
     * Static, so the values outlive this instance and reach the next drawer in the process; -1
     * means nothing is saved. The position is the first visible adapter index and the offset is
     * its top edge in pixels, measured from the grid's top padding.
     */
    private static int            gridScrollPosition = -1;
    private static int            gridScrollOffset   = -1;
    /**
     * Same pair for the favorites strip, using the left edge of the first visible item because the
     * strip scrolls horizontally.
     */
    private static int            favoriteScrollPosition = -1;
    private static int            favoriteScrollOffset   = -1;
    private RecyclerView          appRecyclerView;
    private RecyclerView          favoriteRecyclerView;
    GridLayoutManager             appGridLayoutManager;
    private LinearLayoutManager   favoriteLayoutManager;
    private FavoriteAdapter       favoriteAdapter;
    DrawerAdapter                 appAdapter;
    private DoubleClickListener   clickListener;
    /**
     * One scroller is reused for every jump to a search hit; its target position is reset before
     * each start.
     */
    RecyclerView.SmoothScroller   smoothScroller;
    /**
     * Trimmed keyword of the last search started from the Go key, compared with the next Go press
     * to choose between a new scan and stepping; clearSearchText resets it.
     */
    String                        searchKeyword         = "";
    /**
     * The running scan; a new search interrupts it before starting another.
     */
    private Thread                searchThread          = null;

    /**
     * Index into the adapter's hit list of the hit last scrolled to, shared by the scan thread and
     * the Go key path.
     */
    int                           searchResultIndex     = 0;
    /**
     * Written true by the scan thread's finally block; until then repeated Go presses on the same
     * keyword are ignored.
     */
    boolean                       searchFinished        = false;
    /**
     * Set to true at the start of each search and cleared once a no-match message has been posted
     * for it.
     */
    private boolean               noMatchPending        = true;
    /**
     * Static handler, created in onResume and cleared in onPause when finishing. It
     * is built without a Looper, so it runs on the thread that created it, the main thread here.
     */
    public static Handler         _handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the drawer opens, even though the layout contains a
        // search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentLayout(R.layout.layout_drawer);
        hideButtons();
        hideTitleBar();
        // With the list not ready, only the progress message is shown; the views are built when
        // _handler delivers MSG_APP_LIST_INIT_DONE, and that handler exists only from onResume on.
        if(!AppListManager.getInstance().isAppListReady()) {
            showProgressMessage(getString(R.string.msg_progress_initializing));
            return;
        }
        initViews();
    }

    private void initViews() {
        // Routes single and double taps to onItemSingleClick and onItemDoubleClick.
        clickListener = new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onItemSingleClick(v);
            }
            @Override
            public void onDoubleClick(View v) {
                onItemDoubleClick(v);
            }
        };
        // SNAP_TO_START places the target item's row at the top of the grid, so a search hit lands
        // on the first visible row.
        smoothScroller = new LinearSmoothScroller(AppDrawerActivity.this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        appRecyclerView = (RecyclerView) findViewById(R.id.app_drawer_rv);
        // Column count comes from the orientation and is reapplied in onConfigurationChanged; the
        // search row arithmetic uses the same value.
        appGridLayoutManager = new GridLayoutManager(this, getSpanCount());
        appAdapter = new DrawerAdapter(this);
        appAdapter.setOnItemClickListener(AppDrawerActivity.this);
        appRecyclerView.setAdapter(appAdapter);
        appRecyclerView.setLayoutManager(appGridLayoutManager);
        appAdapter.notifyDataSetChanged();
        // Removes the initializing message that onCreate showed when initViews runs late from the
        // handler.
        if(isProgressShowing())
            dismissProgress();

        RelativeLayout favSmall = (RelativeLayout) findViewById(R.id.app_drawer_rl_favorite_small);
        // The first child of the small favorite container is the star image that gets the click
        // effect below.
        ImageView favBookmark = (ImageView) favSmall.getChildAt(0);
        appRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any drag or fling of the grid collapses the favorites strip; reaching the idle
                // state changes nothing.
                if(newState != RecyclerView.SCROLL_STATE_IDLE) {
                    updateFavoriteLayout(false, false);
                }
            }
        });
        favSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationUtils.runHapticFeedback();
                // Tapping the star toggles the strip between shown and hidden.
                updateFavoriteLayout(!isFavoriteVisible(), false);
            }
        });
        UiUtils.setClickEffect(favBookmark, UiUtils.getDrawable(this, android.R.drawable.star_on));

        favoriteRecyclerView = (RecyclerView) findViewById(R.id.app_drawer_rv_favorite);
        favoriteLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        favoriteAdapter = new FavoriteAdapter(this);
        favoriteAdapter.setOnItemClickListener(AppDrawerActivity.this);
        favoriteRecyclerView.setAdapter(favoriteAdapter);
        favoriteRecyclerView.setLayoutManager(favoriteLayoutManager);
        favoriteAdapter.notifyDataSetChanged();

        EditText searchEditText = (EditText) findViewById(R.id.app_drawer_et_search);
        if(searchEditText != null) {
            searchEditText.setHint(R.string.msg_hint_search_for_app);
            searchEditText.setHintTextColor(Color.GRAY);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence textContents, int start, int count, int end) {
                    LogUtils.error("before : " + textContents);
                }

                @Override
                public void onTextChanged(CharSequence textContents, int start, int before, int count) {
                    LogUtils.error("on : " + textContents);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit drops the hit marks and hides the counter; searchKeyword is left as
                    // it was.
                    appAdapter.clearSearchHitResult();
                    updateSearchCounter(-1);
                }
            });
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Go action is handled and consumed; other editor actions return
                    // false and keep their default handling.
                    if(actionId == EditorInfo.IME_ACTION_GO) {
                        if(searchEditText.getText().toString().isEmpty()) {
                            ToastUtils.showToast(AppDrawerActivity.this, getString(R.string.msg_toast_drawer_search_empty));
                        }
                        else {
                            String keyword = v.getText().toString().trim();
                            // An unchanged keyword steps through the existing hits, while a
                            // different one starts a new scan.
                            if(keyword.equals(searchKeyword)) {
                                // Same keyword again: jump to the next matching line
                                if(!searchFinished) return true;
                                // Moves to the hit after the last one shown, wrapping past the
                                // end: with 3 hits and index 2, the next index is 3 and is reset
                                // to 0.
                                int nextIndex = ++searchResultIndex;
                                if(nextIndex >= appAdapter.getSearchResultCount()) {
                                    nextIndex = searchResultIndex = 0;
                                }
                                // With no hits the count is 0, so the no-match toast is shown and
                                // the key is consumed.
                                if(nextIndex < 0 || appAdapter.getSearchResultCount() == 0) {
                                    ToastUtils.showToast(AppDrawerActivity.this, String.format(getString(R.string.msg_toast_drawer_no_match), getSearchText()));
                                    return true;
                                }
                                // oldPosition is the hit reached last time, or -1 before the first
                                // hit. floorDiv turns -1 into row -1, so a hit on row 0 is reached.
                                int oldPosition = (nextIndex == 0 ? -1 : appAdapter.getSearchResultPosition(nextIndex - 1));
                                int spanCount = getSpanCount();
                                int searchCount = 0;
                                // Row of the previous hit, used to skip hits that sit on the same
                                // row.
                                int oldLine = Math.floorDiv(oldPosition, spanCount);
                                int position = appAdapter.getSearchResultPosition(nextIndex);
                                boolean hasReachedBottom = false;
                                // Finds the first hit, from nextIndex on, whose row is below
                                // oldLine, so several hits on one row count as a single stop. With
                                // 5 columns and hits at 2, 4 and 13, after hit 2 the next press
                                // skips 4 (row 0) and stops at 13 (row 2), setting searchCount to
                                // 3 - 2 = 1.
                                for(int i=nextIndex ; i<appAdapter.getSearchResultCount() ; i++) {
                                    position = appAdapter.getSearchResultPosition(i);
                                    searchCount = appAdapter.getSearchResultCount() - i;
                                    if(position / spanCount > oldLine) {
                                        searchResultIndex = i;
                                        break;
                                    }
                                    else if(i != searchResultIndex && i == appAdapter.getSearchResultCount() - 1) {
                                        hasReachedBottom = true;
                                    }
                                }
                                // Wraps to the first hit and a full remaining count, so the
                                // counter reads 1 of the total.
                                if(hasReachedBottom) {
                                    searchResultIndex = 0;
                                    position = appAdapter.getSearchResultPosition(searchResultIndex);
                                    searchCount = appAdapter.getSearchResultCount();
                                }
                                // Scrolls the grid so the chosen hit's row snaps to the top.
                                smoothScroller.setTargetPosition(position);
                                appGridLayoutManager.startSmoothScroll(smoothScroller);
                                // searchCount is the number of hits from the chosen one to the
                                // end; updateSearchCounter turns it into the "n / total" text.
                                updateSearchCounter(searchCount);
                            }
                            else {
                                // The keyword is stored before the scan starts because the delayed
                                // no-match message is matched against it.
                                searchResultIndex = 0;
                                searchKeyword = keyword;
                                final ProgressBar pb = (ProgressBar) findViewById(R.id.app_drawer_pb);
                                // Shows the spinner; the scan thread hides it again in its finally
                                // block.
                                if(pb != null && pb.getVisibility() == View.INVISIBLE) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                                search(keyword);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        // Without a subscription only four favorites are kept
        int limitCount = 0;
        // Trims from the end of the favorites list down to four; with four or fewer entries
        // limitCount is zero or negative and the loop does not run. Six favorites give limitCount
        // 2, so the last two are removed and the list is saved.
        if(!AppPreferences.getInstance().hasSubscribed())
            limitCount = AppListManager.getInstance().getFavoriteApps().size() - 4;
        for(int i=0 ; i<limitCount ; i++)
            AppListManager.getInstance().getFavoriteApps().remove(AppListManager.getInstance().getFavoriteApps().size() - 1);
        // Preferences are rewritten only when something was removed.
        if(limitCount > 0)
            saveFavorites();
        setAdLayoutVisible(false);
        appRecyclerView = (RecyclerView) findViewById(R.id.app_drawer_rv);
        // The grid is handed to the BaseActivity banner setup before the ad layout is updated.
        setBannerView(appRecyclerView, false);
        updateAdLayout();
        // Opens the strip on start; updateFavoriteLayout hides it and its toggle anyway when there
        // are no favorites.
        updateFavoriteLayout(true, false);
    }

    /**
     * 5 columns in portrait and 8 for any other orientation value.
     */
    final int getSpanCount() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 5 : 8);
    }

    /**
     * Writes the favorite package names in their current list order as one JSON array string under
     * KEY_ETC_PREF_FAV and marks favorites as changed for the backup on finish.
     */
    private synchronized void saveFavorites() {
        JSONArray favoriteList = new JSONArray();
        for(int i=0 ; i<AppListManager.getInstance().getFavoriteApps().size() ; i++) {
            favoriteList.put(AppListManager.getInstance().getFavoriteApps().get(i));
        }
        AppPreferences.getInstance().putString(AppPreferences.KEY_ETC_PREF_FAV, favoriteList.toString());
        favoritesChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume; the launch, long-click and back paths set it to true right
        // before finishing.
        finishOnPause = false;

        // Built afresh on each resume, so it is bound to the drawer in front, not to one that was
        // recreated or left under this one.
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every case below runs on the main thread and ends by returning true, so each
                // message counts as handled.
                switch(msg.what) {
                    case AppConstants.MSG_APP_LIST_INIT_DONE:
                        // Builds the views that onCreate skipped because the app list was not
                        // ready yet.
                        initViews();
                        break;
                    case AppConstants.MSG_NOTIFICATION_ADDED: {
                        // obj holds a grid index to refresh one item, or is null to refresh the
                        // visible items.
                        int refreshIndex = (msg.obj == null ? -1 : (int) msg.obj);
                        if(refreshIndex >= 0) refreshItem(refreshIndex);
                        else refreshVisibleItems();
                        break;
                    }
                    case AppConstants.MSG_UPDATE_BADGE_COUNT:
                        // A String obj holds package names joined with "_-_"; an Integer holds a
                        // grid index, where a negative value refreshes the visible items; a null
                        // obj does nothing.
                        if(msg.obj != null) {
                            if(msg.obj instanceof String) {
                                String[] pkgArray = msg.obj.toString().split("_-_");
                                for(String item : pkgArray)
                                    refreshItemByPackage(item);
                            }
                            else {
                                int itemIndex = (int) msg.obj;
                                if(itemIndex >= 0) refreshItem(itemIndex);
                                else refreshVisibleItems();
                            }
                        }
                        break;
                    case AppConstants.MSG_APPDRAWER_SET_FAV_VISIBILITY:
                        // obj carries a Boolean that shows or hides the strip.
                        updateFavoriteLayout(((boolean) msg.obj), false);
                        break;
                    case AppConstants.MSG_SEARCH_NO_MATCH:
                        final String keyword = msg.obj.toString();
                        // Drops a no-match report for a keyword that has since been replaced or
                        // cleared, since the report arrives 500 ms after the scan.
                        if(keyword != null && keyword.equals(searchKeyword)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(AppDrawerActivity.this, String.format(getString(R.string.msg_toast_drawer_no_match), keyword));
                                }
                            });
                        }
                        break;
                    case AppConstants.MSG_DRAWER_PACKAGE_EVENT:
                        // arg1 is the grid index to update, arg2 the item's former index for a
                        // move, and obj describes the package event.
                        int updateIndex = msg.arg1;
                        int fromIndex = msg.arg2;
                        AppEventItem event = (AppEventItem) msg.obj;
                        switch (event.getEvent()) {
                            case ADD: {
                                appAdapter.notifyItemInserted(updateIndex);
                                break;
                            }
                            case REMOVE: {
                                // The cached icon of the removed package is dropped; if it was a
                                // favorite it also leaves the strip and the stored list.
                                DrawableCache.getInstance().removeFromCache(event.getPackageName());
                                appAdapter.notifyItemRemoved(updateIndex);
                                int favoriteIndex = AppListManager.getInstance().getFavoriteApps().indexOf(event.getPackageName());
                                if(favoriteIndex >= 0) {
                                    AppListManager.getInstance().getFavoriteApps().remove(favoriteIndex);
                                    favoriteAdapter.notifyItemRemoved(favoriteIndex);
                                    saveFavorites();
                                }
                                break;
                            }
                            case UPDATE: {
                                DrawableCache.getInstance().removeFromCache(event.getPackageName());
                                // A negative former index only drops the cached icon; otherwise
                                // the grid item is moved and rebound.
                                if(fromIndex >= 0) {
                                    appAdapter.notifyItemMoved(fromIndex, updateIndex);
                                    appAdapter.notifyItemChanged(updateIndex);
                                    int fromFavoriteIndex = AppListManager.getInstance().getFavoriteApps().indexOf(event.getPackageName());
                                    // The favorites are re-sorted after the change, and comparing
                                    // the package's index before and after the sort decides
                                    // between a move and a rebind in the strip.
                                    if(!AppListManager.getInstance().getFavoriteApps().isEmpty()) AppListManager.getInstance().setFavoriteApps(ApplicationUtils.sortPkgStringArrayList(AppDrawerActivity.this, AppListManager.getInstance().getFavoriteApps()));
                                    int toFavoriteIndex = AppListManager.getInstance().getFavoriteApps().indexOf(event.getPackageName());
                                    if (fromFavoriteIndex != toFavoriteIndex) {
                                        favoriteAdapter.notifyItemMoved(fromFavoriteIndex, toFavoriteIndex);
                                    } else {
                                        favoriteAdapter.notifyItemChanged(toFavoriteIndex);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // Restores the grid position saved in onPause; if scrolling throws, both values are reset
        // to -1 so later resumes skip the restore.
        if(appGridLayoutManager != null && gridScrollPosition != -1) {
            try {
                appGridLayoutManager.scrollToPositionWithOffset(gridScrollPosition, gridScrollOffset);
            }
            catch (Exception e) {
                gridScrollPosition = gridScrollOffset = -1;
            }
        }
        // The same restore for the favorites strip.
        if(favoriteLayoutManager != null && favoriteScrollPosition != -1) {
            try {
                favoriteLayoutManager.scrollToPositionWithOffset(favoriteScrollPosition, favoriteScrollOffset);
            }
            catch (Exception e) {
                favoriteScrollPosition = favoriteScrollOffset = -1;
            }
        }
    }

    @Override
    protected void onPause() {
        // Logs the number of favorites at each pause.
        AnalyticsManager.getInstance().logEvent("drawer", "favorite_count", AppListManager.getInstance().getFavoriteApps().size());
        // Leaves the field empty and resets the keyword at every pause, so a later Go press starts
        // a fresh search.
        clearSearchText();
        dismissProgress();
        super.onPause();
        if(appRecyclerView != null && appGridLayoutManager != null) {
            // Saves the first visible item and the pixel offset of its top edge inside the
            // padding; a top of -20 with padding 8 gives -28, which scrollToPositionWithOffset
            // reproduces. With no child views the offset is 0.
            gridScrollPosition = appGridLayoutManager.findFirstVisibleItemPosition();
            View firstItemView = appRecyclerView.getChildAt(0);
            gridScrollOffset = (firstItemView == null) ? 0 : firstItemView.getTop() - appRecyclerView.getPaddingTop();
        }
        if(favoriteRecyclerView != null && favoriteLayoutManager != null) {
            // Horizontal counterpart, measured from the strip's left padding.
            favoriteScrollPosition = favoriteLayoutManager.findFirstVisibleItemPosition();
            View firstItemView = favoriteRecyclerView.getChildAt(0);
            favoriteScrollOffset = (firstItemView == null) ? 0 : firstItemView.getLeft() - favoriteRecyclerView.getPaddingLeft();
        }
        // Runs only when the activity is finishing: makes a backup if favorites changed, stops
        // banner ads and clears the static handler, whose callback refers to this activity.
        if(isFinishing()) {
            if(favoritesChanged)
                AppPreferences.getInstance().createPrefBackup();
            stopBannerAds();
            _handler = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the grid columns for the new orientation, keeping them in step with the row
        // arithmetic of search.
        appGridLayoutManager.setSpanCount(getSpanCount());
    }

    @Override
    public void onItemSingleClick(View v) {
        VibrationUtils.runHapticFeedback();
        AnalyticsManager.getInstance().logEvent("drawer", "clicks", "single_click");
        // The tag holds the package name; a view without a tag is ignored.
        String pkgName = (v.getTag() != null ? v.getTag().toString() : null);
        if(pkgName != null) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
            // If launching fails, the package is reported as removed and the drawer stays open.
            if (!IntentUtils.launchIntentWithFlags(AppDrawerActivity.this, launchIntent, true)) {
                PackageEventReceiver.handleAppEvent(new AppEventItem(pkgName, AppEventItem.AppEvent.REMOVE));
                return;
            }
            else {
                // After a launch, clears the app's badge, rebinds its tile, asks the service
                // handler to update badge counts, and closes every tracked activity along with
                // this one.
                BadgeManager.getInstance().clearSingleBadgeCount(pkgName);
                refreshItemByPackage(pkgName);
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_UPDATE_BADGE_COUNT, null, null);
                hideKeyboard();
                finishOnPause = true;
                ActivityManager2.getInstance().closeAllActivities();
                finish();
            }
        }
    }

    @Override
    public void onItemDoubleClick(View v) {
        VibrationUtils.runHapticFeedback();
        AnalyticsManager.getInstance().logEvent("drawer", "clicks", "double_click");
        String pkgName = (v.getTag() != null ? v.getTag().toString() : null);
        if(pkgName != null) {
            BadgeManager.getInstance().clearSingleBadgeCount(pkgName);
            refreshItemByPackage(pkgName);
        }
    }

    @Override
    public boolean onItemLongClick(View v) {
        AnalyticsManager.getInstance().logEvent("drawer", "clicks", "long_click");
        // Unlike the tap handlers, this reads the tag without a null check.
        String pkgName = v.getTag().toString();

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
        // With no launch intent, the app is reported as removed; otherwise its details screen is
        // opened. The drawer closes in both cases, and returning true consumes the long press.
        if(launchIntent == null) {
            ToastUtils.showToast(AppDrawerActivity.this, getString(R.string.no_app));
            PackageEventReceiver.handleAppEvent(new AppEventItem(pkgName, AppEventItem.AppEvent.REMOVE));
        }
        else {
            IntentUtils.launchApplicationDetailsIntent(AppDrawerActivity.this, pkgName, false);
        }
        finishOnPause = true;
        ActivityManager2.getInstance().closeAllActivities();
        finish();
        return true;
    }

    @Override
    public void onItemBookmarkClicked(View v) {
        VibrationUtils.runHapticFeedback();
        // The star view's parent layout carries the package name tag.
        RelativeLayout parentLayout = (RelativeLayout) v.getParent();
        String pkgName = (parentLayout.getTag() == null) ? null : parentLayout.getTag().toString();
        if(pkgName != null) {
            // Toggles membership: a present package is removed at its index, and an absent one is
            // added, the list re-sorted, and the item inserted at its sorted index.
            int idx = AppListManager.getInstance().getFavoriteApps().indexOf(pkgName);
            if(idx >= 0) {
                AppListManager.getInstance().getFavoriteApps().remove(idx);
                favoriteAdapter.notifyItemRemoved(idx);
            }
            else {
                AppListManager.getInstance().getFavoriteApps().add(pkgName);
                AppListManager.getInstance().setFavoriteApps(ApplicationUtils.sortPkgStringArrayList(AppDrawerActivity.this, AppListManager.getInstance().getFavoriteApps()));
                int addIndex = AppListManager.getInstance().getFavoriteApps().indexOf(pkgName);
                // Scrolls the strip to the sorted index so the new favorite is brought into view.
                favoriteRecyclerView.smoothScrollToPosition(addIndex);
                favoriteAdapter.notifyItemInserted(addIndex);
            }
            // Persists after every toggle and rebinds the grid tile to reflect the new star state;
            // forceUpdate skips the full strip rebind so the insert or remove animation is not
            // replaced.
            saveFavorites();
            int appIndex = AppListManager.getInstance().getSsyAppInfoIdx(pkgName);
            if(appIndex >= 0) appAdapter.notifyItemChanged(appIndex);
            updateFavoriteLayout(true, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the folder state handled by the service, then clears a non-empty
        // search, and only then closes all tracked activities.
        if(FolderManager.getInstance().shouldFinishInvisible()) {
            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
        }
        else if(!TextUtils.isEmpty(getSearchText())) {
            clearSearchText();
            appAdapter.clearSearchHitResult();
        }
        else {
            finishOnPause = true;
            ActivityManager2.getInstance().closeAllActivities();
            finish();
        }
    }

    /**
     * Returns null when the layout has no search field.
     */
    final String getSearchText() {
        EditText et = (EditText) findViewById(R.id.app_drawer_et_search);
        if(et == null) return null;
        return et.getText().toString();
    }

    /**
     * setText runs only when the field differs from the reset keyword, and the text watcher it
     * fires clears the hit marks and the counter.
     */
    private void clearSearchText() {
        searchKeyword = "";
        EditText et = (EditText) findViewById(R.id.app_drawer_et_search);
        if(et != null) {
            String searchText = et.getText().toString();
            if (!searchText.equalsIgnoreCase(searchKeyword)) {
                et.setText(searchKeyword);
            }
        }
    }

    /**
     * Synchronized, so an interrupt and the replacement of the scan thread happen as one step when
     * two searches overlap.
     */
    private synchronized  void search(final String keyword) {
        searchFinished = false;
        noMatchPending = true;
        if(searchThread != null) {
            // interrupt only sets a flag, which the old scan checks on each loop pass and again
            // before scrolling or reporting no match.
            searchThread.interrupt();
            LogUtils.error("interrupt");
            searchThread = null;
        }
        appAdapter.clearSearchHitResult();
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = 0;
                    // Hits are recorded in the adapter from this thread as they are found, while
                    // each tile rebind is posted to the UI thread.
                    final ArrayList<AppEntry> appList = AppListManager.getInstance().getAppPkgList();
                    int len = appList.size();
                    for(index=0 ; index<len && !Thread.currentThread().isInterrupted() ; index++) {
                        if(HangulMatcher.matchString(appList.get(index).getLabelName(), keyword)) {
                            appAdapter.addToSearchHitResult(index);
                            final int pos = index;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appAdapter.notifyItemChanged(pos);
                                }
                            });
                        }
                    }
                    // A superseded thread stops scanning and skips the scroll and the no-match
                    // report.
                    if(!Thread.currentThread().isInterrupted()) {
                        // With nextIndex fixed at 0, oldPosition is -1 and the loop below stops on
                        // the very first hit, so a new search always scrolls to hit 0. searchCount
                        // then equals the total, and 7 hits show "1 / 7".
                        if (appAdapter.getSearchResultCount() > 0) {
                            int nextIndex = 0;
                            if (nextIndex >= appAdapter.getSearchResultCount()) {
                                nextIndex = searchResultIndex = 0;
                            }
                            if (nextIndex < 0 || appAdapter.getSearchResultCount() == 0) {
                                ToastUtils.showToast(AppDrawerActivity.this, String.format(getString(R.string.msg_toast_drawer_no_match), getSearchText()));
                                return;
                            }
                            int oldPosition = (nextIndex == 0 ? -1 : appAdapter.getSearchResultPosition(nextIndex - 1));
                            int spanCount = getSpanCount();
                            int searchCount = 0;
                            int oldLine = Math.floorDiv(oldPosition, spanCount);
                            int position = appAdapter.getSearchResultPosition(nextIndex);
                            boolean hasReachedBottom = false;
                            for (int i = nextIndex; i < appAdapter.getSearchResultCount(); i++) {
                                position = appAdapter.getSearchResultPosition(i);
                                searchCount = appAdapter.getSearchResultCount() - i;
                                if (position / spanCount > oldLine) {
                                    searchResultIndex = i;
                                    break;
                                } else if (i != searchResultIndex && i == appAdapter.getSearchResultCount() - 1) {
                                    hasReachedBottom = true;
                                }
                            }
                            if (hasReachedBottom) {
                                searchResultIndex = 0;
                                position = appAdapter.getSearchResultPosition(searchResultIndex);
                                searchCount = appAdapter.getSearchResultCount();
                            }
                            // The scroll is posted to the UI thread, and updateSearchCounter posts
                            // its own UI update.
                            final int target = position;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    smoothScroller.setTargetPosition(target);
                                    appGridLayoutManager.startSmoothScroll(smoothScroller);
                                }
                            });
                            updateSearchCounter(searchCount);
                        }
                        else if(!keyword.isEmpty() && noMatchPending) {
                            // Cleared before sending so this scan posts the report only once.
                            noMatchPending = false;
                            // Sends the keyword this scan searched, delayed by 500 ms; the handler
                            // drops it if the keyword has changed by then.
                            HandlerUtils.sendHandlerMesageDelayed(_handler, AppConstants.MSG_SEARCH_NO_MATCH, keyword, null, 500);
                        }
                    }
                }
                catch (Exception e) {
                    // Failures are only logged; the finally block still hides the spinner and
                    // marks the scan finished.
                    LogUtils.error(e);
                }
                finally {
                    // Also runs for an interrupted scan, so the spinner is hidden and stepping is
                    // accepted again.
                    final ProgressBar pb = (ProgressBar) findViewById(R.id.app_drawer_pb);
                    if(pb != null && pb.getVisibility() == View.VISIBLE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    searchFinished = true;
                }
            }
        });
        searchThread.start();
    }

    /**
     * Treats each child of the root layout as a row whose width is taken from the first row,
     * refreshing indexes 0 to rows times row width minus one: 4 rows of 5 refresh items 0 to 19.
     */
    private void refreshVisibleItems() {
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.app_drawer_ll);
        if(rootLayout == null || rootLayout.getChildCount() == 0)
            return;
        int len = rootLayout.getChildCount();
        int lineLen = 0;
        LinearLayout line = (LinearLayout) rootLayout.getChildAt(0);
        lineLen = (line == null ? 0 : line.getChildCount());
        if(lineLen == 0) return;
        for(int i=0 ; i<len ; i++) {
            for(int j=0 ; j<lineLen ; j++)
                refreshItem((i * lineLen) + j);
        }
    }

    private void refreshItemByPackage(String packageName) {
        // A package that is not in the app list gives a negative index, which refreshItem ignores.
        refreshItem(AppListManager.getInstance().getSsyAppInfoIdx(packageName));
    }

    /**
     * Rebinds the grid tile at idx and, if the package is a favorite, its strip tile too.
     */
    private void refreshItem(int idx) {
        if(idx < 0) return;
        String packageName = AppListManager.getInstance().getAppPkgList().get(idx).getPackageName();
        int favoriteIdx = AppListManager.getInstance().getFavoriteApps().indexOf(packageName);
        appAdapter.notifyItemChanged(idx);
        if(favoriteIdx >= 0) {
            favoriteAdapter.notifyItemChanged(favoriteIdx);
        }
    }

    /**
     * searchCount is the number of hits from the current one to the end; a negative value or an
     * empty hit list hides the counter.
     */
    private void updateSearchCounter(final int searchCount) {
        final TextView tv = (TextView) findViewById(R.id.app_drawer_tv_search_count);
        if(tv == null) return;
        if(searchCount >= 0 && appAdapter.getSearchResultCount() != 0) {
            // Position is total minus remaining plus one: 7 hits with 3 remaining give "5 / 7"; a
            // count of 0 shows 1.
            int currentIndex = (searchCount == 0 ? 1 : ((appAdapter.getSearchResultCount() - searchCount) + 1));
            final String text = currentIndex + " / " + appAdapter.getSearchResultCount();
            // Posted to the UI thread because the scan thread calls this method too.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    protected final void updateBannerMargin() {
        super.updateBannerMargin();
        // The strip's bottom margin is 10dp, plus 76dp once a banner has been received.
        int marginValue = (int) getResources().getDimension(R.dimen.dp_10) + (bannerAdReceived ? (int) getResources().getDimension(R.dimen.dp_76) : 0);
            // With KEY_ETC_PAID_AD set, neither the margin nor the layout is touched here.
            if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
                if(favoriteRecyclerView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoriteRecyclerView.getLayoutParams();
                    params.bottomMargin = marginValue;
                    favoriteRecyclerView.setLayoutParams(params);
                }
                // Reapplies the layout with the strip's current visibility, so the grid margin
                // follows the banner state.
                updateFavoriteLayout(isFavoriteVisible(), false);
            }
    }

    /**
     * True only when the strip exists and is VISIBLE.
     */
    final boolean isFavoriteVisible() {
        return favoriteRecyclerView != null && favoriteRecyclerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Places three views: with no favorites, the strip and its toggle are gone and pinned to the
     * grid bottom; when shown, the strip sits at the parent bottom with the toggle above it; when
     * hidden, the strip is gone and the toggle sits on the grid bottom.
     */
    private void updateFavoriteLayout(boolean show, boolean forceUpdate) {
        View favContainer = findViewById(R.id.app_drawer_rl_favorite_small);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) favoriteRecyclerView.getLayoutParams();
        RelativeLayout.LayoutParams inLp = (RelativeLayout.LayoutParams) favContainer.getLayoutParams();
        RelativeLayout.LayoutParams gridLp = (RelativeLayout.LayoutParams) appRecyclerView.getLayoutParams();
        // Starts from visible when favorites exist; the branches below then decide the final
        // state.
        favoriteRecyclerView.setVisibility(AppListManager.getInstance().getFavoriteApps().isEmpty() ? View.GONE : View.VISIBLE);
        int adHeight = (int) getResources().getDimension(R.dimen.dp_114);
        int adFooterHeight = (int) getResources().getDimension(R.dimen.dp_76);
        if(AppListManager.getInstance().getFavoriteApps().isEmpty()) {
            favoriteRecyclerView.setVisibility(View.GONE);
            favContainer.setVisibility(View.GONE);
            // A rule value of 0 removes that rule, so each branch clears the anchors the other
            // branches set.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, appRecyclerView.getId());
            inLp.addRule(RelativeLayout.ABOVE, 0);
            inLp.addRule(RelativeLayout.ALIGN_BOTTOM, appRecyclerView.getId());
            // The grid keeps only the banner footer margin: 76dp with a banner, 0 without.
            gridLp.bottomMargin = (!bannerAdReceived ? 0 : adFooterHeight);
        }
        else {
            if (show) {
                if(favoriteRecyclerView.getVisibility() == View.GONE) {
                    ((RelativeLayout) favoriteRecyclerView.getParent()).setLayoutTransition(new LayoutTransition());
                    favoriteRecyclerView.setVisibility(View.VISIBLE);
                }
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                inLp.addRule(RelativeLayout.ABOVE, favoriteRecyclerView.getId());
                inLp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                // Leaves room for the strip and the footer, so with a banner the grid's bottom
                // margin is 114dp plus 76dp.
                gridLp.bottomMargin = adHeight + (!bannerAdReceived ? 0 : adFooterHeight);
                // Posted through the handler so the full rebind runs after this layout pass; it is
                // skipped when the handler is null and when forceUpdate is set.
                if(_handler != null && !forceUpdate) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            favoriteAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                if(favoriteRecyclerView.getVisibility() == View.VISIBLE) {
                    ((RelativeLayout) favoriteRecyclerView.getParent()).setLayoutTransition(null);
                    favoriteRecyclerView.setVisibility(View.GONE);
                }
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, appRecyclerView.getId());
                inLp.addRule(RelativeLayout.ABOVE, 0);
                inLp.addRule(RelativeLayout.ALIGN_BOTTOM, appRecyclerView.getId());
                gridLp.bottomMargin = (!bannerAdReceived ? 0 : adFooterHeight);
            }
            favContainer.setVisibility(View.VISIBLE);
        }
        // The edited params are written back so all three views take their new rules and margins.
        favContainer.setLayoutParams(inLp);
        favoriteRecyclerView.setLayoutParams(lp);
        appRecyclerView.setLayoutParams(gridLp);
    }
}
