/*
 * Shows ServerPref keys in a RecyclerView and highlights the selected ones in cyan. The adapter
 * only reads each ServerPref's selected flag; callers change it and rebind. Row clicks go to one
 * shared listener, which passes the row view on to the ServerItemClickListener if one is set.
 */
package com.dorvator.floatingcontrol.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;

import java.util.ArrayList;

public final class ServerPrefAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  
  /**
   * While this is null, row clicks are ignored.
   */
  protected ServerItemClickListener itemClickListener;
  
  /**
   * Starts as an empty list, but setPrefKeys accepts null, so getItemCount and onBindViewHolder
   * check for it. The list is held, not copied.
   */
  private ArrayList<ServerPref> prefKeys = new ArrayList<>();
  
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      
      if (itemClickListener != null) {
        itemClickListener.onItemClick(v);
      }
    }
  };
  
  @Override
  @NonNull
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_server_pref, parent, false);
    ServerPrefViewHolder holder = new ServerPrefViewHolder(view);
    
    // The click target is the key TextView's parent, which the layout must make a RelativeLayout;
    // that parent is the view passed to onItemClick.
    RelativeLayout rootView = ((RelativeLayout) holder.getTvKey().getParent());
    rootView.setOnClickListener(clickListener);
    return holder;
  }
  
  @Override
  public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
    
    super.onViewAttachedToWindow(holder);
  }
  
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    
    ServerPrefViewHolder serverPrefViewHolder = (ServerPrefViewHolder) holder;
    
    RelativeLayout rootView = ((RelativeLayout) serverPrefViewHolder.getTvKey().getParent());
    
    // With a null list or an out-of-range position, the row is painted white and its text is left
    // as it was.
    if (prefKeys != null) {
      if (position < getItemCount() && position >= 0) {
        ServerPref prefKey = prefKeys.get(position);
        serverPrefViewHolder.getTvKey().setText(prefKey.getKey());
        // White is set for unselected keys as well, so a recycled row does not keep an earlier
        // cyan highlight.
        if (prefKey.isSelected()) {
          rootView.setBackgroundColor(Color.CYAN);
        } else {
          rootView.setBackgroundColor(Color.WHITE);
        }
      } else {
        rootView.setBackgroundColor(Color.WHITE);
      }
    } else {
      rootView.setBackgroundColor(Color.WHITE);
    }
  }
  
  @Override
  public int getItemCount() {
    
    if (getPrefKeys() == null) {
      return 0;
    }
    return getPrefKeys().size();
  }
  
  public ArrayList<ServerPref> getPrefKeys() {
    
    return prefKeys;
  }
  
  public void setPrefKeys(ArrayList<ServerPref> prefKeys) {
    
    this.prefKeys = prefKeys;
  }
  
  public void setOnItemClickListener(final ServerItemClickListener itemClickListener) {
    
    this.itemClickListener = itemClickListener;
  }
  
  public interface ServerItemClickListener {
    
    void onItemClick(View itemView);
  }
  
  public static final class ServerPrefViewHolder extends RecyclerView.ViewHolder {
    
    private TextView tvKey;
    
    public ServerPrefViewHolder(View itemView) {
      
      super(itemView);
      tvKey = itemView.findViewById(R.id.list_server_pref_tv_key);
    }
    
    public TextView getTvKey() {
      
      return tvKey;
    }
  }
  
  /**
   * A key with a selected flag that starts false; this adapter never sets the flag.
   */
  public static final class ServerPref {
    
    private String key;
    private boolean selected;
    
    public ServerPref(String key) {
      
      this.key = key;
      this.selected = false;
    }
    
    public String getKey() {
      
      return key;
    }
    
    public void setKey(String key) {
      
      this.key = key;
    }
    
    public boolean isSelected() {
      
      return selected;
    }
    
    public void setSelected(boolean selected) {
      
      this.selected = selected;
    }
  }
}
