/*
 * Holds the touch and movement state of the floating widget in static fields behind a lazily
 * created singleton, and turns touches on the widget's buttons into calls on one shared
 * MovementListener. initialize must run before the position setters and getters, because it
 * allocates the two arrays they index. setListeners supplies the callbacks that every touch
 * listener from getPreventAutoFoldTouchListener forwards to, and addClickListeners attaches one
 * such listener to each known button. A touch down pauses the auto-fold timer once per press, and
 * a touch up restarts it. cleanUp(true) drops the callbacks and turns off shake detection.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AnalogClock;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.utils.ShakeDetector;
import com.dorvator.floatingcontrol.view.ShakeDetector.OnShakeListener;
import com.dorvator.floatingcontrol.view.SsySwipeTouchListener;

import java.util.ArrayList;

public final class MovementManager {

    /**
     * Direction passed to OnSwipe; each of the four swipe callbacks in the touch listener maps to
     * one value.
     */
    public enum Direction {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /**
     * Receives every gesture that the touch listeners forward, with the view each listener was
     * built for; while no listener is set, every call is skipped.
     */
    public interface MovementListener {
        void OnDoubleClick (View v);

        void OnDoubleLongClick (View v);

        void OnLongClick (View v);

        void OnSwipe (View v, Direction direction);

        void OnSingleClick (View v);

        void OnTouchFinished (View v);

        void OnTouchStarted (View v, MotionEvent event);

        void OnTouchMoving (View v, MotionEvent event);

        void OnScroll (View v, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }
    
    /**
     * All state is static, so any instance, including the one from getInstance, reads and writes
     * the same values.
     */
    private static MovementManager instance = null;
    private static MovementListener listener;
    private static OnShakeListener shakeListener;
    private static OnDragListener dragListener;
    private static OnLongClickListener longClickListener;
    private static OnClickListener clickListener;

    private static Service service;
    /**
     * setWidgetXY writes into this object, so it must be set before that call.
     */
    private static WindowManager.LayoutParams widgetParam = null;

    /**
     * Both arrays are allocated by initialize; before that, the setters and getters below throw
     * NullPointerException.
     */
    private static int[] originalViewPos;
    private static float[] viewTouchDownPos;

    private static boolean touching = false;// 버튼을 누르고 있을때를 체크하는 변수
    private static boolean touchStarted = false;
    public boolean isTouching () {
        return touching;
    }
    public void setTouching (boolean touching) {
        MovementManager.touching = touching;
    }

    private static boolean moving = false;// 이동중인지 체크
    public boolean isMoving () {
        return moving;
    }
    public void setMoving (boolean moving) {
        MovementManager.moving = moving;
    }

    /**
     * Starts as true, but getInstance replaces it with the saved setting when it first creates the
     * singleton.
     */
    private static boolean freeMovement = true;
    public boolean isFreeMovement () {
        return freeMovement;
    }
    public void setFreeMovement (boolean move) {
        freeMovement = move;
    }

    public WindowManager.LayoutParams getWidgetParam () {
        return widgetParam;
    }
    public void setWidgetParam (WindowManager.LayoutParams param) {
        widgetParam = param;
    }
    /**
     * Moves the widget and saves its position, storing a negative coordinate as 0 while the layout
     * keeps the negative value; for example, x = -12 and y = 40 leave the layout at (-12, 40) and
     * store (0, 40).
     */
    public void setWidgetXY (int x, int y) {
        widgetParam.x = x;
        widgetParam.y = y;
        AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_X, widgetParam.x < 0 ? 0 : widgetParam.x);
        AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_Y, widgetParam.y < 0 ? 0 : widgetParam.y);
    }

    public void setOriginalViewPos (int x, int y) {
        originalViewPos[0] = x;
        originalViewPos[1] = y;
    }
    /**
     * Returns the live array, so writing into it changes the stored position.
     */
    public int[] getOriginalViewPos() {
        return originalViewPos;
    }
    public int getOriginalViewPosX() {
        return originalViewPos[0];
    }
    public int getOriginalViewPosY() {
        return originalViewPos[1];
    }

    public void setViewTouchDownPos (float x, float y) {
        viewTouchDownPos[0] = x;
        viewTouchDownPos[1] = y;
    }
    public boolean shouldCenterWidget () {
        return centerWidget;
    }
    public void setShouldCenterWidget (boolean should) {
        centerWidget = should;
    }

    /**
     * Returns the live array, the same as getOriginalViewPos.
     */
    public float[] getViewTouchDownPos() {
        return viewTouchDownPos;
    }
    public float getViewTouchDownPosX() {
        return viewTouchDownPos[0];
    }
    public float getViewTouchDownPosY() {
        return viewTouchDownPos[1];
    }


    /**
     * Starts as true and is changed only through setShouldCenterWidget.
     */
    private static boolean centerWidget = true;
    
    /**
     * killService sets this to false; ProgressManager stops the fold progress while it is true.
     */
    private static boolean preventClick = false;
    public void setPreventClick(boolean value) {
        preventClick = value;
    }
    public void setTouchStarted (boolean start) {
        touchStarted = start;
    }
    public boolean isTouchStarted() {
        return touchStarted;
    }
    public boolean shouldPreventClick() {
        return preventClick;
    }
    
    /**
     * Replaces all three callbacks together; with a null listener the matching gestures go
     * unreported, and a null shake listener reaches ShakeDetector on the next
     * updateShakeListenerState.
     */
    public void setListeners (MovementListener listen, OnDragListener dragListen, OnShakeListener shakeListen) {
        listener = listen;
        dragListener = dragListen;
        shakeListener = shakeListen;
    }

    public OnDragListener getOnDragListener () {
        return dragListener;
    }

    /**
     * Builds a gesture listener bound to one view, so every callback reports that view; it uses
     * the service stored by initialize.
     */
    public OnTouchListener getPreventAutoFoldTouchListener (final View view) {
        return new SsySwipeTouchListener(service) {

            @Override
            public boolean onDoubleClick() {
                if (listener != null)
                    listener.OnDoubleClick(view);
                return true;
            }

            @Override
            public boolean onDoubleLongClick() {
                if (listener != null)
                    listener.OnDoubleLongClick(view);
                // Returns false here, while the double click, single click and scroll callbacks
                // return true.
                return false;
            }

            @Override
            public void onLongClick() {
                // Long presses on the all-apps and home buttons are dropped here; a long press on
                // any other id reaches OnLongClick.
                boolean excluded = false;
                switch (view.getId()) {
                case R.id.btnAllapps:
                case R.id.btnHome:
                    excluded = true;
                    break;
                    default:
                        break;
                }
                if (!excluded) {
                    if (listener != null)
                        listener.OnLongClick(view);
                }
            }

            @Override
            public void onSwipeRight() {
                if (listener != null)
                    listener.OnSwipe(view, Direction.RIGHT);
            }

            @Override
            public void onSwipeLeft() {
                if (listener != null)
                    listener.OnSwipe(view, Direction.LEFT);
            }

            @Override
            public void onSwipeTop() {
                if (listener != null)
                    listener.OnSwipe(view, Direction.TOP);
            }

            @Override
            public void onSwipeBottom() {
                if (listener != null)
                    listener.OnSwipe(view, Direction.BOTTOM);
            }

            @Override
            public boolean onSingleClick() {
                if (listener != null)
                    listener.OnSingleClick(view);
                return true;
            }

            @Override
            public void onTouchDown (MotionEvent event) {
                // The touchStarted flag makes the fold pause and the fade-in run only once per
                // press, even if touch down arrives again before onTouchUp clears the flag.
                if (!MovementManager.this.isTouchStarted()) {
                    MovementManager.getInstance().setTouchStarted(true);
                    // Pause fold timer for as long as the user is pressing any button
                    FoldManager.getInstance().pauseAutoFold();
                    // Fade in with touch down instead of touch up
                    WidgetManager.getInstance().toggleAlpha(false);
                }

                // Stop the blinking whenever the user clicks any button
                WidgetManager.getInstance().stopWidgetBlinking();
                if (listener != null)
                    listener.OnTouchStarted(view, event);

            }

            @Override
            public void onTouchUp() {
                // Clears the flag first so the next touch down pauses the fold timer again, then
                // restarts the auto-fold countdown and wakes CloudPrefManager before notifying the
                // listener.
                MovementManager.getInstance().setTouchStarted(false);
                FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                CloudPrefManager.getInstance().wakeup();
                if (listener != null)
                    listener.OnTouchFinished(view);
            }

            @Override
            public void onTouchMove(MotionEvent event) {
                if (listener != null)
                    listener.OnTouchMoving(view, event);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (listener != null)
                    listener.OnScroll(view, e1, e2, distanceX, distanceY);
                return true;
            }
        };
    }
    
    /**
     * Creates the singleton on the first call and loads the free-movement setting then, defaulting
     * to true; later calls return the same instance without reading the setting again.
     */
    public static MovementManager getInstance() {
        if (instance == null) {
            instance = new MovementManager();
            instance.setFreeMovement(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FREE_MOVEMENT, true));
        }
        return instance;
    }

    /** Touch listener for view, including some common click listeners
     * @param view The view to add click listeners on
     */
    public void addClickListeners(View view) {
        // The view must contain every id below, because each findViewById result is used without a
        // null check; each button gets a listener bound to itself.
        view.findViewById(R.id.btnAllapps).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnAllapps)));
        view.findViewById(R.id.btnHome).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnHome)));
        view.findViewById(R.id.btnRing).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnRing)));
        view.findViewById(R.id.btnCamera).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnCamera)));
        view.findViewById(R.id.btnOff).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnOff)));
        view.findViewById(R.id.btnSettings).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnSettings)));
        view.findViewById(R.id.btnPrevApp).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnPrevApp)));
        view.findViewById(R.id.btnDial).setOnTouchListener(getPreventAutoFoldTouchListener(view.findViewById(R.id.btnDial)));
        // btnMain is assigned to an AnalogClock, so that view must be of that type.
        AnalogClock mainButton = view.findViewById(R.id.btnMain);
        mainButton.setOnTouchListener(getPreventAutoFoldTouchListener(mainButton));
        
        // When CloudPrefManager has a camera preference URL, the list read from it sets
        // AppConstants.VAL to whether it contains the user's UUID; with no URL or a null snapshot,
        // VAL keeps its value.
        String prefCamUrl = CloudPrefManager.getInstance().getPrefCamUrl();
        if (prefCamUrl != null) {

            CloudPrefManager.getInstance().readJsonFromUrl(prefCamUrl, new ValueEventListener() {
                
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        String myUuid = AuthManager.getInstance().getUserUUID();
                        AppConstants.VAL = ((ArrayList<String>)snapshot.getValue()).contains(myUuid);
                    }
                }
                
                // A cancelled read leaves AppConstants.VAL unchanged.
                @Override
                public void onCancelled(DatabaseError error) {
                }
            }, false);
        }
    }
    
    /**
     * A positive intensity registers the shake listener at that intensity; zero or less passes
     * null, which is how cleanUp's call with -1 turns shake detection off.
     */
    public void updateShakeListenerState (int intensity) {
        ShakeDetector.setShakeIntensity(intensity > 0 ? shakeListener : null, intensity);
    }

    /**
     * Calling this again replaces both position arrays with new zeroed ones.
     */
    public void initialize (Service serv) {
        service = serv;
        originalViewPos = new int[2];
        viewTouchDownPos = new float[2];
    }

    /**
     * Does nothing when fullDestruction is false; even on full destruction, the service and the
     * position arrays are kept.
     */
    public void cleanUp (boolean fullDestruction) {
        if (fullDestruction) {
            updateShakeListenerState(-1);// Unregister shake listener
            widgetParam = null;
            listener = null;
            clickListener = null;
            longClickListener = null;
            dragListener = null;
            shakeListener = null;
        }
    }
}
