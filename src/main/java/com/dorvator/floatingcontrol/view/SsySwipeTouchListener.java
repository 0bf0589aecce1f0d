/*
 * Turns raw touches on floating widget views into click, double click, double-tap-and-hold, long
 * press, scroll, swipe and pinch callbacks. onTouch tints the pressed view and forwards events to
 * a GestureDetector and, for two-finger touches on btnMain, a ScaleGestureDetector. Both
 * detectors, the delayed handler message and onTouch share the touchStatus bit set. That bit set
 * decides which gestures may still fire, so for example a long press or swipe suppresses a
 * following double click. Subclasses supply the behaviour through the abstract callbacks.
 */
package com.dorvator.floatingcontrol.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.manager.WidgetSizeManager;
import com.dorvator.floatingcontrol.utils.HandlerUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SsySwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private Handler handler = null;
    private int touchStatus;

    private View currentView;

    /**
     * Each value is a distinct bit so several states can be combined in touchStatus with | and
     * tested with &.
     */
    public enum TOUCH_STATUS {
        SWIPE(0x01), LONG(0x02), DOUBLE_TAP(0x04), DOUBLE_TAP_LONG(0x08), SCALE(0x10);

        private int value;

        TOUCH_STATUS(int v) {
            this.value = v;
        }
    }

    /**
     * 按钮背景色处理
     */
    @SuppressWarnings("deprecation")
    private void setPressedState(View v, boolean isPressed) {
        // btnMain is never tinted.
        if (v.getId() == R.id.btnMain)
            return;

        Drawable imgBg = null, labelBg = null;
        View ringView = null, appRowView = null;

        // App row views are ViewGroups with an icon at child 0 and a LinearLayout label at child
        // 1. Only the visible one is tinted. For the label, its first child holds up to a 2×2 grid
        // of app images handled below.
        if (v.getTag() != null && AppPreferences.getInstance().isAppRowTag(v.getTag().toString())) {

            ViewGroup vg = (ViewGroup) v;
            ImageView icon = (ImageView) vg.getChildAt(0);
            LinearLayout label = (LinearLayout) vg.getChildAt(1);

            if (icon.getVisibility() == View.VISIBLE) {
                imgBg = icon.getBackground();
            } else if (label.getVisibility() == View.VISIBLE) {
                appRowView = label.getChildAt(0);
                labelBg = appRowView.getBackground();
            }
        } else if (v.getId() != View.NO_ID) {
            imgBg = v.getBackground();

            ViewGroup vg = (ViewGroup) v.getParent();
            if (vg != null && vg.getChildCount() > 1) {
                labelBg = vg.getChildAt(1).getBackground();

                if (v.getId() == R.id.btnRing)
                    ringView = vg.getChildAt(2);
            }
        }

        setDrawableTint(imgBg, isPressed);
        setDrawableTint(labelBg, isPressed);

        if (ringView != null) {
            ViewGroup ringVg = (ViewGroup) ringView;
            int count = ringVg.getChildCount();
            for (int i = 0; i < count; i++) {
                setDrawableTint(ringVg.getChildAt(i).getBackground(), isPressed);
            }
        }

        if (appRowView != null) {
            // widgetAppRow
            for (int i = 0; i < 2; i++) {
                LinearLayout rowVg = (LinearLayout) ((ViewGroup) appRowView).getChildAt(i);
                if (rowVg != null) {
                    for (int j = 0; j < 2; j++) {
                        ImageView widgetAppItem = (ImageView) rowVg.getChildAt(j);
                        if (widgetAppItem != null && widgetAppItem.getVisibility() == View.VISIBLE)
                            setDrawableTint(widgetAppItem.getBackground(), isPressed);
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private synchronized void setDrawableTint(Drawable d, boolean isPressed) {
        if (d == null)
            return;

        // 按钮背景色处理
        if (isPressed) {
            // Multiplying by gray darkens the drawable while pressed; clearColorFilter restores it
            // on release.
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            d.clearColorFilter();
        }
    }

    public SsySwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        touchStatus = 0x00;

        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0x00) {
                    // Runs only if the second tap of a double tap is still held after
                    // LONG_CLICK_TIMEOUT with no swipe or long press. Setting DOUBLE_TAP_LONG then
                    // stops onDoubleTapEvent from also reporting a double click on release.
                    if ((touchStatus & (TOUCH_STATUS.SWIPE.value | TOUCH_STATUS.LONG.value)) == 0) {
                        touchStatus |= TOUCH_STATUS.DOUBLE_TAP_LONG.value;

                        setPressedState(currentView, false);
                        SsySwipeTouchListener.this.onDoubleLongClick();
                    }
                }
                return true;
            }

        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (currentView != v) {
            currentView = v;
        }

        if (event.getPointerCount() != 1) {
            // Only btnMain supports pinch scaling. Multi-touch on it goes solely to the scale
            // detector, skipping tint, move and gesture handling. Multi-touch on other views falls
            // through to normal handling.
            List<Integer> scaleViewIds = new ArrayList<Integer>();
            scaleViewIds.add(R.id.btnMain);

            if (scaleViewIds.contains(v.getId()))
                return scaleDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressedState(v, false);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                onTouchUp();
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressedState(v, true);

            // A new press clears per-gesture bits but keeps DOUBLE_TAP and DOUBLE_TAP_LONG, which
            // must survive into the second tap of a double tap.
            touchStatus &= ~(TOUCH_STATUS.LONG.value | TOUCH_STATUS.SWIPE.value | TOUCH_STATUS.SCALE.value);
            this.onTouchDown(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves during a pinch are not passed to onTouchMove, so the widget is not dragged
            // while resizing.
            if ((touchStatus & TOUCH_STATUS.SCALE.value) == 0)
                onTouchMove(event);
        }

        return gestureDetector.onTouchEvent(event);
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchStatus |= TOUCH_STATUS.SCALE.value;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldSize = AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1.0f);
            float ratio = oldSize * detector.getScaleFactor();
            // Clamps the new size to 0.5–2.0. For example, stored size 1.8 with scale factor 1.25
            // gives 2.25, clamped to 2.0. The factor applies to the stored value on each call, so
            // the size compounds over the pinch.
            ratio = ratio < 0.5f ? 0.5f : ratio > 2.0f ? 2.0f : ratio;

            AppPreferences.getInstance().putFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, ratio);

            WidgetSizeManager.getInstance().setBtnSizeRatio(ratio);
            WidgetManager.getInstance().updateWidgetSize();

            // Tells the settings screen's handler that the size changed.
            HandlerUtils.sendHandlerMesage(SsyPreferenceActivity._handler, AppConstants.MSG_SETTINGS_SIZE, null, null);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The folder mini view is refreshed once per pinch, not on every scale step.
            FolderManager.getInstance().updateMiniView();
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            SsySwipeTouchListener.this.onTouchDown(e);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap ends any gesture, so every bit is cleared.
            touchStatus = 0x00;
            return SsySwipeTouchListener.this.onSingleClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            touchStatus |= TOUCH_STATUS.DOUBLE_TAP.value;
            // Arranges, through HandlerUtils, for message 0x00 on handler after
            // LONG_CLICK_TIMEOUT. If the second tap is still down then, the handler reports a
            // double-tap-and-hold.
            HandlerUtils.sendHandlerMesageDelayed(handler, 0x00, null, null, AppConstants.LONG_CLICK_TIMEOUT);

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            boolean retval = false;

            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Releasing the second tap cancels the pending hold message. A double click is
                // reported only if DOUBLE_TAP is set, no hold was reported, and no swipe or long
                // press happened. Both double-tap bits are then cleared.
                HandlerUtils.removeHandlerMessage(handler, 0x00);

                if ((touchStatus & (TOUCH_STATUS.SWIPE.value | TOUCH_STATUS.LONG.value)) == 0) {
                    if ((touchStatus & TOUCH_STATUS.DOUBLE_TAP.value) != 0 && (touchStatus & TOUCH_STATUS.DOUBLE_TAP_LONG.value) == 0)
                        retval = SsySwipeTouchListener.this.onDoubleClick();

                    touchStatus &= ~(TOUCH_STATUS.DOUBLE_TAP.value | TOUCH_STATUS.DOUBLE_TAP_LONG.value);

                }
            } else {
                retval = super.onDoubleTapEvent(e);
            }

            return retval;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling after a long press, double tap or earlier swipe only clears LONG and SWIPE
            // and is not treated as a swipe.
            if (touchStatus != 0) {
                touchStatus &= ~(TOUCH_STATUS.LONG.value | TOUCH_STATUS.SWIPE.value);
                return false;
            }
            touchStatus |= TOUCH_STATUS.SWIPE.value;

            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis needs over 25 px of travel and over 50 px/s of velocity. For
                // example, diffX −40, diffY 10 and velocityX −300 report a left swipe. SWIPE stays
                // set even when the thresholds are not met.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 25 && Math.abs(velocityX) > 50) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > 25 && Math.abs(velocityY) > 50) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                result = true;

            } catch (Exception exception) {
                // Any exception is printed and the fling reported as unhandled.
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls are forwarded only when no long press or pinch is active; otherwise they are
            // consumed by returning true.
            return (touchStatus & TOUCH_STATUS.LONG.value) == 0 && (touchStatus & TOUCH_STATUS.SCALE.value) == 0 ? SsySwipeTouchListener.this.onScroll(e1, e2, distanceX, distanceY) : true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press is reported only when no other gesture bit is set, so it never fires
            // during a double tap, swipe or pinch.
            if (touchStatus == 0) {
                SsySwipeTouchListener.this.onLongClick();
                touchStatus |= TOUCH_STATUS.LONG.value;
            }
        }
    }

    public abstract boolean onSingleClick();

    public abstract boolean onDoubleClick();

    public abstract boolean onDoubleLongClick();

    public abstract void onLongClick();

    public abstract boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeTop();

    public abstract void onSwipeBottom();

    public abstract void onTouchUp();

    public abstract void onTouchDown(MotionEvent e);

    public abstract void onTouchMove(MotionEvent e);

}
