package com.dorvator.floatingcontrol.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.DrawableCache;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.view.DoubleClickListener;
import com.dorvator.floatingcontrol.view.EllipsizingTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * An <code>RecyclerView.Adapter</code> subclass the model layer of the data
 * for <code>RecyclerView</code> to work as the view
 * in the bottom view of our App Drawer activity.
 *
 * @see android.support.v7.widget.RecyclerView
 * @see android.support.v7.widget.RecyclerView.ViewHolder
 * @see com.dorvator.floatingcontrol.activity.AppDrawerActivity
 */
public final class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * An instance of <code>AppDrawerActivity</code>
     * that contains the <code>RecyclerView</code> to work on.
     */
    private AppDrawerActivity activity;

    /**
     * Handles double click and single click listener from the activity.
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
    private Map<ImageView, FavoriteIconTask> iconTasks;

    /**
     * <code>AsyncTask</code> to load an app's icon <code>Drawable</code>
     * in the background.
     *
     *
     * @see android.os.AsyncTask
     */
    private final class FavoriteIconTask extends AsyncTask<Object, Void, Drawable> {
        /**
         * Target <code>ImageView</code> instance to put
         * the loaded <code>Drawable</code> to
         */
        private ImageView imageView;

        public FavoriteIconTask(ImageView imageView) {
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
            // task never gets here, so it cannot overwrite the icon of a row that was rebound to
            // another app.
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

        /**
         * Runs on a background thread. Any Exception or Error yields null, so the row ends up with
         * no icon and the task does not fail.
         */
        private Drawable loadIcon(String... params) {
            Drawable icon;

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
     * A custom view holder for <code>FavoriteAdapter</code>.
     *
     * @see android.support.v7.widget.RecyclerView.ViewHolder
     * @see FavoriteAdapter
     */
    public final static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root view of item view
         */
        private RelativeLayout rlRoot;

        /**
         * View that shows the highlight animation around the icon
         */
        private View vHighlight;
        /**
         * An <code>ImageView</code> that shows the app's icon.
         */
        private ImageView ivIcon;

        /**
         * An <code>EllipsizingTextView</code> that only
         * contains an text that represents the name of an app.
         *
         * @see com.dorvator.floatingcontrol.view.EllipsizingTextView
         */
        private EllipsizingTextView tvName;

        /**
         * <code>RelativeLayout</code> that lets its children
         * and itself can respond to clicks at the top right corner.
         */
        private RelativeLayout rlBookmark;

        /**
         * <code>TextView</code> that shows the badge count of an app
         */
        private TextView tvBadge;


        /**
         * An <code>ImageView</code> that shows the bookmark star on top of
         * an app icon.
         */
        private ImageView ivBookmark;

        /**
         * @param itemView View that has layout file designed
         *                 to display app info
         * @param itemListener listener for item view
         */
        public FavoriteViewHolder(View itemView,
                                  final DrawerAdapter.DrawerItemListener itemListener) {
            super(itemView);
            rlRoot = (RelativeLayout) itemView;
            // Children are found by index, so the layout's child order is a rule here: 0 is the
            // highlight view, 1 the icon, 2 the name, 3 the badge, and 4 the bookmark layout,
            // whose first child is the star. If the layout is reordered, these casts throw or bind
            // the wrong views.
            ivIcon = (ImageView) rlRoot.getChildAt(1);
            tvName = (EllipsizingTextView) rlRoot.getChildAt(2);
            rlBookmark = (RelativeLayout) rlRoot.getChildAt(4);
            ivBookmark = (ImageView) rlBookmark.getChildAt(0);
            vHighlight = rlRoot.getChildAt(0);
            tvBadge = (TextView) rlRoot.getChildAt(3);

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

        public RelativeLayout getRlBookmark() {
            return rlBookmark;
        }

        public ImageView getIvBookmark() {
            return ivBookmark;
        }

        public RelativeLayout getRlRoot() {
            return rlRoot;
        }

        public TextView getTvBadge() {
            return tvBadge;
        }
    }

    public FavoriteAdapter(AppDrawerActivity activity) {
        this.activity = activity;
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

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_drawer_fav, parent, false);
        FavoriteViewHolder viewHolder = new FavoriteViewHolder(v, itemListener);

        // Each item gets a fixed width and height from the dp_70 and dp_86 dimensions, with a dp_2
        // margin on both sides. These params replace the ones the inflated layout had.
        int marginDim = (int) activity.getResources().getDimension(R.dimen.dp_2);
        int width = (int) activity.getResources().getDimension(R.dimen.dp_70);
        int height = (int) activity.getResources().getDimension(R.dimen.dp_86);

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                width, height);
        params.leftMargin = marginDim;
        params.rightMargin = marginDim;
        v.setLayoutParams(params);

        // set listener
        v.setOnClickListener(gestureListener);
        v.setOnLongClickListener(longClickListener);

        // set listener for bookmark image view click
        // Replaces the bookmark listener set in the holder constructor. It reads itemListener at
        // click time, so a listener set after the holder was created is used. It expects a
        // listener to have been set.
        viewHolder.getRlBookmark().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onItemBookmarkClicked(view);
            }
        });

        return viewHolder;
    }


    @Override
    public void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder) {
        // Detached holders can be reused for another position, so the icon highlight is stopped
        // here and does not carry over.
        FavoriteViewHolder viewHolder = (FavoriteViewHolder) holder;
        AnimationDrawable frame = (AnimationDrawable)
                viewHolder.getvHighlight().getBackground();

        toggleHighlightAnimation(frame ,false);

        // cancel icon task
        FavoriteIconTask iconTask = iconTasks.get(viewHolder.getIvIcon());
        if (iconTask != null) {
            // Only tasks that have not started yet are cancelled. A task that is already loading
            // finishes, and its map entry stays until it completes or a rebind cancels it.
            if (iconTask.getStatus() == AsyncTask.Status.PENDING) {
                iconTask.cancel(true);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FavoriteViewHolder viewHolder = (FavoriteViewHolder) holder;
        // Positions index the favourite package list. The entry is then looked up by package, and
        // its own badge count drives both the badge text and the highlight.
        String appPackage = AppListManager.getInstance()
                .getFavoriteApps().get(position);

        AppEntry appEntry = AppListManager.getInstance().getSsyAppInfo(appPackage);

        // A recycled holder may still have a task loading the icon of its previous favourite.
        // Cancelling it means that result never lands on this row, whether the new icon comes from
        // the cache or from a new task, which then takes its place under the same ImageView key.
        if (iconTasks.get(viewHolder.getIvIcon()) != null) {
            iconTasks.get(viewHolder.getIvIcon()).cancel(true);
        }

        // Set icon drawable.
        // If it can't be retrieved from cache,
        // using separated thread method to retrieve it.
        Drawable d = DrawableCache.getInstance()
                .retrieveFromCache(appPackage);
        if (d == null) {
            FavoriteIconTask iconTask = new FavoriteIconTask(viewHolder.getIvIcon());
            iconTasks.put(viewHolder.getIvIcon(), iconTask);
            // The String[] is passed as the varargs array itself, so doInBackground gets a
            // String[] and its cast holds. Passing a bare String would build an Object[], and the
            // cast would throw.
            iconTask.execute(new String[]{appPackage});
        } else {
            UiUtils.setClickEffect(viewHolder.getIvIcon(), d);
        }

        // Set app label name under the icon
        viewHolder.getTvName().setText(appEntry.getLabelName());

        // Set the badgeImage/badgeTextView on the top right corner of
        // the app's icon
        TextView badgeTextView = viewHolder.getTvBadge();
        int badgeNumber = appEntry.getBadgeCount();
        if (badgeNumber > 0) {
            // the case when a badge should exists

            if (badgeTextView.getVisibility() == View.GONE) {
                badgeTextView.setVisibility(View.VISIBLE);
            }

            // Counts of 100 or more are capped: 150 shows "99+", while 42 shows "42". Zero or
            // below hides the badge.
            if (badgeNumber >= 100) {
                badgeTextView.setText("99+");
            } else {
                badgeTextView.setText(String.format("%d", badgeNumber));
            }
        } else {
            // case when a badge must vanish
            if (badgeTextView.getVisibility() == View.VISIBLE) {
                badgeTextView.setVisibility(View.GONE);
            }
        }

        AnimationDrawable highlightFrame = (AnimationDrawable)
                viewHolder.getvHighlight().getBackground();
        toggleHighlightAnimation(highlightFrame, appEntry.getBadgeCount() > 0);

        // set root view
        viewHolder.getRlRoot().setTag(appPackage);

        // Every row in this list is a favourite, so the star is always set to on.
        UiUtils.setClickEffect(viewHolder.getIvBookmark(),
                UiUtils.getDrawable(activity, android.R.drawable.star_on));

        viewHolder.getRlRoot().setGravity(Gravity.CENTER);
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
        return AppListManager.getInstance()
                .getFavoriteApps().size();
    }

    public void setOnItemClickListener(DrawerAdapter.DrawerItemListener itemClickListener) {
        this.itemListener = itemClickListener;
    }
}
