package com.dorvator.floatingcontrol.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;

import java.util.ArrayList;

/**
 * Adapter class from which <code>RecyclerView</code> is based on.
 */
public final class ShortcutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * AppItem Class is made to store app's packageName,
     * displayName, icon drawable and checked states
     */
    public final static class AppItem {
        /**
         * App's icon
         */
        private Drawable appIcon;

        /**
         * App's human readable name
         */
        private String appName;

        /**
         * Checked or not in the list
         */
        private boolean selected;

        /**
         * App's package name
         */
        private String packageName;


        /**
         *
         * @param packageName app's package name
         */
        public AppItem(String packageName) {
            // Only the package name is known here. Name and icon stay null until set, and the item
            // starts unselected.
            appName = null;
            this.packageName = packageName;
            appIcon = null;
            selected = false;
        }

        public AppItem(String appName, String packageName, Drawable appIcon, boolean selected) {
            this.appName = appName;
            this.packageName = packageName;
            this.appIcon = appIcon;
            this.selected = selected;
        }

        public Drawable getAppIcon() {
            return appIcon;
        }

        public void setAppIcon(Drawable appIcon) {
            this.appIcon = appIcon;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Identity rests on the package name alone, so name, icon and selected state are ignored.
         * A String equal to packageName also counts as equal. An item whose package name is null
         * equals nothing, not even itself.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            if (obj instanceof AppItem) {
                AppItem appItem = (AppItem) obj;
                return appItem.getPackageName() != null
                        && appItem.getPackageName().equals(packageName);
            } else if (obj instanceof String) {
                return ((String) obj).equals(packageName);
            } else
                return false;
        }

        /**
         * Hashes only the package name, in line with equals. The 17 * 7 term is a fixed offset of
         * 119. The package name must not be null, or this throws NullPointerException.
         */
        @Override
        public int hashCode() {
            return 17 * 7 + packageName.hashCode();
        }
    }

    /**
     * Pre-defined interface to satisfy the needs of click event callback
     */
    public interface ItemClickListener {
        /**
         * Called when an item's button is clicked.
         *
         * @param view View which fired up an event
         */
        void onItemClick(View view);
    }

    /**
     * Class that contains data values that corresponds to positions of a view
     * in a RecyclerView.
     */
    public final static class ShortcutViewHolder extends RecyclerView.ViewHolder {
        /**
         * Button that receives the item's clicks
         */
        private Button btnApp;

        /**
         * CheckBox that shows the selected state
         */
        private CheckBox cbApp;

        /**
         * TextView that displays app's name
         */
        private TextView tvApp;

        /**
         * ImageView that displays app's icon
         */
        private ImageView ivApp;

        /**
         * @param itemView Layout File for a view in RecyclerView
         */
        public ShortcutViewHolder(View itemView) {
            super(itemView);
            // Load up the views
            btnApp = itemView.findViewById(R.id.list_add_shortcut_btn);
            cbApp = itemView.findViewById(R.id.list_add_shortcut_cb);
            tvApp = itemView.findViewById(R.id.list_add_shortcut_tv);
            ivApp = itemView.findViewById(R.id.list_add_shortcut_iv);
        }

        public Button getBtnApp() {
            return btnApp;
        }

        public CheckBox getCbApp() {
            return cbApp;
        }

        public TextView getTvApp() {
            return tvApp;
        }

        public ImageView getIvApp() {
            return ivApp;
        }
    }

    /**
     * An ArrayList of app items to display
     */
    private ArrayList<AppItem> appList;

    /**
     * Switch state, whether it is the Edit mode
     */
    private boolean editMode;

    /**
     * Click event callback interface
     */
    protected View.OnClickListener clickListener;

    /**
     * Item click event callback interface
     */
    protected ItemClickListener itemClickListener;

    /**
     * Constructor for ShortcutAdapter
     *
     * @param appList List of app items to display
     */
    public ShortcutAdapter(ArrayList<AppItem> appList) {
        setAppList(appList);

        // This single listener is shared by every row's button and reads itemClickListener when
        // clicked. A listener set after construction therefore still applies, and clicks are
        // dropped while none is set.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(view);
            }
        };
    }

    /**
     * Stores the given list itself, and rows change only when the caller notifies the adapter. A
     * null list gives zero items.
     */
    public void setAppList(ArrayList<AppItem> appList) {
        this.appList = appList;
    }

    public ArrayList<AppItem> getAppList() {
        return appList;
    }

    /**
     * Only stores the flag. Binding does not read it, so changing it does not redraw any row.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Instantiates <code>ShortcutViewHolder</code>
     * @param parent Parent <code>ViewGroup</code> of <code>View</code>
     * @param viewType View's type, not used
     * @return View holder for <code>RecyclerView</code>
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_add_shortcut, parent, false);
        ShortcutViewHolder viewHolder = new ShortcutViewHolder(view);

        // set click listener
        viewHolder.getBtnApp().setOnClickListener(clickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ShortcutViewHolder viewHolder = (ShortcutViewHolder) holder;

        // position must lie within the list that getItemCount sized.
        AppItem appItem = getAppList().get(position);

        // Fill in the data into the views
        viewHolder.getIvApp().setBackground(appItem.getAppIcon());
        viewHolder.getTvApp().setText(appItem.getAppName());
        viewHolder.getCbApp().setChecked(appItem.isSelected());

        // color the root view
        View root = (View) viewHolder.getBtnApp().getParent();
        // The button's parent is taken as the row root. Both branches set a colour, so a recycled
        // row never keeps the previous item's background.
        if (appItem.isSelected()) {
            root.setBackgroundColor(Color.CYAN);
        } else {
            root.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return getAppList() == null ? 0 : getAppList().size();
    }

    /**
     * Set an interface for item click callback
     *
     * @param itemClickListener an item click callback interface
     */
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
