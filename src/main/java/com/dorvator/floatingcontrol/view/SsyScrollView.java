/*
 * Detects when scrolling stops by polling: a scroll change starts a task, unless one is marked
 * running, that every scrollerInterval milliseconds compares getScrollY with the last sample and
 * reposts itself until two samples match, then calls onSsyScrollStopped. A touch-down sets the
 * touching flag, which ACTION_UP or the first scroll change clears; that first change reports
 * onSsyScrollChanged, so at most one change is reported per touch, and movement after lift-off
 * reports none.
 */
package com.dorvator.floatingcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SsyScrollView extends ScrollView {
    private SsyScrollListener scrollListener;
    private boolean touching = false;
    private int scrollerInterval = 100;
    private boolean scrollerRunning = false;
    private int lastScrollY;
    private Runnable scrollerTask;

    public SsyScrollView(Context context) {
        this(context, null);
        initScrollerTask();
    }

    public SsyScrollView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        initScrollerTask();
    }

    public SsyScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initScrollerTask();
    }

    private void initScrollerTask() {
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                int newPosition = getScrollY();
                // Equal samples mean stopped: samples of 340 then 340 end the chain, while 340
                // then 360 store 360 and poll again.
                if (lastScrollY - newPosition == 0) {//has stopped
                    if (scrollListener != null) {
                        scrollListener.onSsyScrollStopped();
                        scrollerRunning = false;
                    }
                } else {
                    lastScrollY = getScrollY();
                    postDelayed(scrollerTask, scrollerInterval);
                }
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!touching) {
                    touching = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touching) {
                    touching = false;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // This guard keeps scroll events from posting a second poll chain while one is marked
        // running.
        if (!scrollerRunning) {
            startScrollerTask();
        }
        if (touching) {
            touching = false;
            if (scrollListener != null) {
                scrollListener.onSsyScrollChanged(l, t, oldl, oldt);
            }
        }
    }

    public void startScrollerTask() {
        scrollerRunning = true;
        lastScrollY = getScrollY();
        // The first comparison happens one interval later, against the position sampled here.
        postDelayed(scrollerTask, scrollerInterval);
    }

    public void setOnSsyScrollChangedListener(SsyScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public boolean isBeingTouched() {
        return touching;
    }

    /**
     * Setting true allows one more onSsyScrollChanged report on the next scroll change, with no
     * touch needed.
     */
    public void setTouch(boolean t) {
        touching = t;
    }

    public interface SsyScrollListener {
        void onSsyScrollChanged(int x, int y, int oldX, int oldY);

        void onSsyScrollStopped();

    }
}
