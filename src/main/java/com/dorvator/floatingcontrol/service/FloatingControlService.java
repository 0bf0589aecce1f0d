/*
 * Runs the floating overlay widget as a sticky background service and acts as the hub that turns
 * its gestures, drags, shakes and device events into calls on shared singleton managers. onCreate
 * prepares those managers, a Handler whose messages come back to handleMessage, the package and
 * system-event receivers, and the widget view. After that, the MovementManager callbacks, onDrag,
 * onShake and the SystemEventMonitor callbacks drive behavior. Nearly all state lives in the
 * singletons and in AppPreferences, so the order of calls into them matters, for instance
 * shrinking the shortcut rows before folding. Most gestures end by restarting the auto-fold timer,
 * and delayed work returns through handleMessage as AppConstants message codes.
 */
package com.dorvator.floatingcontrol.service;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.activity.CameraActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.LicenseActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.ManualActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferencePositionActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.ActivityManager2;
import com.dorvator.floatingcontrol.manager.AnalyticsManager;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.BillingManager;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.DragManager;
import com.dorvator.floatingcontrol.manager.EncryptionManager;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.GraceManager;
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.PrevAppManager;
import com.dorvator.floatingcontrol.manager.RecordingManager;
import com.dorvator.floatingcontrol.manager.RemoteConfigManager;
import com.dorvator.floatingcontrol.manager.ScreenHelper;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.ShakeManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.manager.StateChecker;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.manager.WidgetSizeManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.receiver.PackageEventReceiver;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.SystemEventMonitor;
import com.dorvator.floatingcontrol.utils.TelephonyUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;
import com.dorvator.floatingcontrol.utils.VibrationUtils;
import com.dorvator.floatingcontrol.view.ShakeDetector;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Handler.Callback it receives the messages of the Handler built in onCreate. As a
 * View.OnDragListener it receives drops on widget buttons and on the edit, remove, details and
 * delete targets. It also takes the movement, system-event and shake callbacks. The instance
 * itself holds only the four fields below; everything else is read from singletons.
 */
public class FloatingControlService extends Service implements Handler.Callback, View.OnDragListener,
        MovementManager.MovementListener, SystemEventMonitor.SystemEventListener, ShakeDetector.OnShakeListener {

    /* Variables */
    private BroadcastReceiver packageReceiver = null;
    /**
     * Direction of the latest horizontal scroll step. OnTouchFinished sets it back to null so each
     * touch starts fresh, and OnScroll moves the lastTouchX anchor whenever it flips.
     */
    MovementManager.Direction lastDirection = null;
    /**
     * Anchor x of the current scroll, taken from MotionEvent.getX. Float.MIN_VALUE, the smallest
     * positive float and not a negative number, marks that no scroll event has been seen yet:
     * OnScroll stores the first x and returns, and OnTouchFinished puts the marker back.
     */
    private float lastTouchX = Float.MIN_VALUE;
    /**
     * Flipped on each upward swipe on the camera button while AppConstants.VAL is set.
     */
    private boolean cameraToggle = false;

    /* Overrides */

    @Override
    public void onCreate() {
        // Resets AppListManager and MainApplication state and initializes AppConstants before
        // anything below reads them. This matters because START_STICKY can run onCreate again
        // after the service is killed.
        super.onCreate();

        AppListManager.getInstance().clearInstance(true);

        MainApplication.resetAll();
        AppConstants.initialize(getApplicationContext());

        // When the user is logged out and a network is available, this whole block is skipped. The
        // service then runs with no handler, no receivers and no widget, and packageReceiver stays
        // null for onDestroy.
        if(AuthManager.getInstance().isLoggedIn() || !NetworkUtils.isNetworkAvailable()) {
            // The Handler must exist before initialize and before any manager posts messages.
            // Handler(Callback) binds to the looper of the calling thread, which is the main
            // thread in a service's onCreate, so handleMessage runs there.
            ServiceManager.getInstance().setHandler(new Handler(this));
            ServiceManager.getInstance().initialize(this);

            // The current pixel size is cached so that onConfigurationChanged can tell a rotation
            // from other changes by comparing widths.
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            ScreenHelper.getInstance().setScreenRes(screenWidth, screenHeight);

            // From here on this service receives the click, swipe, scroll and touch callbacks
            // implemented below.
            MovementManager.getInstance().setListeners(this, this, this);
            VibrationUtils.initialize(getApplicationContext());

            // After this call, onScreenOn, onScreenOff, onUserPresent, onBatteryChanged,
            // onDateChanged and onNetworkStateChanged can be invoked.
            SystemEventMonitor.registerReceivers(getApplicationContext(), this);

            // The notification is always created, but it is shown only while the status-bar
            // setting is on.
            NotificationHelper.createNotification(this);
            if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_STATUS_BAR)) {
                NotificationHelper.showNotification(this);
            }

            // Remote config decides subscription mode. If it is on while
            // AppConstants.USE_SUBSCRIPTION is still off and no initialDate is stored, the grace
            // notice dialog is flagged and the version code preference is set to 263. Unless a
            // backup is restored below, the check 264 > 263 then also opens the manual once.
            boolean useSub = RemoteConfigManager.getInstance().getBoolean(RemoteConfigManager.KEY_USE_SUBSCRIPTION);
            if (useSub && !AppConstants.USE_SUBSCRIPTION) {
                if (TextUtils.isEmpty(AppPreferences.getInstance().getString("initialDate"))) {
                    GraceManager.getInstance().setShowNotiDialog(true);
                    AppPreferences.getInstance().putInt(AppPreferences.KEY_ETC_VERSION_CODE, 263);
                }
            }
            // The remote value is copied into the static flag and saved, so later reads of either
            // source agree.
            AppConstants.USE_SUBSCRIPTION = useSub;
            AppPreferences.getInstance().putBoolean(RemoteConfigManager.KEY_USE_SUBSCRIPTION, useSub);

            // Restoring a backup takes priority over the manual. Clicks are blocked before
            // handleBackUp runs and are unblocked only when it returns false. While the block
            // stays on, OnSingleClick and OnDoubleClick restart the service instead of acting.
            if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true) && AppPreferences.getInstance().hasBackupFile()) {
                MovementManager.getInstance().setPreventClick(true);
                if (!AppPreferences.getInstance().handleBackUp()) {
                    MovementManager.getInstance().setPreventClick(false);
                }
            } else if (264 > AppPreferences.getInstance().getInt(AppPreferences.KEY_ETC_VERSION_CODE)) {
                // Reached only when no backup was restored and the stored version code is below
                // 264. The code is raised first, so the manual opens once and not on every start.
                AppPreferences.getInstance().putInt(AppPreferences.KEY_ETC_VERSION_CODE, 264);
                LaunchUtils.launchManualActivity(this.getApplicationContext(), true);
            }

            // Exceptions from analytics are only logged so that they cannot stop the rest of
            // startup.
            try {
                AnalyticsManager.getInstance().sendSettingValues();
            } catch (Exception e) {
                LogUtils.error(e);
            }

            // Package add, remove, replace and restart broadcasts carry a package data URI, so
            // without the package scheme none of them would match this filter. onDestroy
            // unregisters the receiver.
            this.packageReceiver = new PackageEventReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            filter.addDataScheme("package");
            this.registerReceiver(this.packageReceiver, filter);

            // createWidget(false) builds the overlay view. Any exception is treated as a missing
            // draw-over-apps permission: MainActivity's handler gets message code 0, a toast tells
            // the user, and the service is killed with no follow-up action.
            try {
                WidgetManager.getInstance().createWidget(false);
            } catch (Exception e) {
                LogUtils.error(e);
                HandlerUtils.sendHandlerMesage(MainActivity._handler, 0, null, null);
                ToastUtils.showToastLong(getApplicationContext(), getString(R.string.msg_toast_draw_overlay_permission));
                ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.NONE);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and resets the shared state.
        super.onStartCommand(intent, flags, startId);

        // RESTART if crashed
        return START_STICKY;
    }

    /**
     * Rescales the saved widget position after a rotation. The new screen size is stored before
     * scaling. The layout is updated only when the layout params, the WindowManager and the widget
     * view all exist; otherwise only the screen size changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Only a rotation (the width changes) rescales the position; other changes keep it.
        boolean rotated = ScreenHelper.getInstance().getScreenWidth() != screenWidth;
        ScreenHelper.getInstance().setScreenRes(screenWidth, screenHeight);

        if (rotated && MovementManager.getInstance().getWidgetParam() != null && windowManager != null && WidgetManager.getInstance().isWidgetViewCreated()) {
            // Defaults of 100 and 300 apply when no position has been saved.
            int posX = AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_X, 100);
            int posY = AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_Y, 300);
            // x is multiplied by newWidth/newHeight and y by newHeight/newWidth. Turning 1080x1920
            // into 1920x1080 maps x 100 to 1920*100/1080 = 177 and y 300 to 1080*300/1920 = 168.
            posX = (int) (screenWidth * (posX / (float) screenHeight));
            posY = (int) (screenHeight * (posY / (float) screenWidth));
            MovementManager.getInstance().setWidgetXY(posX, posY);
            windowManager.updateViewLayout(WidgetManager.getInstance().getWidgetView(), MovementManager.getInstance().getWidgetParam());
        }
    }

    /**
     * The service is started only, never bound, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /* Interfaces : MovementManager.MovementListener */

    @Override
    public void OnSingleClick(View v) {
        // Handles a single tap on any widget button. canProceed with false only checks that the
        // service is running and never shrinks rows. The prevent-click flag, which onCreate leaves
        // set when handleBackUp returns true, makes a tap restart the service instead.
        if (!canProceed(v, false)) {
            return;
        }

        VibrationUtils.runHapticFeedback();

        if (MovementManager.getInstance().shouldPreventClick()) {
            LaunchUtils.restartService(this);
            return;
        }

        String tagString = null;
        // The tag is read under WidgetManager.SYN_PREV, the same lock the btnPrevApp branch below
        // holds while it launches from that tag.
        synchronized (WidgetManager.SYN_PREV) {
            if (v.getTag() != null) {
                tagString = v.getTag().toString();
            }
        }

        // The previous-app button's tag is used below directly as a package name, so it is not
        // decoded as a shortcut tag.
        ArrayList<String> wrapperTag = (v.getId() != R.id.btnPrevApp) ? ButtonTagUtils.wrapperReverseTagForPackageName(tagString) : null;
        // The invisible folder host is finished for fixed buttons, untagged views and single-app
        // or empty shortcuts. It is kept when the tag decodes to two or more packages, a folder
        // handled in the default branch, or to null.
        if (UiUtils.isOtherThanShortcutButton(v)
                || tagString == null
                || (wrapperTag != null && wrapperTag.size() <= 1)) {
            if (FolderManager.getInstance().shouldFinishInvisible()) {
                FolderManager.getInstance().finishInvisible(true);
            }
        }

        switch (v.getId()) {
            // The app drawer opens only if it is not already in the foreground, and the widget
            // folds first. The click is logged either way.
            case R.id.btnAllapps:
                Activity appDrawerActivity = ActivityManager2.getInstance().getRunningForegroundActivity(AppDrawerActivity.class);
                if (appDrawerActivity == null) {
                    FoldManager.getInstance().launchAutoFoldRightaway();
                    LaunchUtils.launchWidgetButtonSingle(getApplicationContext(), LaunchUtils.WidgetButtons.APP_DRAWER);
                }
                AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "app_drawer");
                break;
            case R.id.btnCamera:
                // While the flash is lit, a tap turns it off and is logged as a double click
                // instead of opening the camera.
                if (CameraFlashManager.getInstance().isFlashOn()) {
                    CameraFlashManager.getInstance().toggleFlash();
                    AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "camera");
                } else {
                    String tag = (v.getTag() != null) ? v.getTag().toString() : null;
                    LaunchUtils.launchWidgetButtonSingle(getApplicationContext(), LaunchUtils.WidgetButtons.CAMERA, tag);
                    AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "camera");
                }
                break;
            case R.id.btnDial:
                // With telephony, the dial action runs, and if it reports failure the widget folds
                // and the user picks an app. Without telephony the button launches the package
                // stored in its tag, or asks for one when the tag is null.
                if (TelephonyUtils.isTelephonySupported(getApplicationContext())) {
                    if (!LaunchUtils.launchWidgetButtonSingle(getApplicationContext(), LaunchUtils.WidgetButtons.DIAL)) {
                        FoldManager.getInstance().launchAutoFoldRightaway();
                        TelephonyUtils.addAppOnNoTelephony(getApplicationContext());
                    }
                } else {
                    if (v.getTag() != null) {
                        String packageName = v.getTag().toString();
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        IntentUtils.launchIntentWithFlags(getApplicationContext(), intent, true);
                    } else {
                        FoldManager.getInstance().launchAutoFoldRightaway();
                        TelephonyUtils.addAppOnNoTelephony(getApplicationContext());
                    }
                }
                AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "phone");
                break;
            case R.id.btnHome:
                LaunchUtils.launchWidgetButtonSingle(getApplicationContext(), LaunchUtils.WidgetButtons.HOME);
                AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "home");
                break;
            case R.id.btnMain:
                // If the widget is unfolded and about to fold, the previous-app button is reset
                // before the toggle. Unfolding leaves it as it is.
                if (!FoldManager.getInstance().isFolded()) {
                    PrevAppManager.getInstance().resetPrevButton(true);
                }
                FoldManager.getInstance().toggleFoldView();
                AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "main_button");
                break;
            case R.id.btnOff:
                // With AppConstants.UPDATE_TEST on, the off button replays a package-replaced
                // event instead. Otherwise quitting needs confirmation in InvisibleActivity's
                // dialog, and only OK removes the notification and kills the service with no
                // restart.
                if (AppConstants.UPDATE_TEST) {
                    testUpdateReceiver();
                } else {
                    Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(
                            getApplicationContext(),
                            InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                            getString(R.string.msg_dialog_confirm_quit),
                            getString(R.string.label_ok),
                            getString(R.string.label_cancel),
                            new InvisibleActivity.DialogListener() {
                                @Override
                                public void onPositive(InvisibleActivity activity) {
                                    AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "lock");
                                    NotificationHelper.removeNotification(FloatingControlService.this);
                                    ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.NONE);
                                }

                                @Override
                                public void onNegative(InvisibleActivity activity) {
                                }

                                @Override
                                public void onDismiss(InvisibleActivity activity) {
                                }
                            }
                    );
                    IntentUtils.launchIntentWithFlags(getApplicationContext(), invisibleActivityIntent, false);
                }
                break;
            case R.id.btnPrevApp:
                // With a recorded previous app, that app is launched, the button is reset, the
                // widget folds if fold-on-launch is set, and its badge is cleared. With none,
                // usage access is checked, and once it is granted a no-previous-app toast appears.
                synchronized (WidgetManager.SYN_PREV) {
                    if (tagString != null) {
                        Intent prevIntent = getPackageManager().getLaunchIntentForPackage(tagString);
                        IntentUtils.launchIntentWithFlags(getApplicationContext(), prevIntent, true);
                        PrevAppManager.getInstance().resetPrevButton(false);

                        boolean fold = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH);
                        if (fold) {
                            FoldManager.getInstance().launchAutoFoldRightaway();
                        }

                        BadgeManager.getInstance().clearSingleBadgeCount(tagString);
                        AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "previous_app");
                    } else {
                        // The toast is shown only from the callback, after the usage-access check
                        // reports success.
                        LaunchUtils.checkPermission(this, InvisibleActivity.MODE.DIALOG_USAGE, new LaunchUtils.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                String noPrevMsg = getString(R.string.msg_toast_no_prev_app);
                                ToastUtils.showToast(getApplicationContext(), noPrevMsg);
                            }
                        });
                    }
                }
                break;
            case R.id.btnRing:
                // The ringer action and its analytics run inside the callback, so they happen only
                // after the do-not-disturb permission check reports success.
                LaunchUtils.checkPermission(this, InvisibleActivity.MODE.DIALOG_DONOTDISTURB, new LaunchUtils.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        LaunchUtils.launchWidgetButtonSingle(getApplicationContext(), LaunchUtils.WidgetButtons.RING);
                        AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "ringer");
                    }
                });
                break;
            case R.id.btnSettings:
                // If settings is already in front, nothing is launched but the click is still
                // logged. Otherwise an open license screen is finished and license is passed as
                // the launch tag, or an open manual screen is finished and no tag is passed.
                Activity settingsActivity = ActivityManager2.getInstance().getRunningForegroundActivity(SsyPreferenceActivity.class);
                if (settingsActivity == null) {
                    FoldManager.getInstance().launchAutoFoldRightaway();
                    String tag = null;
                    Activity runningForegroundActivity = ActivityManager2.getInstance().getRunningForegroundActivity(LicenseActivity.class);
                    if (runningForegroundActivity != null) {
                        tag = "license";
                        runningForegroundActivity.finish();
                    } else {
                        runningForegroundActivity = ActivityManager2.getInstance().getRunningForegroundActivity(ManualActivity.class);
                        if (runningForegroundActivity != null) {
                            runningForegroundActivity.finish();
                        }
                    }
                    LaunchUtils.launchWidgetButtonSingle(getApplicationContext(), LaunchUtils.WidgetButtons.SETTINGS, tag);
                }
                AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "settings");
                break;
            default:
                if (v.getTag() != null) {
                    tagString = v.getTag().toString();
                }
                if (tagString != null) {

                    // The tag decodes to the package list and to the row and column used for
                    // analytics and single-row navigation. Two or more packages form a folder that
                    // toggles open and closed. Exactly one package is launched. None means an
                    // empty slot, which folds the widget and opens the add-shortcut screen for the
                    // slot's key.
                    ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(tagString);
                    final int row = ButtonTagUtils.wrapperReverseTagForRow(tagString);
                    final int col = ButtonTagUtils.wrapperReverseTagForColumn(tagString);

                    AnalyticsManager.getInstance().logEvent("widget_click", "single_click", "shortcut_" + row + "_" + col);

                    if (packageNames != null && packageNames.size() > 0) {
                        // open or launch it
                        if (packageNames.size() > 1) {
                            if (FolderManager.getInstance().isThisOpened(v)) {
                                FolderManager.getInstance().close();
                            } else {
                                FolderManager.getInstance().open(v, packageNames);
                            }
                        } else {
                            String packageName = packageNames.get(0);
                            Intent shortcutIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                            boolean launchOk = IntentUtils.launchIntentWithFlags(getApplication(), shortcutIntent, true);
                            // A failed launch clears the slot's shortcut. A successful one clears
                            // the app's badge, refreshes the widget badges only when a count was
                            // actually cleared, and folds the widget when fold-on-launch is set.
                            if (!launchOk) {
                                String key = ButtonTagUtils.wrapperReverseTagForKey(tagString);
                                ShortcutManager.getInstance().clearShortcut(key);
                            } else {
                                if (BadgeManager.getInstance().clearSingleBadgeCount(packageName)) {
                                    WidgetManager.getInstance().updateBadgeCount();
                                }
                                boolean fold = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH);
                                if (fold) {
                                    FoldManager.getInstance().launchAutoFoldRightaway();
                                }
                            }
                        }
                    } else {
                        // add app (No app info)
                        FoldManager.getInstance().launchAutoFoldRightaway();
                        String shortcutOrder = ButtonTagUtils.wrapperReverseTagForKey(tagString);
                        LaunchUtils.launchAddShortcut(getApplicationContext(), shortcutOrder);
                    }
                }

                // In single-row mode, expanded rows shrink and the view swipes to the tapped
                // column and row with OPEN_SAME_COL. This runs for shortcut taps of every kind,
                // including empty slots.
                boolean singleRow = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW);
                if (singleRow) {
                    boolean isExpanded = ShortcutManager.getInstance().isExpanded();
                    if (isExpanded) {
                        ShortcutManager.getInstance().shrink();
                    }
                    int row = ButtonTagUtils.wrapperReverseTagForRow(tagString);
                    int col = ButtonTagUtils.wrapperReverseTagForColumn(tagString);
                    // The swipe is skipped when the decoded row or column is negative.
                    if (row >= 0 && col >= 0) {
                        ShortcutManager.getInstance().swipeColsTo(col, row, ShortcutManager.FOLDER_OPEN_TYPE.OPEN_SAME_COL);
                    }
                }
                break;
        }

        // Every tap that reaches the switch ends here, restarting the delayed auto fold or hide.
        FoldManager.getInstance().launchAutoFoldOrHideInDelay();
    }

    /**
     * Handles a double tap. As in OnSingleClick, it needs a running service and restarts the
     * service while clicks are blocked. After the per-button action, expanded single rows shrink
     * for fixed buttons, the previous-app list hides unless btnPrevApp was tapped, and any open
     * folder closes. The auto fold then restarts, except after the main button, which has just
     * made the widget invisible.
     */
    @Override
    public void OnDoubleClick(View v) {
        if (!canProceed(v, false)) {
            return;
        }

        VibrationUtils.runHapticFeedback();

        if (MovementManager.getInstance().shouldPreventClick()) {
            LaunchUtils.restartService(this);
            return;
        }

        switch (v.getId()) {
            case R.id.btnAllapps:
                BadgeManager.getInstance().clearMultipleBadgeCount(null, true);
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "app_drawer");
                break;
            case R.id.btnCamera:
                CameraFlashManager.getInstance().toggleFlash();
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "camera");
                break;
            case R.id.btnDial:
                // Without telephony the widget folds first, then the user edits the chosen app
                // when the tag is set or picks one when it is not.
                if (TelephonyUtils.isTelephonySupported(getApplicationContext())) {
                    if (!LaunchUtils.launchWidgetButtonDouble(getApplicationContext(), LaunchUtils.WidgetButtons.DIAL)) {
                        FoldManager.getInstance().launchAutoFoldRightaway();
                        TelephonyUtils.addAppOnNoTelephony(getApplicationContext());
                    }
                } else {
                    FoldManager.getInstance().launchAutoFoldRightaway();
                    if (v.getTag() != null) {
                        TelephonyUtils.editAppOnNoTelephony(getApplicationContext());
                    } else {
                        TelephonyUtils.addAppOnNoTelephony(getApplicationContext());
                    }
                }
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "phone");
                break;
            case R.id.btnHome:
                LaunchUtils.launchWidgetButtonDouble(getApplicationContext(), LaunchUtils.WidgetButtons.HOME);
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "home");
                break;
            case R.id.btnMain:
                WidgetManager.getInstance().setVisibility(false);
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "main_button");
                break;
            case R.id.btnOff:
                if (AppConstants.UPDATE_TEST) {
                    testAddReceiver();
                } else {
                    // Restart confirmation. OK kills the service with POST_FINISH_ACTION.RESTART,
                    // which onDestroy turns into showService.
                    Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(
                            getApplicationContext(),
                            InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                            getString(R.string.msg_dialog_confirm_restart),
                            getString(R.string.label_ok),
                            getString(R.string.label_cancel),
                            new InvisibleActivity.DialogListener() {
                                @Override
                                public void onPositive(InvisibleActivity activity) {
                                    ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.RESTART);
                                }

                                @Override
                                public void onNegative(InvisibleActivity activity) {
                                }

                                @Override
                                public void onDismiss(InvisibleActivity activity) {
                                }
                            }
                    );
                    IntentUtils.launchIntentWithFlags(getApplicationContext(), invisibleActivityIntent, false);
                }
                break;
            case R.id.btnPrevApp:
                // Toggles the previous-app list, but only after usage access is confirmed; the
                // callback also logs the click.
                LaunchUtils.checkPermission(this, InvisibleActivity.MODE.DIALOG_USAGE, new LaunchUtils.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        if (PrevAppManager.getInstance().isShowing()) {
                            PrevAppManager.getInstance().hide();
                        } else {
                            PrevAppManager.getInstance().show(false);
                        }
                        AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "previous_app");
                    }
                });
                break;
            case R.id.btnRing:
                LaunchUtils.launchWidgetButtonDouble(getApplicationContext(), LaunchUtils.WidgetButtons.RING);
                WidgetManager.getInstance().updateMediaVolumeTick();
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "ringer");
                break;
            case R.id.btnSettings:
                LaunchUtils.launchWidgetButtonDouble(getApplicationContext(), LaunchUtils.WidgetButtons.SETTINGS);

                boolean fold = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH);
                if (fold) {
                    FoldManager.getInstance().launchAutoFoldRightaway();
                }
                AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "settings");
                break;
            default:
                String tagValue = (v.getTag() != null) ? v.getTag().toString() : null;
                ArrayList<String> shortcutPackages = ButtonTagUtils.wrapperReverseTagForPackageName(tagValue);
                // An empty or untagged shortcut slot returns here and skips all the cleanup and
                // auto-fold steps below. With badges enabled, a filled slot logs the click and
                // clears the badge counts of all its packages.
                if (shortcutPackages == null || shortcutPackages.isEmpty()) {
                    return;
                } else {
                    boolean badge = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE);

                    if (badge) {
                        String tag = (v.getTag() != null) ? v.getTag().toString() : null;

                        if (tag != null) {
                            ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(tag);
                            final int row = ButtonTagUtils.wrapperReverseTagForRow(tag);
                            final int col = ButtonTagUtils.wrapperReverseTagForColumn(tag);

                            AnalyticsManager.getInstance().logEvent("widget_click", "double_click", "shortcut_" + row + "_" + col);

                            // The widget badges are redrawn only when
                            // clearMultipleBadgeCountFolder reports that something was cleared.
                            if (packageNames != null && packageNames.size() > 0
                                    && BadgeManager.getInstance().clearMultipleBadgeCountFolder(packageNames, true)) {
                                WidgetManager.getInstance().updateBadgeCount();
                            }
                        }
                    }
                }
                break;
        }

        // Only the previous-app button passes false to shrink, which keeps the fold state, since
        // it has just toggled its own list.
        if (!UiUtils.isShortcutButton(v) && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW) && ShortcutManager.getInstance().isExpanded()) {
            boolean keepFold = (v.getId() == R.id.btnPrevApp);
            ShortcutManager.getInstance().shrink(!keepFold);
        }
        // The previous-app list is left alone after btnPrevApp because that button's callback has
        // just shown or hidden it.
        if (v.getId() != R.id.btnPrevApp && PrevAppManager.getInstance().isShowing()) {
            PrevAppManager.getInstance().hide();
        }

        if (FolderManager.getInstance().isOpened()) {
            FolderManager.getInstance().close();
        }

        // The main button's double tap made the widget invisible, so no fold or hide is scheduled
        // for it.
        if (v.getId() != R.id.btnMain) {
            FoldManager.getInstance().launchAutoFoldOrHideInDelay();
        }
    }

    /**
     * Handles the double-long gesture reported by MovementManager. canProceed with true shrinks
     * expanded single rows first and swallows the gesture when the view has no id. The main button
     * passes the foreground package to setFixedApp, the ringer toggles do-not-disturb, shortcut
     * buttons expand the single row in DOUBLE_LONG mode, and the other fixed buttons do nothing.
     * Unlike the other gestures, it does not restart the auto fold.
     */
    @Override
    public void OnDoubleLongClick(View v) {
        if (!canProceed(v, true)) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnAllapps:
            case R.id.btnCamera:
            case R.id.btnDial:
            case R.id.btnHome:
            case R.id.btnOff:
            case R.id.btnPrevApp:
            case R.id.btnSettings:
                break;

            case R.id.btnMain:
                VibrationUtils.runHapticFeedbackForced(false);
                // Without usage access, a toast asks the user to grant it instead.
                if (VersionUtils.hasUsageAccessRight(this)) {
                    String foregroundPackageName = ApplicationUtils.getTopPackage(this);
                    WidgetManager.getInstance().setFixedApp(foregroundPackageName, false);
                } else {
                    ToastUtils.showToast(this, getString(R.string.msg_toast_usage_access_first));
                }
                break;

            case R.id.btnRing:
                VibrationUtils.runHapticFeedbackForced(false);

                LaunchUtils.checkPermission(this, InvisibleActivity.MODE.DIALOG_DONOTDISTURB, new LaunchUtils.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // When needsDoNotDisturbRights is false, nothing happens. Otherwise any
                        // filter other than INTERRUPTION_FILTER_ALL is switched to ALL, ALL is
                        // switched to ALARMS, and a toast names the new state.
                        if (VersionUtils.needsDoNotDisturbRights()) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            String label = getString(R.string.label_dnd) + " ";
                            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                                label = label + getString(R.string.label_disable_done).toLowerCase();
                            } else {
                                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                                label = label + getString(R.string.label_enable_done).toLowerCase();
                            }
                            ToastUtils.showToast(FloatingControlService.this, label);
                        }
                    }
                });

                break;
            default:
                VibrationUtils.runHapticFeedbackForced(false);

                // Any open folder and previous-app list are closed using the variants that take
                // false before the rows expand.
                if (FolderManager.getInstance().isOpened()) {
                    FolderManager.getInstance().close(false);
                }

                if (PrevAppManager.getInstance().isShowing()) {
                    PrevAppManager.getInstance().hide(false);
                }

                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                    VibrationUtils.runHapticFeedback();

                    // Only in single-row mode: a fake ACTION_UP is sent to the button, the rows
                    // expand in DOUBLE_LONG mode, and the invisible folder host is started if it
                    // is not already running.
                    UiUtils.dispatchFakeTouchEvent(v, MotionEvent.ACTION_UP);
                    ShortcutManager.getInstance().setMode(ShortcutManager.EXPAND_MODE.DOUBLE_LONG);
                    ShortcutManager.getInstance().expand();
                    FolderManager.getInstance().launchInvisibleIfNot();
                }
                break;
        }
    }

    /**
     * Handles a long press; it only checks that the service is running. After the per-button
     * action it always closes the folder and the previous-app list. It shrinks expanded single
     * rows for fixed buttons other than btnPrevApp and restarts the auto fold.
     */
    @Override
    public void OnLongClick(View v) {
        if (!canProceed(v, false)) {
            return;
        }

        VibrationUtils.runHapticFeedbackForced(false);

        // Collects the default-app types offered for removal in the dial branch below.
        final ArrayList<LaunchUtils.DefalutsLaunchType> types = new ArrayList<>();
        switch (v.getId()) {
            case R.id.btnCamera:
                break;

            case R.id.btnDial:
                // A type is listed only when more than one app can handle it and a default is
                // stored for it. If neither PHONE nor SMS qualifies, no dialog appears.
                if (LaunchUtils.getAppCount(this, LaunchUtils.DefalutsLaunchType.PHONE) > 1) {
                    if (AppPreferences.getInstance().isDefaultSet(LaunchUtils.DefalutsLaunchType.PHONE)) {
                        types.add(LaunchUtils.DefalutsLaunchType.PHONE);
                    }
                }
                if (LaunchUtils.getAppCount(this, LaunchUtils.DefalutsLaunchType.SMS) > 1) {
                    if (AppPreferences.getInstance().isDefaultSet(LaunchUtils.DefalutsLaunchType.SMS)) {
                        types.add(LaunchUtils.DefalutsLaunchType.SMS);
                    }
                }

                if (!types.isEmpty()) {
                    Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(
                            getApplicationContext(),
                            InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                            buildDefaultsWarning(types),
                            getString(R.string.label_ok),
                            getString(R.string.label_cancel),
                            new InvisibleActivity.DialogListener() {
                                @Override
                                public void onPositive(InvisibleActivity activity) {
                                    // OK clears both the SMS and the dial default, whichever of
                                    // them were listed.
                                    AppPreferences.getInstance().clearValue(AppPreferences.KEY_SETTING_DEFAULT_SMS);
                                    AppPreferences.getInstance().clearValue(AppPreferences.KEY_SETTING_DEFAULT_DIAL);

                                    ToastUtils.showToastLong(getApplicationContext(), getString(R.string.msg_toast_defaults_removed));
                                }

                                @Override
                                public void onNegative(InvisibleActivity activity) {
                                }

                                @Override
                                public void onDismiss(InvisibleActivity activity) {
                                }
                            }
                    );
                    IntentUtils.launchIntentWithFlags(getApplicationContext(), invisibleActivityIntent, false);
                }

                break;

            case R.id.btnMain:
                // A long press on the main button toggles the auto fold or hide behavior.
                FoldManager.getInstance().toggleAutoFoldOrHide();
                break;

            case R.id.btnPrevApp:
                String tagString = (v.getTag() != null) ? v.getTag().toString() : null;
                if (!TextUtils.isEmpty(tagString)) {
                    // A drag starts only for a non-empty tag, and the edit UI appears only if
                    // startDrag reports that the drag started.
                    if (DragManager.getInstance().startDrag(v, DragManager.DRAG_MODE.PREV)) {
                        WidgetManager.getInstance().setEditUi(DragManager.DRAG_MODE.PREV, true);
                    }
                }
                FoldManager.getInstance().launchAutoFoldOrHideInDelay();

                AnalyticsManager.getInstance().logEvent("long_click", "long_click", "previous_app");
                break;

            case R.id.btnRing:
                // Recording needs storage write access first, then audio. Each missing permission
                // opens InvisibleActivity in permission mode with its own request code instead of
                // recording. With both granted, the press toggles recording.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(this, InvisibleActivity.MODE.DIALOG_PERMISSION);
                    invisibleActivityIntent.putExtra("permission", BaseActivity.__REQUEST_CODE_PERMISSION_READ_WRITE);
                    IntentUtils.launchIntentWithFlags(this, invisibleActivityIntent, false);
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(this, InvisibleActivity.MODE.DIALOG_PERMISSION);
                    invisibleActivityIntent.putExtra("permission", BaseActivity.__REQUEST_CODE_PERMISSION_AUDIO);
                    IntentUtils.launchIntentWithFlags(this, invisibleActivityIntent, false);
                } else {
                    boolean isRecording = RecordingManager.getInstance().isRecording();
                    if (isRecording) {
                        RecordingManager.getInstance().stopRecording();
                    } else {
                        RecordingManager.getInstance().startRecording();
                    }
                }
                break;

            case R.id.btnSettings:
                break;

            default:
                // A filled shortcut starts a MAIN drag. The second argument to setEditUi is true
                // only for a single-app slot, not for a folder, and the event is logged only if
                // the drag started. An empty slot gets a fake ACTION_UP instead.
                if (WidgetManager.getInstance().isWidgetViewCreated()) {
                    String tag = (v.getTag() != null) ? v.getTag().toString() : null;
                    if (!TextUtils.isEmpty(tag)) {
                        ArrayList<String> shortcutPackages = ButtonTagUtils.wrapperReverseTagForPackageName(tag);
                        if (shortcutPackages != null && shortcutPackages.size() > 0) {
                            if (DragManager.getInstance().startDrag(v, DragManager.DRAG_MODE.MAIN)) {
                                WidgetManager.getInstance().setEditUi(DragManager.DRAG_MODE.MAIN, shortcutPackages.size() == 1);

                                AnalyticsManager.getInstance().logEvent("long_click", "long_click", "shortcut");
                            }
                        } else {
                            UiUtils.dispatchFakeTouchEvent(v, MotionEvent.ACTION_UP);
                        }
                    }
                }
                break;
        }

        if (FolderManager.getInstance().isOpened()) {
            FolderManager.getInstance().close();
        }

        if (PrevAppManager.getInstance().isShowing()) {
            PrevAppManager.getInstance().hide();
        }

        if (!UiUtils.isShortcutButton(v) && v.getId() != R.id.btnPrevApp && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW) && ShortcutManager.getInstance().isExpanded()) {
            ShortcutManager.getInstance().shrink();
        }

        FoldManager.getInstance().launchAutoFoldOrHideInDelay();
    }

    /**
     * Handles swipes per button. shrinkRequired stays true when the swipe acted and is set to
     * false for buttons or directions that ignore it; expanded single rows are then shrunk at the
     * end. Shortcut buttons return early outside single-row mode.
     */
    @Override
    public void OnSwipe(View v, MovementManager.Direction direction) {
        if (!canProceed(v, false)) {
            return;
        }

        boolean shrinkRequired = true;
        switch (v.getId()) {
            case R.id.btnAllapps:
            case R.id.btnDial:
            case R.id.btnMain:
            case R.id.btnOff:
            case R.id.btnSettings:
                shrinkRequired = false;
                break;

            case R.id.btnCamera:
                VibrationUtils.runHapticFeedback();

                switch (direction) {
                    case RIGHT:
                    case LEFT:
                        // Sideways swipes switch cameras only when more than one camera is known.
                        if (CameraFlashManager.getInstance().getCameraListSize() > 1) {
                            CameraFlashManager.getInstance().swipeCamera(v, direction);
                        }
                        break;

                    case TOP:
                        // Upward and downward swipes open CameraActivity with a count extra of 10
                        // and 1, and only while AppConstants.VAL is set.
                        if (AppConstants.VAL) {
                            cameraToggle = !cameraToggle;

                            Intent cameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
                            cameraIntent.putExtra("count", 10);
                            IntentUtils.launchIntentWithFlags(getApplicationContext(), cameraIntent, false);
                        }
                        break;

                    case BOTTOM:
                        if (AppConstants.VAL) {
                            Intent cameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
                            cameraIntent.putExtra("count", 1);
                            IntentUtils.launchIntentWithFlags(getApplicationContext(), cameraIntent, false);
                        }
                        break;
                }

                break;

            case R.id.btnHome:
                // On home, up collapses the status bar and down runs the home button's double-tap
                // action. Sideways swipes do nothing and skip the shrink.
                switch (direction) {
                    case TOP:
                        VibrationUtils.runHapticFeedback();
                        UiUtils.collapseStatusbar(getApplicationContext());
                        break;

                    case BOTTOM:
                        VibrationUtils.runHapticFeedback();
                        LaunchUtils.launchWidgetButtonDouble(this, LaunchUtils.WidgetButtons.HOME);
                        break;

                    default:
                        shrinkRequired = false;
                        break;
                }

                break;

            case R.id.btnPrevApp:
                switch (direction) {
                    case LEFT:
                    case RIGHT: {
                        VibrationUtils.runHapticFeedback();

                        // The previous-button swipe runs on a new thread. The try only covers
                        // creating and starting that thread, not the work done inside run.
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    WidgetManager.getInstance().onSwipePrevButton(direction);
                                }
                            }).start();
                        } catch (Exception e) {
                            LogUtils.error(e);
                        } catch (Error e) {
                            LogUtils.error(e);
                        }
                        break;
                    }
                    default:
                        shrinkRequired = false;
                        break;
                }

                break;

            case R.id.btnRing:
                // Sideways swipes on the ringer change the media volume in the swipe direction.
                switch (direction) {
                    case LEFT:
                    case RIGHT:
                        WidgetManager.getInstance().changeMediaVolume(direction);
                        break;

                    default:
                        shrinkRequired = false;
                        break;
                }
                break;

            default:
                // In single-row mode the previous-app list hides first. Vertical swipes move
                // through columns starting from this button, and horizontal ones move through
                // rows.
                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                    if (PrevAppManager.getInstance().isShowing()) {
                        PrevAppManager.getInstance().hide();
                    }

                    VibrationUtils.runHapticFeedback();

                    switch (direction) {
                        case BOTTOM:
                        case TOP:
                            ShortcutManager.getInstance().swipeCols(v, direction);
                            break;

                        case LEFT:
                        case RIGHT:
                            ShortcutManager.getInstance().swipeRows(direction);
                            break;
                    }
                } else {
                    return;
                }
                break;
        }

        boolean singleMode = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW);
        // Reached only by swipes that did not return early. Rows shrink only in single-row mode
        // while they are expanded.
        if (shrinkRequired && singleMode && ShortcutManager.getInstance().isExpanded()) {
            ShortcutManager.getInstance().shrink();
        }
    }

    /**
     * Tracks a horizontal drag to change the ringer's media volume. Each event pauses the auto
     * fold and resets the widget alpha, whichever view is touched, and only the ringer button acts
     * on the distance.
     */
    @Override
    public void OnScroll(View v, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        FoldManager.getInstance().pauseAutoFold();
        WidgetManager.getInstance().toggleAlpha(false);

        // The first event of a touch only sets the anchor.
        if (lastTouchX == Float.MIN_VALUE) {
            lastTouchX = e2.getX();
            return;
        }

        // An unchanged x counts as LEFT.
        MovementManager.Direction direction = (e2.getX() > lastTouchX) ? MovementManager.Direction.RIGHT : MovementManager.Direction.LEFT;

        // On a new or reversed direction the anchor jumps to the current x, so the gap for that
        // event is 0 and counting restarts from the turning point.
        if (lastDirection == null || lastDirection != direction) {
            lastTouchX = e2.getX();
            lastDirection = direction;
        }

        int gap = (int) Math.abs(e2.getX() - lastTouchX);

        // The && means canProceed runs only for the ringer, so the view always has an id and
        // proceeds whenever the service runs. Expanded single rows still shrink on each such
        // event.
        if((v.getId() == R.id.btnRing) && canProceed(v, true)) {
            // With anchor 130, x 215 gives gap 85 and count 1, so the volume changes once and the
            // anchor moves to 215. A gap of 170 gives count 2 but still makes only one change.
            final int WIDTH = 80;
            int count = (int) (gap / (float) WIDTH);

            if (count > 0) {
                lastTouchX = e2.getX();

                WidgetManager.getInstance().changeMediaVolume(lastDirection);
            }
        }
    }

    /**
     * Marks a touch in progress and cancels any pending centering. For the main button it pauses
     * the auto fold, stops blinking, resets the alpha and records the finger's offset so
     * OnTouchMoving can move the widget with the finger.
     */
    @Override
    public void OnTouchStarted(View v, MotionEvent event) {
        MovementManager.getInstance().setTouching(true);
        MovementManager.getInstance().setShouldCenterWidget(false);

        if (v.getId() == R.id.btnMain) {
            float x = event.getRawX();
            float y = event.getRawY();

            // viewX and viewY are computed from the offsets left by the previous touch, because
            // those offsets are replaced further down.
            int viewX = (int) (x - MovementManager.getInstance().getOriginalViewPosX());
            int viewY = (int) (y - MovementManager.getInstance().getOriginalViewPosY());

            // Cloud preferences are woken on every main-button touch, even when the widget view
            // does not exist.
            CloudPrefManager.getInstance().wakeup();

            if (WidgetManager.getInstance().isWidgetViewCreated()) {

                FoldManager.getInstance().pauseAutoFold();
                WidgetManager.getInstance().stopWidgetBlinking();

                WidgetManager.getInstance().getWidgetView().getLocationOnScreen(MovementManager.getInstance().getOriginalViewPos());
                WidgetManager.getInstance().toggleAlpha(false);
                // event.getX and getY are relative to the button, so this stores the finger's
                // offset inside it. OnTouchMoving subtracts that offset from the raw screen
                // position.
                MovementManager.getInstance().setOriginalViewPos((int) event.getX(), (int) event.getY());
                MovementManager.getInstance().setViewTouchDownPos(viewX, viewY);
            }
        }
    }

    @Override
    public void OnTouchMoving(View v, MotionEvent event) {
        if (v.getId() == R.id.btnMain) {
            float x = event.getRawX();
            float y = event.getRawY();

            int viewX = (int) (x - MovementManager.getInstance().getOriginalViewPosX());
            int viewY = (int) (y - MovementManager.getInstance().getOriginalViewPosY());

            // While the widget is unfolded, the position is also moved back by
            // getBtnSizeMultiple(1) on both axes. With a value of 48 and a computed position of
            // 442,742, the widget is placed at 394,694.
            if (!FoldManager.getInstance().isFolded()) {
                viewX -= WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                viewY -= WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
            }

            WidgetManager.getInstance().updateWidgetPosTo(viewX, viewY);

            MovementManager.getInstance().setMoving(true);
        }
    }

    /**
     * Ends any touch. It clears the scroll anchor and direction, stops an active drag and shrinks
     * the rows 100 ms later. For the main button it snaps the widget to the edge unless free
     * movement is on, updates an open position dialog, and clears the moving flag.
     */
    @Override
    public void OnTouchFinished(View v) {
        lastTouchX = Float.MIN_VALUE;
        lastDirection = null;

        MovementManager.getInstance().setTouching(false);
        if (DragManager.getInstance().isDragging()) {
            DragManager.getInstance().stopDrag();
            ShortcutManager.getInstance().shrinkInDelay(100);
        }

        if (v.getId() == R.id.btnMain) {
            if (!MovementManager.getInstance().isFreeMovement()) {
                WidgetManager.getInstance().stickWidgetToEdge();
            }

            Activity runningPositionSetActivity = ActivityManager2.getInstance().getRunningForegroundActivity(SsyPreferencePositionActivity.class);
            if (runningPositionSetActivity != null) {
                // An open position dialog is sent the saved x and y with MSG_SETTINGS_POSITION, so it shows
                // where the widget came to rest.
                if (((SsyPreferencePositionActivity) runningPositionSetActivity).isDialogShowing()) {
                    Bundle param = new Bundle();
                    param.putInt("x", AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_X));
                    param.putInt("y", AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_Y));
                    HandlerUtils.sendHandlerMesage(SsyPreferencePositionActivity._handler, AppConstants.MSG_SETTINGS_POSITION, null, param);
                }
            }
            MovementManager.getInstance().setMoving(false);
        }
    }

    /**
     * Unregisters the package receiver. The exception this can throw is only logged, and the
     * receiver is null when onCreate skipped its setup block. Cleanup runs next, and then the
     * action from getPostKillAction decides the follow-up: RECOVER and RESTART show the service
     * again, and NONE ends here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.packageReceiver != null) {
            try {
                this.unregisterReceiver(this.packageReceiver);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }

        ServiceManager.getInstance().cleanupWrapper(true, false);

        switch (ServiceManager.getInstance().getPostKillAction()) {
            case RECOVER:
            case RESTART:
                LaunchUtils.showService(this);
                break;

            case NONE:
            default:
                break;
        }
    }

    /* Privates */

    // Returns false when the service is not running or when a shrink consumed the gesture on an id-less view.
    static private boolean canProceed(View v, boolean checkShrink) {
        // Worked cases: with single-row on, the rows expanded and checkShrink true, the rows
        // shrink, and a view with View.NO_ID gets false while a view with an id gets true. With
        // checkShrink false nothing shrinks, and only the running check matters.
        if (!ServiceManager.getInstance().isServiceRunning()) {
            return false;
        }

        boolean shrinkRequired = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW) && ShortcutManager.getInstance().isExpanded();
        if (shrinkRequired && checkShrink) {
            ShortcutManager.getInstance().shrink();
        }

        return !(shrinkRequired && checkShrink && v.getId() == View.NO_ID);
    }

    /**
     * Builds the dialog text as the header, a line break, and then one line of the form "- Dial"
     * or "- SMS" for each listed type whose stored default label is not empty. A type is left out
     * when its stored label is empty, even if isDefaultSet listed it.
     */
    private String buildDefaultsWarning(ArrayList<LaunchUtils.DefalutsLaunchType> types) {
        String message = getString(R.string.msg_widget_remove_defaults) + "\n";

        for (int i = 0; i < types.size(); i++) {
            String defaultLabel = AppPreferences.getInstance().getString(AppPreferences.getInstance().getDefaultAppKey(types.get(i)));
            if (!TextUtils.isEmpty(defaultLabel)) {
                message += "\n - ";
                switch (types.get(i)) {
                    case PHONE:
                        message += getString(R.string.label_dial);
                        break;

                    case SMS:
                        message += getString(R.string.label_sms);
                        break;

                }
            }
        }

        return message;
    }

    /**
     * Feeds a hand-built ACTION_PACKAGE_ADDED intent straight to a new PackageEventReceiver
     * without going through the broadcast system. It is reached from the off button's double tap
     * while AppConstants.UPDATE_TEST is on, and exceptions are only logged.
     */
    public void testAddReceiver() {
        try {
            Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED);
            intent.setData(Uri.parse("pkg:com.testing.pkgeventadd#"));
            (new PackageEventReceiver()).onReceive(this.getApplicationContext(), intent);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Same as testAddReceiver but with ACTION_PACKAGE_REPLACED, reached from the off button's
     * single tap while AppConstants.UPDATE_TEST is on.
     */
    public void testUpdateReceiver() {
        try {
            Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED);
            intent.setData(Uri.parse("pkg:com.testing.pkgevent#"));
            (new PackageEventReceiver()).onReceive(this.getApplicationContext(), intent);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Synchronized on the service, like onUserPresent, so the two never change the shake type at
     * the same time. NONE ignores the shake, and every other type vibrates. TEST shows a toast and
     * keeps TEST. SHOW shows the service and resets to NONE. Any type not handled below returns
     * without a reset.
     */
    private synchronized void handleShake() {
        if (ShakeManager.getInstance().getShakeType() == ShakeManager.SHAKE_TYPE.NONE) {
            return;
        }

        VibrationUtils.runHapticFeedbackForced(true);

        switch (ShakeManager.getInstance().getShakeType()) {
            case TEST:
                ToastUtils.showToast(getApplicationContext(), getString(R.string.msg_toast_shake));
                return;
            case SHOW:
                LaunchUtils.showService(this);
                break;
            case FLASH:
                if (CameraFlashManager.getInstance().isFlashOn()) {
                    CameraFlashManager.getInstance().toggleFlash();
                }
                // FLASH turns a lit flash off, then switches to SHOW when the widget is hidden and
                // shake-to-show is on, so the next shake brings the widget back; otherwise it
                // resets to NONE.
                if (!WidgetManager.getInstance().isVisible() && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE)) {
                    ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.SHOW);
                    return;
                }
                break;
            default:
                return;
        }

        ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.NONE);
    }

    // Asks the service handler to shrink the shortcut rows shortly.
    private static void scheduleShrink() {
        // MSG_MERGE_ENDED fires after 75 ms. ACTION_DROP removes any pending one, so only the shrink
        // requested by the drop's own branch runs.
        HandlerUtils.sendHandlerMesageDelayed(ServiceManager.getInstance().getHandler(), AppConstants.MSG_MERGE_ENDED, null, null, 75);
    }

    /**
     * Handles drag events for widget buttons and the edit targets. The drag payload is the
     * ClipData description label, decrypted into JSON. DRAG_JSON_KEY_BUTTON alone marks a MAIN
     * shortcut drag, together with DRAG_JSON_KEY_INNER_TAG it marks an INNER app dragged from a
     * folder, and the inner tag alone marks a PREV app. Returning false for ACTION_DROP reports
     * the drop as not consumed.
     */
    private boolean handleDragEvent(View v, DragEvent event) {

        String tagString = (v.getTag() != null) ? v.getTag().toString() : null;
        // The preference key of the slot under this view, or an empty string when the view has no
        // tag.
        String oldWidgetShortcutTag = (tagString == null) ? "" : ButtonTagUtils.wrapperReverseTagForKey(tagString);

        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:
                // Every listening view gets DRAG_STARTED. It resets the dropped flag and clears
                // touch-started, so that the touch no longer blocks MSG_FOLD_IN_DELAY.
                DragManager.getInstance().setDropped(false);
                if (MovementManager.getInstance().isTouchStarted()) {
                    MovementManager.getInstance().setTouchStarted(false);
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                // DRAG_ENDED also reaches every listening view. Folder buttons that are not open
                // lose the hover background, and the dragged view gets one fake ACTION_UP before
                // it is forgotten.
                DragManager.getInstance().stopDrag();
                if (!FolderManager.getInstance().isThisOpened(v)) {
                    ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(tagString);
                    if (packageNames != null && packageNames.size() > 1) {
                        FolderManager.getInstance().setBackground(v, false);
                    }
                }
                View dragView = DragManager.getInstance().getDragView();
                if (dragView != null) {
                    UiUtils.dispatchFakeTouchEvent(dragView, MotionEvent.ACTION_UP);
                    DragManager.getInstance().setDragView(null);
                }
                // If no view accepted a drop, each view that receives DRAG_ENDED queues a delayed
                // shrink; every one of those messages only shrinks the rows.
                if (!DragManager.getInstance().isDropped()) {
                    scheduleShrink();
                }

                FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                // ACTION_DROP checks the tag_is_drag_on_me flag set here and cleared on exit, so a
                // drop acts only on the view the drag is over. A folder button that is not open
                // gets setBackground with true while hovered.
                v.setTag(R.string.tag_is_drag_on_me, true);
                if (!FolderManager.getInstance().isThisOpened(v)) {
                    ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(tagString);
                    if (packageNames != null && packageNames.size() > 1) {
                        FolderManager.getInstance().setBackground(v, true);
                    }
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                v.setTag(R.string.tag_is_drag_on_me, false);
                if (!FolderManager.getInstance().isThisOpened(v)) {
                    ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(tagString);
                    if (packageNames != null && packageNames.size() > 1) {
                        FolderManager.getInstance().setBackground(v, false);
                    }
                }
                break;

            case DragEvent.ACTION_DROP:
                DragManager.getInstance().setDropped(true);

                // Cancel the MSG_MERGE_ENDED shrink that scheduleShrink may have queued 75 ms earlier, so
                // the rows don't collapse while the drop is processed. Every branch below queues
                // its own shrink again.
                HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_MERGE_ENDED);

                // A drop on a view that is not flagged only queues the shrink and the auto fold.
                if (v.getTag(R.string.tag_is_drag_on_me) != null && Boolean.parseBoolean(v.getTag(R.string.tag_is_drag_on_me).toString())) {

                    ClipData clipData = DragManager.getInstance().getDragData();
                    // A missing clip gives a null payload. Text that is not valid JSON logs the
                    // exception and also leaves the object null, and both cases queue the shrink
                    // and return false.
                    String rawData = (clipData == null) ? null : clipData.getDescription().getLabel().toString();
                    String dragJsonString = (rawData == null) ? null : EncryptionManager.getInstance().decryptString(rawData);
                    DragManager.DRAG_MODE from = DragManager.DRAG_MODE.NONE;

                    JSONObject dragObject = null;

                    try {
                        dragObject = (dragJsonString != null) ? new JSONObject(dragJsonString) : null;
                    } catch (JSONException e) {
                        LogUtils.error(e);
                    }

                    if (dragObject == null) {
                        scheduleShrink();

                        return false;
                    } else {
                        // A payload with neither key stays NONE and is rejected the same way.
                        if (dragObject.has(AppConstants.DRAG_JSON_KEY_BUTTON)) {
                            from = (dragObject.has(AppConstants.DRAG_JSON_KEY_INNER_TAG)) ? DragManager.DRAG_MODE.INNER : DragManager.DRAG_MODE.MAIN;
                        } else if (dragObject.has(AppConstants.DRAG_JSON_KEY_INNER_TAG)) {
                            from = DragManager.DRAG_MODE.PREV;
                        }

                        if (from == DragManager.DRAG_MODE.NONE) {
                            scheduleShrink();

                            return false;
                        }
                    }

                    // The stored drag data is cleared only once the payload is known to be usable.
                    DragManager.getInstance().setDragData(null);

                    String buttonTag = dragObject.optString(AppConstants.DRAG_JSON_KEY_BUTTON);
                    String buttonSettingKey;

                    buttonSettingKey = ButtonTagUtils.wrapperReverseTagForKey(buttonTag);

                    // Dropping a shortcut back onto its own slot (same key) only queues the shrink
                    // and the fold, and counts as handled. PREV drags skip this check.
                    if (from != DragManager.DRAG_MODE.PREV && buttonSettingKey != null && buttonSettingKey.equals(oldWidgetShortcutTag)) {

                        scheduleShrink();
                        FoldManager.getInstance().launchAutoFoldOrHideInDelay();

                        return true;
                    }

                    String innerTag;
                    // INNER and PREV payloads rebuild buttonTag from the key under
                    // DRAG_JSON_KEY_BUTTON and its current preference value, and keep the dragged
                    // package from DRAG_JSON_KEY_INNER_TAG as innerTag. MAIN payloads use their
                    // button tag as sent.
                    if (from != DragManager.DRAG_MODE.MAIN) {
                        innerTag = dragObject.optString(AppConstants.DRAG_JSON_KEY_INNER_TAG);
                        String key = dragObject.optString(AppConstants.DRAG_JSON_KEY_BUTTON);
                        String value = AppPreferences.getInstance().getString(key);
                        buttonTag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(key, value);
                    } else {
                        innerTag = null;
                    }

                    // The auto fold is paused while the target acts, and some targets restart it
                    // later.
                    FoldManager.getInstance().pauseAutoFold();

                    // Each edit target schedules a shrink itself, because the MSG_MERGE_ENDED queued
                    // before the drop was cancelled.
                    if (v.getId() == R.id.editLayout) {
                        // On the edit target, a slot with at least one package folds the widget
                        // and opens the add-shortcut screen for that slot's key.
                        String builtTagString = (buttonTag != null) ? buttonTag.toString() : null;
                        if (builtTagString != null) {
                            ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(builtTagString);
                            if (packageNames != null && packageNames.size() > 0) {
                                FoldManager.getInstance().launchAutoFoldRightaway();
                                String order = ButtonTagUtils.wrapperReverseTagForKey(builtTagString);
                                LaunchUtils.launchAddShortcut(getApplicationContext(), order);
                            }
                        }

                        scheduleShrink();
                    } else if (v.getId() == R.id.removeLayout) {
                        // On the remove target, the dialog lists the affected apps: only the inner
                        // app for INNER, or every package in the slot otherwise, preferring the
                        // cached AppEntry label. A two-app folder yields the header, a blank line,
                        // then a line of the form "- A" and a line of the form "- B", each
                        // indented.
                        String message = getString(R.string.msg_remove_from_shortcut) + "\n";
                        ArrayList<String> packageNames;
                        if (from == DragManager.DRAG_MODE.INNER) {
                            packageNames = new ArrayList<>();
                            packageNames.add(innerTag);
                        } else {
                            packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(buttonTag);
                        }

                        for (int i = 0; i < packageNames.size(); i++) {
                            AppEntry ssyAppInfo = AppListManager.getInstance().getSsyAppInfo(packageNames.get(i));
                            String labelName = (ssyAppInfo == null) ? ApplicationUtils.getLabelName(getApplicationContext(), packageNames.get(i)) : ssyAppInfo.getLabelName();
                            message = String.format(Locale.getDefault(), "%s\n   - %s", message, labelName);
                        }

                        // The values are copied into final locals because the dialog callback runs
                        // after this method has returned.
                        final DragManager.DRAG_MODE modeCopy = from;
                        final JSONObject objectCopy = dragObject;
                        final String buttonTagCopy = buttonTag;

                        Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(
                                getApplicationContext(),
                                InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                                message,
                                getString(R.string.label_ok),
                                getString(R.string.label_cancel),
                                new InvisibleActivity.DialogListener() {
                                    @Override
                                    public void onPositive(InvisibleActivity activity) {
                                        // For INNER, OK takes the app out of the folder as it is
                                        // stored now and saves the shorter list. The third
                                        // argument of setNewShortcut is true when the app sat at
                                        // index 4 or later, so removing the fifth app passes true
                                        // and removing the first passes false. Other sources clear
                                        // the whole slot. Either way a preference backup is
                                        // written and the auto fold restarts.
                                        if (modeCopy == DragManager.DRAG_MODE.INNER) {
                                            String packageName = objectCopy.optString(AppConstants.DRAG_JSON_KEY_INNER_TAG);
                                            String key = ButtonTagUtils.wrapperReverseTagForKey(objectCopy.optString(AppConstants.DRAG_JSON_KEY_BUTTON));
                                            String value = AppPreferences.getInstance().getString(key);
                                            String tag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(key, value);
                                            ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(tag);
                                            int removeIndex = packageNames.indexOf(packageName);
                                            if (removeIndex >= 0) {
                                                packageNames.remove(packageName);
                                                ShortcutManager.getInstance().setNewShortcut(key, packageNames, (removeIndex >= 4));
                                            }
                                        } else {
                                            String key = ButtonTagUtils.wrapperReverseTagForKey(buttonTagCopy);
                                            ShortcutManager.getInstance().clearShortcut(key);
                                        }
                                        AppPreferences.getInstance().createPrefBackup();
                                        FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                                    }

                                    @Override
                                    public void onNegative(InvisibleActivity activity) {
                                    }

                                    @Override
                                    public void onDismiss(InvisibleActivity activity) {
                                    }
                                }
                        );
                        IntentUtils.launchIntentWithFlags(getApplicationContext(), invisibleActivityIntent, false);

                        scheduleShrink();
                    } else if (v.getId() == R.id.detailsLayout) {
                        // On the details target, MAIN opens app details only for a single-app
                        // slot, so a folder does nothing. PREV and INNER open details for the
                        // dragged app.
                        switch (from) {
                            case MAIN:
                                ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(buttonTag);
                                if (packageNames != null && packageNames.size() == 1) {
                                    String packageName = packageNames.get(0);
                                    if (!TextUtils.isEmpty(packageName)) {
                                        IntentUtils.launchApplicationDetailsIntent(this, packageName, true);
                                    }
                                }
                                break;
                            case PREV:
                            case INNER:
                                IntentUtils.launchApplicationDetailsIntent(this, innerTag, true);
                                break;
                        }
                        scheduleShrink();
                    } else if (v.getId() == R.id.deleteLayout) {
                        // The delete target mirrors the details target but opens the delete intent
                        // for the app.
                        switch (from) {
                            case MAIN:
                                ArrayList<String> packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(buttonTag);
                                if (packageNames != null && packageNames.size() == 1) {
                                    String packageName = packageNames.get(0);
                                    if (!TextUtils.isEmpty(packageName)) {
                                        IntentUtils.launchApplicationDeleteIntent(this, packageName, true);
                                    }
                                }
                                break;
                            case PREV:
                            case INNER:
                                IntentUtils.launchApplicationDeleteIntent(this, innerTag, true);
                                break;
                        }
                        scheduleShrink();
                    } else {
                        // The target slot is empty when nothing is stored under its key, and the
                        // result goes out as MSG_REPLACE_SHORTCUT. On an occupied slot a PREV source goes out
                        // as MSG_MERGE_SHORTCUT. Any other source goes to launchDragIntent along with the
                        // InvisibleActivity in front, which may be null.
                        if (TextUtils.isEmpty(AppPreferences.getInstance().getString(oldWidgetShortcutTag))) {
                            // The result JSON carries the raw decrypted payload and the target
                            // view's full tag. Single rows shrink right away here, because this
                            // path queues no delayed shrink.
                            try {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("drag", dragJsonString);
                                resultJson.put("target", tagString);

                                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                                    ShortcutManager.getInstance().shrink();
                                }

                                DragManager.getInstance().handleDragResult(AppConstants.MSG_REPLACE_SHORTCUT, resultJson.toString());
                            } catch (Exception e) {
                                LogUtils.error(e);
                            }
                        } else {
                            // Only PREV sources merge directly. MAIN and INNER drops onto an
                            // occupied slot go through launchDragIntent.
                            if (from == DragManager.DRAG_MODE.PREV) {
                                try {
                                    JSONObject resultJson = new JSONObject();
                                    resultJson.put("drag", dragJsonString);
                                    resultJson.put("target", tagString);

                                    if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                                        ShortcutManager.getInstance().shrink();
                                    }

                                    DragManager.getInstance().handleDragResult(AppConstants.MSG_MERGE_SHORTCUT, resultJson.toString());
                                } catch (Exception e) {
                                    LogUtils.error(e);
                                }
                            } else {
                                Activity runningForegroundActivity =
                                        ActivityManager2.getInstance()
                                                .getRunningForegroundActivity(InvisibleActivity.class);
                                LaunchUtils.launchDragIntent(getApplicationContext(), dragObject.toString(), tagString,
                                        runningForegroundActivity);
                            }
                        }
                    }
                    // The early returns above leave stopping the drag to DRAG_ENDED.
                    DragManager.getInstance().stopDrag();
                } else {
                    scheduleShrink();
                    FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                }

                break;

            default:
                break;
        }

        // Every event other than a rejected drop returns true. Returning true for DRAG_STARTED is
        // what keeps the later events of the drag coming to this view.
        return true;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return handleDragEvent(v, event);
    }

    @Override
    public void onShake() {
        handleShake();
    }

    /**
     * Ignored while the service is not running. The widget reappears after a lock when the
     * reappear setting is on. State checks restart for a visible, unfolded widget. A running
     * CameraActivity is finished, and the widget is centered when that setting is on.
     */
    @Override
    public void onScreenOn() {
        if (!ServiceManager.getInstance().isServiceRunning()) {
            return;
        }

        // Marks the screen as on before the checks below, which depend on ScreenHelper state.
        ScreenHelper.getInstance().setScreenOn(true);

        if (ScreenHelper.getInstance().isScreenLocked() && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_REAPPEAR)) {
            WidgetManager.getInstance().setVisibility(true);
        }

        StateChecker.getInstance().initializeStateCheckHandlers();
        if (WidgetManager.getInstance().isVisible()) {
            WidgetManager.getInstance().blinkWidget();
            if (!FoldManager.getInstance().isFolded()) {
                StateChecker.getInstance().startChecking();
            }
        }

        if (CameraFlashManager.getInstance().isFlashOn()) {
            // Here FLASH wins over SHOW, while onUserPresent checks SHOW first. handleShake's
            // FLASH case later falls through to SHOW when the widget is hidden.
            ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.FLASH);
        } else if (!WidgetManager.getInstance().isVisible() && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE)) {
            ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.SHOW);
        }

        Activity foregroundActivity = ActivityManager2.getInstance().getRunningActivity(CameraActivity.class);
        if (foregroundActivity != null) {
            foregroundActivity.finish();
        }

        CloudPrefManager.getInstance().wakeup();

        if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_CENTER_WIDGET)) {
            WidgetManager.getInstance().centerWidget();
        }

        WidgetManager.getInstance().updateMediaVolumeTick();
    }

    /**
     * Ignored while the service is not running. It resets the previous-app button, stops the state
     * checks and the auto fold, and keeps shake active only in FLASH mode so that a shake can
     * still turn off the flash. It closes open overlays and every activity except CameraActivity,
     * then sets the should-center flag, which OnTouchStarted clears.
     */
    @Override
    public void onScreenOff() {
        if (!ServiceManager.getInstance().isServiceRunning()) {
            return;
        }

        PrevAppManager.getInstance().resetPrevButton(true);

        StateChecker.getInstance().stopChecking();

        FoldManager.getInstance().pauseAutoFold();

        if (ShakeManager.getInstance().getShakeType() != ShakeManager.SHAKE_TYPE.FLASH) {
            ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.NONE);
        }

        // The folder, the previous-app list and the expanded rows are closed only when
        // shouldFinishInvisible reports that the invisible host needs finishing.
        if (FolderManager.getInstance().shouldFinishInvisible()) {
            FolderManager.getInstance().close();
            PrevAppManager.getInstance().hide();
            ShortcutManager.getInstance().shrink();
        }

        // Date handling is also triggered on every screen off through
        // SystemEventMonitor.notifyDateChanged.
        SystemEventMonitor.notifyDateChanged();

        ActivityManager2.getInstance().closeAllActivitiesExcept(CameraActivity.class);

        AppPreferences.getInstance().hasSubscribed();

        MovementManager.getInstance().setShouldCenterWidget(true);

        // The screen-off state is recorded last, after all the steps above.
        ScreenHelper.getInstance().setScreenOn(false);
    }

    /**
     * Shares handleShake's lock. SHOW is chosen first when the widget is hidden and shake-to-show
     * is on, then FLASH when the flash is lit; otherwise shake is turned off.
     */
    @Override
    synchronized public void onUserPresent() {
        if (!WidgetManager.getInstance().isVisible() && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE)) {
            ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.SHOW);
            return;
        }

        if (CameraFlashManager.getInstance().isFlashOn()) {
            ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.FLASH);
            return;
        }

        ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.NONE);
    }

    /**
     * Updates the battery text and the charging icon, and does nothing until the widget view
     * exists. A negative level or plugged value leaves that part unchanged, and plugged 0 means
     * not charging. A level of 15 or less marks VibrationUtils as low battery.
     */
    @Override
    public void onBatteryChanged(int level, int plugged) {
        String levelBatteryText = level + "%";

        boolean charging = (plugged != 0);

        if (WidgetManager.getInstance().isWidgetViewCreated()) {
            TextView tvLevel = (TextView)WidgetManager.getInstance().getWidgetView().findViewById(R.id.tvBattery);
            ImageView ivCharge = (ImageView)WidgetManager.getInstance().getWidgetView().findViewById(R.id.widget_iv_battery_charge);

            int noPadding = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_6);
            int padding = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_12);

            // A level of 100 shows AppConstants.STR_MAX_BATTERY at 0.6 size, with the scaled dp_12
            // top padding instead of dp_6.
            if(tvLevel != null && level >= 0) {
                if (level == 100) {
                    String level100Text = AppConstants.STR_MAX_BATTERY;
                    SpannableString spRatio = new SpannableString(level100Text);
                    spRatio.setSpan(new RelativeSizeSpan(0.6f), 0, level100Text.length(), 0);
                    tvLevel.setText(spRatio);
                } else {
                    // For level 57 the text 57% has length 3, so the half-size span covers index 2
                    // to 3, the percent sign only.
                    SpannableString spRatio = new SpannableString(levelBatteryText);
                    spRatio.setSpan(new RelativeSizeSpan(0.5f), levelBatteryText.length() - 1, levelBatteryText.length(), 0);
                    tvLevel.setText(spRatio);
                }

                tvLevel.setPadding(tvLevel.getPaddingLeft(), (level == 100) ? padding : noPadding, tvLevel.getPaddingRight(), tvLevel.getPaddingBottom());

                VibrationUtils.setLowBattery(level <= 15);
            }

            if(ivCharge != null && plugged >= 0) {
                // Visibility is set only when it differs, so repeated battery broadcasts leave the
                // icon alone.
                if (charging && ivCharge.getVisibility() == View.GONE) {
                    ivCharge.setVisibility(View.VISIBLE);
                } else if (!charging && ivCharge.getVisibility() == View.VISIBLE) {
                    ivCharge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only when updateDateText returns true do the grace notification, the daily preference upload
     * and the daily purchase check run. The grace notification is skipped while the notice dialog
     * is pending or once grace is over.
     */
    @Override
    public void onDateChanged() {
        if(WidgetManager.getInstance().updateDateText()) {
            if (!GraceManager.getInstance().shouldShowNotiDialog()) {
                if(!GraceManager.getInstance().isGraceOver()) {
                    NotificationHelper.showGraceOneshotNotification(this);
                }
            }
            CloudPrefManager.getInstance().uploadPreferences(AppConstants.PREF_UPLOAD_PREFIX_DAILY, null);
            BillingManager.getInstance().checkPurchaseDaily();
        }

        // The active date is updated on every call, even when updateDateText returned false.
        CloudPrefManager.getInstance().updateActiveDate();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        if(!ServiceManager.getInstance().isServiceRunning()) {
            return;
        }

        // Checked again after 5 s. Earlier requests are not removed, but each MSG_NETWORK_CHANGED re-reads the
        // network and acts only on a change, so repeats are harmless.
        HandlerUtils.sendHandlerMesageDelayed(ServiceManager.getInstance().getHandler(), AppConstants.MSG_NETWORK_CHANGED, null, null, 5000);
    }

    /**
     * Runs on the thread of the Handler created in onCreate. Every message returns true, so it
     * counts as handled and the Handler's own handleMessage is not called.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case AppConstants.MSG_APPS_SELECTED:
                if(message.obj != null) {
                    String shortcutPackage = message.obj.toString();
                    ShortcutManager.getInstance().updateShortcut(shortcutPackage);
                    WidgetManager.getInstance().updateBadgeCount();
                }
                // MSG_APPS_SELECTED: obj is an optional package whose shortcut is refreshed. The view is
                // unfolded either way.
                FoldManager.getInstance().setFoldView(false);
                break;

            case AppConstants.MSG_SETTING_UPDATED_TEMP:
            case AppConstants.MSG_SETTING_UPDATED:
                if (WidgetManager.getInstance().getWidgetView() != null) {
                    message.getData();
                }
                break;

            case AppConstants.MSG_FOLD:
                // Fold requests are ignored while the widget is invisible.
                if(WidgetManager.getInstance().isVisible()) {
                    FoldManager.getInstance().launchAutoFoldRightaway();
                }
                break;

            case AppConstants.MSG_FOLD_OR_HIDE:
                if(WidgetManager.getInstance().isVisible()) {
                    FoldManager.getInstance().launchAutoFoldOrHideRightaway();
                }
                break;

            case AppConstants.MSG_FOLD_IN_DELAY: {
                // obj is an Integer flag. A value of 1 passes true to launchAutoFoldOrHideInDelay;
                // any other value, or a missing obj (read as -1), passes false.
                int delay = (message.obj != null) ? (Integer)message.obj : -1;

                // && binds tighter than ||, so this reads as (delay == 1 and a MSG_FOLD_OR_HIDE message is
                // pending) or dragging or touching. An active drag or touch always blocks the fold
                // timer, but a pending MSG_FOLD_OR_HIDE only blocks it when delay is 1.
                if(delay == 1 && HandlerUtils.hasMessages(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD_OR_HIDE)
                        || DragManager.getInstance().isDragging() || MovementManager.getInstance().isTouchStarted()) {
                    break;
                }
                FoldManager.getInstance().launchAutoFoldOrHideInDelay(delay == 1);
                break;
            }

            case AppConstants.MSG_APP_REPLACED:
            case AppConstants.MSG_APP_REMOVED: {
                String packageName = (message.obj != null) ? message.obj.toString() : null;
                if (packageName != null) {
                    // MSG_APP_REPLACED and MSG_APP_REMOVED share this handler. MSG_APP_REMOVED passes true as
                    // the second argument.
                    WidgetManager.getInstance().checkForReplacedOrRemoved(packageName, message.what == AppConstants.MSG_APP_REMOVED);
                }
                break;
            }

            // Added packages only refresh the camera list, while replaced and removed ones go
            // through the case above.
            case AppConstants.MSG_APP_ADDED:
                CameraFlashManager.getInstance().refreshCameraList();
                break;

            case AppConstants.MSG_APPEAR:
                WidgetManager.getInstance().setVisibility(true);
                FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                break;

            // Folder sorting runs on a new thread so that it does not hold up the handler thread.
            case AppConstants.MSG_APP_LIST_INIT_DONE:
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FolderManager.getInstance().sortContent();
                    }
                })).start();
                break;

            case AppConstants.MSG_REMOVE_PREV:
                WidgetManager.getInstance().removePrevButton();
                break;

            case AppConstants.MSG_PAUSE_AUTO_FOLD:
                FoldManager.getInstance().pauseAutoFold();
                break;

            case AppConstants.MSG_MEDIA_VOLUME:
                WidgetManager.getInstance().updateMediaVolumeTick();
                break;

            // Closes the folder and the previous-app list, shrinks expanded single rows unless a
            // drag is in progress, then restarts the auto fold.
            case AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS:
                if(FolderManager.getInstance().isOpened()) {
                    FolderManager.getInstance().close();
                }

                if(PrevAppManager.getInstance().isShowing()) {
                    PrevAppManager.getInstance().hide();
                }

                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW) && ShortcutManager.getInstance().isExpanded()) {
                    if(!DragManager.getInstance().isDragging()) {
                        ShortcutManager.getInstance().shrink();
                    }
                }

                FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                break;

            // All four drag results share one path. obj carries the JSON string that is passed on
            // to DragManager.handleDragResult, and the auto fold restarts even without a payload.
            case AppConstants.MSG_SWITCH_SHORTCUT:
            case AppConstants.MSG_REPLACE_SHORTCUT:
            case AppConstants.MSG_MERGE_SHORTCUT:
            case AppConstants.MSG_MERGE_CANCEL: {
                String result = (message.obj != null) ? message.obj.toString() : null;
                if(result != null) {
                    DragManager.getInstance().handleDragResult(message.what, result);
                }

                FoldManager.getInstance().launchAutoFoldOrHideInDelay();
                break;
            }

            case AppConstants.MSG_NOTIFICATION_ADDED: {
                // obj is an Integer position. Any non-negative value refreshes the badges, and a
                // missing obj counts as -1.
                int pos = (message.obj != null) ? (Integer)message.obj : -1;
                if(pos >= 0) {
                    WidgetManager.getInstance().updateBadgeCount();
                }
                break;
            }

            case AppConstants.MSG_CLEAR_BADGE: {
                String packageName = (message.obj != null) ? message.obj.toString() : null;
                if(packageName != null && BadgeManager.getInstance().clearSingleBadgeCount(packageName)) {
                    WidgetManager.getInstance().updateBadgeCount();
                }
                break;
            }

            case AppConstants.MSG_UPDATE_BADGE_COUNT:
                WidgetManager.getInstance().updateBadgeCount(true);
                break;

            // The first selected app, or null when none is selected, goes to the phone button, and
            // then the widget unfolds.
            case AppConstants.MSG_UPDATE_TELEPHONY: {
                String packageName = null;

                if(!AppListManager.getInstance().getSelectedApps().isEmpty()) {
                    packageName = AppListManager.getInstance().getSelectedApps().get(0);
                }

                WidgetManager.getInstance().updateTelephonyButton(packageName);
                FoldManager.getInstance().setFoldView(false);
                break;
            }

            case AppConstants.MSG_WIDGET_SET_ALPHA:
                WidgetManager.getInstance().handleAlphaMsg();
                break;

            // The widget is rebuilt with createWidget(true). A failure is handled as in onCreate,
            // with a toast and a kill, but without messaging MainActivity.
            case AppConstants.MSG_WIDGET_BLINK: {
                try {
                    WidgetManager.getInstance().createWidget(true);
                } catch (Exception e) {
                    LogUtils.error(e);
                    ToastUtils.showToastLong(getApplicationContext(), getString(R.string.msg_toast_draw_overlay_permission));
                    ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.NONE);
                }
                break;
            }

            // Acts only when the state differs from the flag stored in ServiceManager, and only a
            // lost connection shows a warning.
            case AppConstants.MSG_NETWORK_CHANGED: {
                boolean isConnected = NetworkUtils.isNetworkAvailable();
                if (isConnected != ServiceManager.getInstance().isNetworkConnected()) {
                    ServiceManager.getInstance().setNetworkConnected(isConnected);
                    if (!isConnected) {
                        ToastUtils.showToastLong(this, getString(R.string.msg_toast_no_network_warning));
                    }
                }
                break;
            }

            // This is the message that scheduleShrink posts 75 ms ahead; it shrinks the rows only
            // in single-row mode.
            case AppConstants.MSG_MERGE_ENDED:
                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                    ShortcutManager.getInstance().shrink();
                }
                break;

            default:
                break;
        }

        return true;
    }

}
