/*
 * Forwards visibility changes to one listener, but only after setVisibility was called on this
 * layout while a listener was set: setVisibility arms a pending flag and the next
 * onVisibilityChanged callback consumes it. Callbacks that arrive with no armed flag, such as
 * those from an ancestor changing visibility, are not forwarded.
 */
package com.dorvator.floatingcontrol.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SsyLinearLayout extends LinearLayout {
    private OnVisibilityChangedListener listener;
    private boolean visibilityChangePending = false;

    public SsyLinearLayout(Context context) {
        this(context, null);
    }

    public SsyLinearLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SsyLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Clearing the flag before notifying limits each setVisibility call to one report; this
        // layout is always passed as the changed view.
        if (listener != null && visibilityChangePending) {
            visibilityChangePending = false;
            listener.onVisibilityChanged(this, visibility);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (listener != null) {
            // The flag is armed only when a listener exists, and stays set until a visibility
            // callback arrives.
            visibilityChangePending = true;
        }
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
    }

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(@NonNull View changedView, int visibility);
    }
}
