/*
 * Runs the auto-fold progress bar on the widget: start runs a CountDownTimer that fills the bar
 * from the remaining time, and stop cancels it and hides the bar. The timerRunning flag links the
 * two and is also read by shouldStopProgress. That method combines the state of many other
 * managers to decide when the countdown should hold. stop calls the timer's own onFinish, so the
 * flag and the timer field are reset together.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.preference.BasePreferenceActivity;
import com.dorvator.floatingcontrol.utils.HandlerUtils;

public final class ProgressManager {

    public enum PROGRESS_MODE {FOLD, ALPHA}
    
    private static boolean timerRunning = false;
    public boolean isTimerRunning()
    {
        return timerRunning;
    }
    public void setTimerRunning(boolean value)
    {
        timerRunning = value;
    }

    private static ProgressManager instance = null;
    private static CountDownTimer countDownTimer = null;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses
     * ProgressManager.
     */
    private static Handler handler = new Handler();
    
    
    public static ProgressManager getInstance() {
        if (instance == null)
            instance = new ProgressManager();
        return instance;
    }
    
    /**
     * Does nothing unless the widget view exists and the show-progress setting is on (default
     * true); the duration setting is in seconds and defaults to 5.
     */
    public void start() 
    {
        if (!WidgetManager.getInstance().isWidgetViewCreated()) 
            return;
        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_PROGRESS, true))
            return;

        final View widgetView = WidgetManager.getInstance().getWidgetView();
        final float duration = AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 5.f);
        final ProgressBar progressBar = widgetView.findViewById(R.id.widget_progress);
      
        // The timer is built inside the posted runnable, so if the widget folds before the
        // runnable runs, no countdown starts.
        handler.post(new Runnable() {
            
            @Override
            public void run() {

                if (FoldManager.getInstance().isFolded()) {
                    return;
                }
                
                // Any existing timer is stopped first, so only one countdown drives the bar.
                if (countDownTimer != null) {
                    stop();
                }
                // Ticks every 25 ms for duration seconds; a duration of 5 gives 5000 ms, or about
                // 200 ticks.
                countDownTimer = new CountDownTimer((int) (duration*1000), 25) {
        
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // While a stop condition holds, each tick sends MSG_PAUSE_AUTO_FOLD to the service
                        // handler and leaves the bar untouched. The timer keeps ticking.
                        if (shouldStopProgress(PROGRESS_MODE.FOLD)) {
                            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_PAUSE_AUTO_FOLD, null, null); 
                            return;
                        }
                        // Percentage of the countdown still left: with a duration of 5 and 2500 ms
                        // remaining, (2.5 / 5) * 100 = 50.
                        int percentage = (int) ((millisUntilFinished/1000.0f)/duration*100.0f);
                        // Make the progress not become visible immediately
                        if (progressBar.getVisibility() == View.INVISIBLE && (duration*1000) - millisUntilFinished > 100) {
                            // With a 5000 ms total, the bar becomes visible once
                            // millisUntilFinished falls below 4900.
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgress(percentage);
        
                    }
        
                    @Override
                    public void onFinish() {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        setTimerRunning(false);
                        countDownTimer = null;
                    }
                };
                countDownTimer.start();
                setTimerRunning(true);
            }
        });
    }

    public void stop ()
    {
        if (WidgetManager.getInstance().isWidgetViewCreated()) {
            View widgetView = WidgetManager.getInstance().getWidgetView();
            if (widgetView.findViewById(R.id.widget_progress).getVisibility() != View.INVISIBLE) {
                widgetView.findViewById(R.id.widget_progress).setVisibility(View.INVISIBLE);
            }
        }

        // cancel does not run onFinish, so it is called here to hide the bar, clear timerRunning
        // and null the field.
        if (countDownTimer != null && timerRunning) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
        countDownTimer = null;
    }

    public void initialize (Service service)
    {
        
    }
    
    /**
     * fullDestruction is not read; a running timer is stopped either way.
     */
    public void cleanUp (boolean fullDestruction)
    {
        if (isTimerRunning()) {
            stop();
        }
    }
    
    /**
     * First computes the conditions shared by both modes, then adds conditions for the given mode;
     * any one true condition makes the result true.
     */
    public boolean shouldStopProgress (PROGRESS_MODE mode) {
        // Stop the progress bar if
        boolean shouldStop = !ScreenHelper.getInstance().isScreenOn() 
                || DragManager.getInstance().isDragging() 
                || PrevAppManager.getInstance().isShowing()
                || MovementManager.getInstance().isMoving() 
                || ActivityManager2.getInstance().isTopRunningActivityInstanceOf(BasePreferenceActivity.class) 
                || FolderManager.getInstance().isOpened() 
                || (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW) 
                        && ShortcutManager.getInstance().isExpanded()
                        )
                || WidgetManager.getInstance().isPrevProgressShowing()
                || WidgetManager.getInstance().isWidgetBlinking()
                ;

        switch (mode) {
        case ALPHA:
            // && binds tighter than ||, so the last clause holds only when auto fold is enabled
            // and the timer is running.
            if (shouldStop 
            || ActivityManager2.getInstance().isTopRunningActivityInstanceOf(InvisibleActivity.class)
            || AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD)
                && ProgressManager.getInstance().isTimerRunning()
            )
            {
                return true;
            }
            {
                return false;
            }
        case FOLD:
            // For FOLD, the result is also true when the widget is folded, no timer is running, or
            // clicks are being prevented.
            if (shouldStop 
            || FoldManager.getInstance().isFolded()
            || !ProgressManager.getInstance().isTimerRunning()
            || MovementManager.getInstance().shouldPreventClick()
            )
            {
                return true;
            }
            else {
                return false;
            }
        }
        
        return shouldStop;
    }
}
