/*
 * Binds a list of package names to folder cells in a RecyclerView, each showing the app's icon,
 * label and badge count. Icons come from DrawableCache when present; otherwise an IconLoadTask
 * loads them and is kept in iconTasks under its ImageView, so a later bind or a detach can cancel
 * it. The view listeners are created once in the constructor and look up the item listeners at
 * event time, so the setters work before or after cells exist. Each cell's root view carries its
 * package name as its tag.
 */
package com.dorvator.floatingcontrol.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.DrawableCache;
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.WidgetSizeManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.view.DoubleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件夹Adapter
 */
public final class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  
  /**
   * Package names, one per cell; while it is null the adapter reports no items. The list is held,
   * not copied, so changes made by the caller need an adapter notification.
   */
  private ArrayList<String> folderListItems;
  /**
   * Icon loads keyed by the ImageView they paint; put replaces any earlier entry, so each view has
   * at most one tracked task.
   */
  private Map<ImageView, IconLoadTask> iconTasks;
  private Context context;
  
  protected ItemClickListener itemClickListener;
  protected ItemDoubleClickListener itemDoubleClickListener;
  protected ItemLongClickListener itemLongClickListener;
  protected ItemDragListener itemDragListener;
  
  /**
   * One shared listener of each kind serves every cell. When the matching item listener is null,
   * clicks do nothing and long clicks and drags return false.
   */
  protected DoubleClickListener clickListener;
  protected View.OnLongClickListener viewLongClickListener;
  protected View.OnDragListener viewDragListener;
  
  public FolderAdapter(Context context) {
    
    this.context = context;
    iconTasks = new HashMap<>();
    clickListener = new DoubleClickListener() {
      @Override
      public void onDoubleClick(View v) {
        
        if (itemDoubleClickListener != null) {
          itemDoubleClickListener.onItemDoubleClick(v);
        }
      }
      
      @Override
      public void onSingleClick(View v) {
        
        if (itemClickListener != null) {
          itemClickListener.onItemClick(v);
        }
      }
    };
    viewLongClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        
        if (itemLongClickListener != null) {
          return itemLongClickListener.onItemLongClick(v);
        } else {
          return false;
        }
      }
    };
    viewDragListener = new View.OnDragListener() {
      @Override
      public boolean onDrag(View v, DragEvent event) {
        
        if (itemDragListener != null) {
          return itemDragListener.onItemDrag(v, event);
        } else {
          return false;
        }
      }
    };
  }
  
  public void setFolderListItems(ArrayList<String> folderListItems) {
    
    this.folderListItems = folderListItems;
  }
  
  public ArrayList<String> getFolderListItems() {
    
    return folderListItems;
  }
  
  @Override
  @NonNull
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_folder_col, parent, false);
    FolderViewHolder holder = new FolderViewHolder(view);
    view.setOnClickListener(clickListener);
    view.setOnLongClickListener(viewLongClickListener);
    view.setOnDragListener(viewDragListener);
    // Reports touch down and up or cancel to MovementManager; returning false lets click,
    // long-click and drag handling still receive the events.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
  
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          MovementManager.getInstance().setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          MovementManager.getInstance().setTouching(false);
        }
        return false;
      }
    });
    
    return holder;
  }
  
  @Override
  public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
    
    super.onViewAttachedToWindow(holder);
    
    WidgetSizeManager.getInstance().setFolderItemCol(((FolderViewHolder) holder).getRootView());
  }
  
  @Override
  public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
    
    super.onViewDetachedFromWindow(holder);
    FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
    // Only a task still PENDING is cancelled here; a running task is left alone until
    // onBindViewHolder reuses the view and cancels it.
    IconLoadTask iconTask = iconTasks.get(folderViewHolder.getImageView());
    if (iconTask != null && iconTask.getStatus() == AsyncTask.Status.PENDING) {
      iconTask.cancel(true);
    }
  }
  
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    
    // NO_POSITION is -1, which would index outside the list.
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    
    FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
    String packageName = folderListItems.get(position);
    // app is null when AppListManager has no entry for the package; then the badge count is 0 and
    // the label is looked up by package name.
    AppEntry app = AppListManager.getInstance().getSsyAppInfo(packageName);
    int badgeCount = app == null ? 0 : app.getBadgeCount();
    
    // Cancel any load still tied to this recycled ImageView, on a cache hit as well, so a late
    // result cannot paint another app's icon here.
    if (iconTasks.get(folderViewHolder.getImageView()) != null) {
      iconTasks.get(folderViewHolder.getImageView()).cancel(true);
    }
    String iconKey = DrawableCache.getInstance().createKey(packageName, ApplicationUtils.DrawableType.SMALL);
    Drawable cachedIcon = DrawableCache.getInstance().retrieveFromCache(iconKey);
    // A cached icon is set at once. Otherwise the new task is stored before it starts, so the next
    // bind of this view can cancel it.
    if (cachedIcon != null) {
      UiUtils.setClickEffect(folderViewHolder.getImageView(), cachedIcon);
    } else {
      IconLoadTask iconTask = new IconLoadTask(folderViewHolder.getImageView());
      iconTasks.put(folderViewHolder.getImageView(), iconTask);
      iconTask.execute(packageName);
    }
    
    String appLabel = app == null
        ? ApplicationUtils.getLabelName(MainApplication.getContext(), packageName)
        : app.getLabelName();
    folderViewHolder.getTvName().setText(appLabel);
    
    boolean showBadge = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE);
    // With badges disabled the badge is hidden, also on a row that showed one before.
    if (showBadge) {
      if (badgeCount > 0) {
        folderViewHolder.getTvBadge().setVisibility(View.VISIBLE);
        // For example, a count of 150 shows "99+" and 42 shows "42"; 0 or less hides the badge.
        if (badgeCount >= 100) {
          folderViewHolder.getTvBadge().setText("99+");
        } else {
          folderViewHolder.getTvBadge().setText(String.format("%d", badgeCount));
        }
      } else {
        folderViewHolder.getTvBadge().setVisibility(View.GONE);
      }
    } else {
      folderViewHolder.getTvBadge().setVisibility(View.GONE);
    }
    
    // The item listeners receive this root view and can read the package name from the tag.
    // Visibility is set on every bind, so a cell hidden elsewhere shows again when rebound.
    folderViewHolder.getRootView().setTag(packageName);
    folderViewHolder.getRootView().setVisibility(View.VISIBLE);
  }
  
  @Override
  public int getItemCount() {
    
    if (folderListItems == null) {
      return 0;
    }
    return folderListItems.size();
  }
  
  public void setOnItemClickListener(final ItemClickListener itemClickListener) {
    
    this.itemClickListener = itemClickListener;
  }
  
  public void setOnItemDoubleClickListener(final ItemDoubleClickListener itemDoubleClickListener) {
    
    this.itemDoubleClickListener = itemDoubleClickListener;
  }
  
  public void setOnItemLongClickListener(final ItemLongClickListener itemLongClickListener) {
    
    this.itemLongClickListener = itemLongClickListener;
  }
  
  public void setOnDragListener(final ItemDragListener itemDragListener) {
    
    this.itemDragListener = itemDragListener;
  }
  
  /**
   * Finds the cell's views once, when the holder is created; the cell layout's root must be a
   * RelativeLayout or the cast throws.
   */
  public static final class FolderViewHolder extends RecyclerView.ViewHolder {
    
    private ImageView imageView;
    private TextView tvName;
    private TextView tvBadge;
    private RelativeLayout rootView;
    
    public FolderViewHolder(View itemView) {
      
      super(itemView);
      rootView = (RelativeLayout) itemView;
      imageView = itemView.findViewById(R.id.folder_item_iv);
      tvName = itemView.findViewById(R.id.folder_item_tv_name);
      tvBadge = itemView.findViewById(R.id.folder_item_tv_badge);
    }
    
    public ImageView getImageView() {
      
      return imageView;
    }
    
    public TextView getTvName() {
      
      return tvName;
    }
    
    public TextView getTvBadge() {
      
      return tvBadge;
    }
    
    public RelativeLayout getRootView() {
      
      return rootView;
    }
  }
  
  /**
   * Item listeners receive the cell's root view, whose tag holds the package name.
   */
  public interface ItemClickListener {
    
    void onItemClick(View itemView);
  }
  
  public interface ItemDoubleClickListener {
    
    void onItemDoubleClick(View itemView);
  }
  
  public interface ItemLongClickListener {
    
    /**
     * The return value is passed back to the view as whether the long click was consumed.
     */
    boolean onItemLongClick(View itemView);
  }
  
  public interface ItemDragListener {
    
    /**
     * The return value is passed back to the view as its drag result.
     */
    boolean onItemDrag(View itemView, DragEvent dragEvent);
  }
  
  /**
   * Loads one app icon off the main thread and paints it on the ImageView given at construction.
   */
  private final class IconLoadTask extends AsyncTask<String, Void, Drawable> {
    
    private ImageView imageView;
    
    public IconLoadTask(ImageView imageView) {
      
      this.imageView = imageView;
    }
    
    @Override
    protected void onPreExecute() {
      
      // Clears the old icon so a recycled view shows no previous app while the load runs.
      imageView.setBackground(null);
    }
    
    @Override
    protected Drawable doInBackground(String... packageNames) {
      
      return loadIcon(packageNames);
    }
    
    @Override
    protected void onPostExecute(Drawable drawable) {
      
      if (drawable != null) {
        UiUtils.setClickEffect(imageView, drawable);
      } else {
        imageView.setBackground(null);
      }
      // Only a finished task removes itself; a cancelled task stays in the map until a later load
      // replaces it.
      iconTasks.remove(imageView);
    }
    
    private Drawable loadIcon(String... packageNames) {
      
      Drawable res = null;
      try {
        // Only the first package name is used. Any Exception or Error is logged and yields null,
        // which onPostExecute turns into an empty background.
        String packageName = packageNames[0];
        res = ApplicationUtils.getDefaultAppIconForPackage(context, packageName, ApplicationUtils.DrawableType.SMALL);
      } catch (Exception | Error e) {
        LogUtils.error(e);
      }
      return res;
    }
  }
}
