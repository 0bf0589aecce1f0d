package com.dorvator.floatingcontrol.adapter;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.DrawableCache;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.view.DoubleClickListener;
import com.dorvator.floatingcontrol.view.EllipsizingTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An <code>RecyclerView.Adapter</code> subclass the model layer of the data
 * for <code>RecyclerView</code> to work as the view
 * in our App Drawer activity.
 *
 *
 * @see android.support.v7.widget.RecyclerView
 * @see android.support.v7.widget.RecyclerView.ViewHolder
 */
public final class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An interface for <code>DrawerAdapter</code> that caller can
     * attach and specify the action should happen when user clicks
     * on item view or it's children views.
     */
    public interface DrawerItemListener {
        /**
         * Triggered when user clicks on item view which is an instance of
         * <code>RelativeLayout</code>
         *
         * @param view clicked View
         */
        void onItemSingleClick(View view);

        /**
         * Triggered when user double clicks on item view which is an instance of
         * <code>RelativeLayout</code>
         *
         * @param view clicked View
         */
        void onItemDoubleClick(View view);

        /**
         * Triggered when user long clicks on item view
         *
         * @param view long clicked View
         */
        boolean onItemLongClick(View view);

        /**
         * Triggered when bookmark icon is clicked.
         *
         * @param view clicked View
         */
        void onItemBookmarkClicked(View view);
    }

    /**
     * A custom view holder for <code>DrawerAdapter</code>.
     *
     * @see android.support.v7.widget.RecyclerView.ViewHolder
     * @see com.dorvator.floatingcontrol.adapter.DrawerAdapter
     */
    public final static class DrawerViewHolder extends RecyclerView.ViewHolder {
        /**
         * View that shows the highlight animation around the icon
         */
        private View vHighlight;
        /**
         * ImageView that displays application's drawable
         */
        private ImageView ivIcon;

        /**
         * Customized TextView that prevents long text to show
         *
         * @see com.dorvator.floatingcontrol.view.EllipsizingTextView
         */
        private EllipsizingTextView tvName;

        /**
         * <code>TextView</code> that shows the badge count of an app
         */
        private TextView tvBadge;

        /**
         * <code>RelativeLayout</code> that lets its children
         * and itself can respond to clicks at the top right corner.
         */
        private RelativeLayout rlBookmark;


        /**
         * An <code>ImageView</code> that shows the bookmark star on top of
         * an app icon.
         */
        private ImageView ivBookmark;

        /**
         * Root <code>ViewGroup</code> which is also an item view
         */
        private RelativeLayout rlRoot;

        /**
         * @param itemView View that has layout file designed
         *                 to display app info
         * @param itemListener listener for item view
         */
        public DrawerViewHolder(View itemView, final DrawerItemListener itemListener) {
            super(itemView);
            rlRoot = (RelativeLayout) itemView;
            vHighlight = itemView.findViewById(R.id.app_drawer_col_v_highlight);
            ivIcon = itemView.findViewById(R.id.app_drawer_col_iv_icon);
            tvName = itemView.findViewById(R.id.app_drawer_col_tv_name);
            tvBadge = itemView.findViewById(R.id.app_drawer_col_tv_badge);
            rlBookmark = itemView.findViewById(R.id.app_drawer_col_rl_bookmark);

            ivBookmark = itemView.findViewById(R.id.app_drawer_col_iv_bookmark);
            rlBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.onItemBookmarkClicked(view);
                    }
                }
            });
        }

        public View getvHighlight() {
            return vHighlight;
        }

        public ImageView getIvIcon() {
            return ivIcon;
        }

        public EllipsizingTextView getTvName() {
            return tvName;
        }

        public TextView getTvBadge() {
            return tvBadge;
        }

        public RelativeLayout getRlBookmark() {
            return rlBookmark;
        }

        public ImageView getIvBookmark() {
            return ivBookmark;
        }

        public RelativeLayout getRlRoot() {
            return rlRoot;
        }

    }

    /**
     * <code>AsyncTask</code> to load an app's icon <code>Drawable</code>
     * in the background.
     *
     *
     * @see android.os.AsyncTask
     */
    private final class DrawerIconTask extends AsyncTask<Object, Void, Drawable> {
        /**
         * Target <code>ImageView</code> instance to put
         * the loaded <code>Drawable</code> to
         */
        private ImageView imageView;

        public DrawerIconTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Clears the recycled row's old icon so it is not shown while the new one loads.
         */
        @Override
        protected void onPreExecute() {
            // clear the display
            imageView.setBackground(null);
        }

        @Override
        protected Drawable doInBackground(Object[] objects) {
            return loadIcon((String[]) objects);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // Runs on the main thread, and only for tasks that were not cancelled. A cancelled
            // task never reaches this, so it cannot overwrite the icon of a row rebound to another
            // app.
            if (drawable != null) {
                // set effect
                UiUtils.setClickEffect(imageView, drawable);
            } else {
                // remove the image
                imageView.setBackground(null);
            }


            // remove itself from the map
            iconTasks.remove(imageView);
        }

        private Drawable loadIcon(String... params) {
            Drawable icon;

            // Runs on a background thread. Any Exception or Error, such as a package that is gone,
            // yields null, so the row shows no icon and the task does not fail.
            try {
                String packageName = params[0];

                icon = ApplicationUtils.getDefaultAppIconForPackage(activity,
                        packageName, ApplicationUtils.DrawableType.LARGE);
            } catch (Exception | Error e) {
                LogUtils.error(e);
                icon = null;
            }

            return icon;
        }
    }

    /**
     * Instance of <code>AppDrawerActivity</code>
     * that contains the <code>RecyclerView</code> to work on.
     */
    private AppDrawerActivity activity;

    /**
     * Handles the listener from the activity.
     */
    private DrawerAdapter.DrawerItemListener itemListener;

    /**
     * Handles double-click and single click.
     */
    private DoubleClickListener gestureListener;

    /**
     * Handles long click
     */
    private View.OnLongClickListener longClickListener;

    /**
     * Every icon loading task corresponds to an instance
     * of <code>ImageView</code>.
     */
    private Map<ImageView, DrawerIconTask> iconTasks;

    /**
     * A list of positions of all search results.
     */
    private ArrayList<Integer> searchHitPositions;

    /**
     * @param activity Activity that hosts the <code>RecyclerView</code>
     */
    public DrawerAdapter(AppDrawerActivity activity) {
        this.activity = activity;
        searchHitPositions = new ArrayList<>();
        iconTasks = new HashMap<>();

        // Built once, these listeners read itemListener on every event, so the listener can be set
        // or replaced at any time. Events are dropped while it is null.
        gestureListener = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                if (itemListener != null) {
                    itemListener.onItemDoubleClick(view);
                }
            }

            @Override
            public void onSingleClick(final View view) {
                if (itemListener != null) {
                    itemListener.onItemSingleClick(view);
                }
            }
        };

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if (itemListener != null) {
                    return itemListener.onItemLongClick(view);
                }

                return false;
            }
        };
    }

    /**
     * @return number of results found when searching
     */
    public int getSearchResultCount() {
        return searchHitPositions.size();
    }

    /**
     * Search result positions are stored in {@link #searchHitPositions}
     * in the order they were added.
     *
     * @param i index of the search result
     * @return index of the child in a RecyclerView
     */
    public int getSearchResultPosition(int i) {
        // i ranges from 0 to getSearchResultCount() - 1. The result is an adapter position, in the
        // order the hits were added.
        return searchHitPositions.get(i);
    }

    /**
     * Called when search action is triggered.
     * No search result should exist after it's executed.
     */
    public synchronized void clearSearchHitResult() {
        // notifyItemChanged only schedules a rebind. By the time it runs the list below has been
        // cleared, so each former hit redraws without the root highlight. Every stored position
        // must still index the app package list, or the log lookup throws.
        for (int i = 0; i < searchHitPositions.size(); i++) {
            int pos = searchHitPositions.get(i);
            LogUtils.error("clear : " + AppListManager.getInstance()
                    .getAppPkgList().get(pos).getLabelName());
            notifyItemChanged(pos);
        }

        searchHitPositions.clear();
    }

    /**
     * Does not notify the view, and does not reject duplicates. The row only highlights after it
     * is rebound.
     */
    public void addToSearchHitResult(int position) {
        searchHitPositions.add(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_drawer_col_recycler, parent, false);
        // The holder captures itemListener as it is now for its bookmark clicks. Holders created
        // before setOnItemClickListener keep the earlier value. Item clicks, by contrast, read the
        // field on each click.
        RecyclerView.ViewHolder viewHolder = new DrawerViewHolder(v, itemListener);

        // set listener
        v.setOnClickListener(gestureListener);
        v.setOnLongClickListener(longClickListener);

        return viewHolder;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder) {
        // Detached holders can be reused for another position, so both highlights are reset here
        // and do not show on an unrelated app.
        DrawerViewHolder viewHolder = (DrawerViewHolder) holder;
        AnimationDrawable frame = (AnimationDrawable)
                viewHolder.getvHighlight().getBackground();
        // stop displaying animation and go back to initial state
        toggleRootHighlight(viewHolder.getRlRoot(), false);

        toggleHighlightAnimation(frame, false);

        // cancel icon task
        DrawerIconTask iconTask = iconTasks.get(viewHolder.getIvIcon());
        if (iconTask != null) {
            // Only tasks that have not started yet are cancelled. A task that is already running
            // finishes, and its map entry stays until it completes or a rebind cancels it.
            if (iconTask.getStatus() == AsyncTask.Status.PENDING) {
                iconTask.cancel(true);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DrawerViewHolder viewHolder = (DrawerViewHolder) holder;
        // Positions index AppListManager's package list directly, which is the same list
        // getItemCount sizes.
        AppEntry appEntry = AppListManager.getInstance().getAppPkgList().get(position);

        // retrieve the package name
        String packageName;
        // The package name comes from ApplicationInfo when present. Entries without it fall back
        // to their stored package name. This same name keys the cache, the favourites, the badge
        // and the row tag.
        ApplicationInfo info = appEntry.getApplicationInfo();
        if (info == null) {
            packageName = appEntry.getPackageName();
        } else {
            packageName = info.packageName;
        }

        // Set the star
        if (AppListManager.getInstance().getFavoriteApps().contains(packageName)) {
            UiUtils.setClickEffect(viewHolder.getIvBookmark(),
                    UiUtils.getDrawable(activity, android.R.drawable.star_on));
        } else {
            UiUtils.setClickEffect(viewHolder.getIvBookmark(),
                    UiUtils.getDrawable(activity, android.R.drawable.star_off));
        }

        // A recycled holder may still have a task loading its previous app's icon. Cancelling
        // it means that result never lands on this row, whether the new icon comes from the cache
        // or from a new task, which then replaces it in the map under the same ImageView key.
        if (iconTasks.get(viewHolder.getIvIcon()) != null) {
            iconTasks.get(viewHolder.getIvIcon()).cancel(true);
        }

        // Set icon drawable.
        // If it can't be retrieved from cache,
        // using separated thread method to retrieve it.
        Drawable d = DrawableCache.getInstance()
                .retrieveFromCache(packageName);
        if (d == null) {
            DrawerIconTask iconTask = new DrawerIconTask(viewHolder.getIvIcon());
            iconTasks.put(viewHolder.getIvIcon(), iconTask);
            // The String[] is passed as the varargs array itself, so doInBackground gets a
            // String[] and its cast holds. A bare String would become an Object[], and the cast
            // would throw.
            iconTask.execute(new String[]{packageName});
        } else {
            UiUtils.setClickEffect(viewHolder.getIvIcon(), d);
        }

        // Set app label name under the icon
        viewHolder.getTvName().setText(appEntry.getLabelName());

        // Set the bookmarkImage to determine if this application is a favorite one.
        ImageView bookmarkImage = viewHolder.getIvBookmark();
        if (AppListManager.getInstance().getFavoriteApps().contains(packageName)) {
            UiUtils.setClickEffect(bookmarkImage,
                    UiUtils.getDrawable(activity, android.R.drawable.star_on));
        } else {
            UiUtils.setClickEffect(bookmarkImage,
                    UiUtils.getDrawable(activity, android.R.drawable.star_off));
        }

        // Set the badgeImage/badgeTextView on the top right corner of
        // the app's icon
        int badgeNumber;
        // Counts of 100 or more are capped: 150 shows "99+", while 42 shows "42". Zero or below
        // hides the badge.
        if ((badgeNumber = BadgeManager.getInstance().getBadgeCount(packageName)) > 0) {
            // the case when a badge should exists
            TextView badgeTextView = viewHolder.getTvBadge();
            if (badgeTextView.getVisibility() == View.GONE) {
                badgeTextView.setVisibility(View.VISIBLE);
            }

            if (badgeNumber >= 100) {
                badgeTextView.setText("99+");
            } else {
                badgeTextView.setText(String.format("%d", badgeNumber));
            }
        } else {
            // case when a badge must vanish
            TextView badgeTextView = viewHolder.getTvBadge();
            if (badgeTextView.getVisibility() == View.VISIBLE) {
                badgeTextView.setVisibility(View.GONE);
            }
        }

        // Manage the highlight animations:
        // 1. If the position matches a search result, the root layout's
        //    background animation is started.
        // 2. Otherwise the root animation is stopped and the highlight
        //    animation around the icon runs only when there are badges.
        if (searchHitPositions.contains(position)) {
            toggleRootHighlight(viewHolder.getRlRoot(), true);
        } else {
            toggleRootHighlight(viewHolder.getRlRoot(), false);

            // The icon highlight is only updated for rows that are not search hits. A hit row
            // keeps whatever icon highlight state it already had.
            AnimationDrawable highlightFrame = (AnimationDrawable)
                    viewHolder.getvHighlight().getBackground();
            toggleHighlightAnimation(highlightFrame, badgeNumber > 0);
        }

        // Set root view
        viewHolder.getRlRoot().setTag(packageName);
    }

    /**
     * The root layout's background must be an AnimationDrawable, or the cast throws. Turning on
     * restarts from frame 0 if it is already running, using 225 ms fades. Turning off always stops
     * and rewinds to frame 0.
     */
    private static void toggleRootHighlight(RelativeLayout layout, boolean on) {
        AnimationDrawable frame = (AnimationDrawable) layout.getBackground();

        if (on) {
            if (frame.isRunning()) {
                frame.stop();
                frame.selectDrawable(0);
            }

            frame.setEnterFadeDuration(225);
            frame.setExitFadeDuration(225);
            frame.start();
        } else {
            frame.stop();
            frame.selectDrawable(0);
        }
    }

    /**
     * A running animation is not restarted, so rebinding the same row does not reset it. Fades are
     * 250 ms. Stopping rewinds to frame 0. A null background is ignored.
     */
    private static void toggleHighlightAnimation(AnimationDrawable frame, boolean on) {
        if (frame == null)
            return;

        if (on) {
            if (!frame.isRunning()) {
                frame.setEnterFadeDuration(250);
                frame.setExitFadeDuration(250);
                frame.start();
            }
        } else {
            if (frame.isRunning()) {
                frame.stop();
                frame.selectDrawable(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        // No rows are reported until the app list is ready, so binding never indexes a list that
        // is still loading.
        if (!AppListManager.getInstance().isAppListReady()) {
            return 0;
        }

        return AppListManager.getInstance().getAppPkgList().size();
    }

    public void setOnItemClickListener(DrawerAdapter.DrawerItemListener itemListener) {
        this.itemListener = itemListener;
    }
}
