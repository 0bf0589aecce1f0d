/*
 * Switches the floating widget between a folded and an expanded layout, and runs the timed
 * auto-fold or auto-hide. launchAutoFoldOrHideInDelay posts MSG_FOLD_OR_HIDE to the ServiceManager
 * handler, and pauseAutoFold cancels it. launchAutoFoldOrHideRightaway drops any such pending
 * message and then folds or hides at once. toggleFoldView shows or hides the extra layouts, shifts
 * the window position by one scaled step and saves the new position to preferences. The Service
 * from initialize, the folded flag and a Handler are static and shared by every caller. initialize
 * must run before any method that reads strings or the window service.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceFoldActivity;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;
import com.dorvator.floatingcontrol.view.SsyLinearLayout;

public final class FoldManager {
    private static Service service;

    private static FoldManager _instance;

    /**
     * Only setFolded changes this flag. toggleFoldView does not update it and takes its direction
     * from layout visibility instead.
     */
    private static boolean folded = false;

    public final boolean isFolded() {
        return folded;
    }

    public final void setFolded(boolean _folded) {
        folded = _folded;
    }

    /**
     * Used only to show the widget again at the end of toggleFoldView. It is created when the
     * class loads, on that thread's looper.
     */
    private static Handler handler = new Handler();

    public static FoldManager getInstance() {
        if(_instance == null) {
            _instance = new FoldManager();
        }
        return _instance;
    }

    public final void cleanUp(boolean onlyResetUI) {

    }

    public final void launchAutoFoldRightaway() {
        // Drops any pending MSG_FOLD before folding now. Nothing is folded while the flag says
        // folded or while the screen is off.
        HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null);

        if(!isFolded() && ScreenHelper.getInstance().isScreenOn()) {
            toggleFoldView();
        }
    }

    /**
     * Toggles only when the folded flag differs from the requested state.
     */
    public final void setFoldView(boolean fold) {
        if (fold) {
            if (!isFolded()) {
                toggleFoldView();
            }
        } else if (isFolded()) {
            toggleFoldView();
        }
    }

    public final void launchAutoFoldOrHideRightaway() {
        HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD_OR_HIDE, null);
        if (ScreenHelper.getInstance().isScreenOn()) {
            // A nonzero int means hide the whole widget, and 0 (also the default) means fold it.
            // With the screen off neither happens, although the pending message is still removed.
            boolean autoHide = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE, 0) != 0;
            if (!autoHide) {
                // auto fold
                if (!isFolded()) {
                    toggleFoldView();
                }
            } else {
                WidgetManager.getInstance().setVisibility(false);
            }
        }
    }

    public final void launchAutoFoldOrHideInDelay() {
        launchAutoFoldOrHideInDelay(false);
    }

    public final void launchAutoFoldOrHideInDelay(boolean overrideOnGoingProcess) {
        // Auto-fold is suspended rather than scheduled while the preference screen is on top, or
        // while InvisibleActivity in drag mode shows its option dialog.
        if (ActivityManager2.getInstance().isTopRunningActivityInstanceOf(SsyPreferenceActivity.class)) {
            pauseAutoFold();
            return;
        }
        Activity activity = ActivityManager2.getInstance().getRunningActivity(InvisibleActivity.class);
        if (activity != null) {
            InvisibleActivity invisibleActivity = (InvisibleActivity)activity;
            InvisibleActivity.MODE mode = invisibleActivity.getMode();
            if (mode == InvisibleActivity.MODE.DIALOG_DRAG) {
                boolean isShowing = invisibleActivity.isOptionDialogShowing();
                if (isShowing) {
                    pauseAutoFold();
                    return;
                }
            }
        }

        boolean autoFold = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD);
        // When auto-fold is off or the widget is already folded, no message is posted and only the
        // button alpha timer runs, with overrideOnGoingProcess passed through.
        if (!isFolded() && autoFold) {
            ProgressManager.getInstance().start();

            // The duration is in seconds, default 5. The cast truncates after scaling, so 2.5
            // becomes 2500 ms and 1.0004 becomes 1000 ms.
            float autoTimerDuration = AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 5.f);

            // finally auto fold or hide after duration time (sec)
            HandlerUtils.sendHandlerMesageDelayed(ServiceManager.getInstance().getHandler(),
                    AppConstants.MSG_FOLD_OR_HIDE, null, null, (int) (autoTimerDuration * 1000));
        } else {
            // set button alpha
            WidgetManager.getInstance().toggleAlphaInDelay(overrideOnGoingProcess);
        }
    }

    public final void pauseAutoFold() {
        // Cancels all three fold-related messages, so a queued delayed fold, fold-or-hide or
        // fold-in-delay will not run.
        HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null);
        HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD_OR_HIDE, null);
        HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD_IN_DELAY, null);
        ProgressManager.getInstance().stop();
        // set button alpha
        WidgetManager.getInstance().toggleAlphaInDelay();
    }

    public final void toggleAutoFoldOrHide() {
        // Flips the stored auto-fold flag. The toast text is the fold label, " / ", the lowercased
        // hide label and a space, followed by the lowercased enabled or disabled text.
        boolean autoFolded = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD);
        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD, autoFolded);
        String msg = service.getString(R.string.label_setting_auto_fold) + " / " + service.getString(R.string.label_setting_auto_hide).toLowerCase() + " ";
        // When sendHandlerMesage reports that the message to the fold preference screen's handler
        // was not sent, a preference backup is created here.
        if (!HandlerUtils.sendHandlerMesage(SsyPreferenceFoldActivity._handler, AppConstants.MSG_SETTINGS_TOGGLE_AUTOFOLD, null, null)) {
            AppPreferences.getInstance().createPrefBackup();
        }
        if (autoFolded) {
            msg += service.getString(R.string.label_enable_done).toLowerCase();

            launchAutoFoldOrHideInDelay();
        } else {
            msg += service.getString(R.string.label_disable_done).toLowerCase();

            pauseAutoFold();
        }

        ToastUtils.showToastLong(service, msg);
    }

    public final void toggleFoldView() {
        toggleFoldView(false);
    }

    public final void toggleFoldView(boolean noAnim) {
        // Does nothing until the widget view exists. The direction comes from the top layout: not
        // visible means expand, visible means fold.
        if (!WidgetManager.getInstance().isWidgetViewCreated()) {
            return;
        }

        View widgetView = WidgetManager.getInstance().getWidgetView();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams param = MovementManager.getInstance().getWidgetParam();

        int wscreen = ScreenHelper.getInstance().getScreenWidth();
        int hscreen = ScreenHelper.getInstance().getScreenHeight();

        SsyLinearLayout extraTopLayout = widgetView.findViewById(R.id.widget_sll_top);
        SsyLinearLayout settingsLayout = widgetView.findViewById(R.id.settingsContainer);
        SsyLinearLayout cameraLayout = widgetView.findViewById(R.id.cameraContainer);

        boolean expand = extraTopLayout.getVisibility() != View.VISIBLE;

        // The widget stays invisible while the layouts and position change, and the delayed post
        // at the end shows it again.
        widgetView.setVisibility(View.INVISIBLE);
        // Scaled sizes used by the position rules below: marginNormal only in the bottom clamp,
        // widthSmall as the far-edge range limit, and widthLare as the step.
        int marginNormal = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_17_5);
        int widthLare = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_35);
        int widthSmall = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_140);
        int rowCount = ShortcutManager.getInstance().getVisibleRowCount();

        if (expand) {
            // Expanding starts the state checks before the controls are made visible.
            StateChecker.getInstance().initializeStateCheckHandlers();
            StateChecker.getInstance().startChecking(true);

            // Expanding shifts the window up and left by widthLare and stores that position. In
            // the free-movement middle range, a later collapse adds the step back.
            if (param != null && windowManager != null && WidgetManager.getInstance().isWidgetViewCreated()) {
                // move out margin a
                param.x -= widthLare;
                param.y -= widthLare;
                windowManager.updateViewLayout(widgetView, param);

                AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_X, param.x);
                AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_Y, param.y);
            }

            extraTopLayout.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.VISIBLE);
            ShortcutManager.getInstance().getShortcutRows().setVisibility(View.VISIBLE);
            // The previous-app button shows progress only where usage rights are needed and have
            // already been granted.
            if (VersionUtils.needsUsageRights()) {
                if (VersionUtils.hasUsageAccessRight(service)) {
                    WidgetManager.getInstance().setPrevButtonProgress(true);
                }
            }
        } else {

            // With noAnim the position is left unchanged and only the layouts are hidden.
            if (param != null && !noAnim) {
                boolean freeMoving = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FREE_MOVEMENT, true);
                if (freeMoving) {

                    // With free movement, x moves right by widthLare inside the middle range and
                    // is clamped outside it. With widthLare 100, widthSmall 400 and a 1080 px wide
                    // screen, x 500 becomes 600, x 50 becomes 100, and x 900 becomes 1080 - 300 =
                    // 780.
                    if (param.x >= widthLare && param.x < (wscreen - widthSmall)) {
                        param.x += widthLare;
                    } else if (param.x < widthLare) {
                        param.x = widthLare;
                    } else {
                        param.x = wscreen - widthLare * 3;
                    }
                    // y follows the same pattern, but its bottom limit grows with the visible
                    // rows. At height 1920 with 3 rows the limit is 1920 - (400 + 200) = 1320. A y
                    // of 1500 takes the else branch, where rowCount becomes 5 and, with
                    // marginNormal 50, y becomes 1920 - (500 + 75) = 1345.
                    if (param.y >= widthLare && param.y < (hscreen - (widthSmall + ((rowCount - 1) * widthLare)))) {
                        param.y += widthLare;
                    } else if (param.y < widthLare) {
                        param.y = widthLare;
                    } else {
                        rowCount += 2;
                        param.y = hscreen - (widthLare * rowCount + marginNormal * 3 / 2);
                    }

                    if (windowManager != null) {
                        windowManager.updateViewLayout(widgetView, param);
                    }
                    AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_X, param.x);
                    AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_Y, param.y);
                } else if (param != null && windowManager != null && WidgetManager.getInstance().isWidgetViewCreated()) {
                    // if not free moving - shift depending on the nearest screen edges
                    int sideSpareX = Math.min(param.x, wscreen - param.x);
                    // Without free movement, the axis with the nearer edge moves outward toward
                    // that edge, and the other axis moves down or right by widthLare. Example: x
                    // 10 and y 800 on a 1080 by 1920 screen give spares 10 and 800, so x becomes
                    // -90 and y becomes 900. Equal spares move both axes outward. A value exactly
                    // at mid-screen counts as the left or top side.
                    int sideSpareY = Math.min(param.y, hscreen - param.y);
                    if (sideSpareX < sideSpareY) {
                        if (sideSpareX == param.x) {
                            param.x -= widthLare;
                        } else {
                            param.x += widthLare;
                        }
                        param.y += widthLare;
                    } else if (sideSpareX > sideSpareY) {
                        if (sideSpareY == param.y) {
                            param.y -= widthLare;
                        } else {
                            param.y += widthLare;
                        }
                        param.x += widthLare;
                    } else {
                        if (sideSpareX == param.x) {
                            param.x -= widthLare;
                        } else {
                            param.x += widthLare;
                        }
                        if (sideSpareY == param.y) {
                            param.y -= widthLare;
                        } else {
                            param.y += widthLare;
                        }
                    }

                    // move in margin a
                    windowManager.updateViewLayout(widgetView, param);

                    AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_X, param.x);
                    AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_Y, param.y);
                }
            }

            extraTopLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
            ShortcutManager.getInstance().getShortcutRows().setVisibility(View.GONE);
        }

        // The 1 ms post runs on a later pass of the handler's loop, after this method has finished
        // all of its layout and visibility changes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WidgetManager.getInstance().setWidgetViewVisible(View.VISIBLE);
            }
        }, 1);
    }

    /**
     * Must be called before toggleFoldView or toggleAutoFoldOrHide, which take the window service
     * and strings from this Service.
     */
    public void initialize(Service serv) {
        service = serv;
    }
}
