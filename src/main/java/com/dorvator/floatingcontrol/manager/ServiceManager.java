/*
 * Starts and stops all managers of the floating widget service as one unit, keeping the service,
 * its message handler and a running flag in static fields. initialize stores the service,
 * initializes each manager in a fixed order, registers a settings observer and starts state
 * checking. cleanUp reverses this and releases more on full destruction. killService records what
 * should follow the stop, stops the service, and for NONE ends the process. setHandler must be
 * called before initialize, because initialize posts to that handler.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.os.Handler;
import android.provider.Settings;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.SystemEventMonitor;
import com.dorvator.floatingcontrol.view.VolumeObserver;

public final class ServiceManager {
    
    /**
     * Read after the stop through getPostKillAction; RECOVER and RESTART both only stop the
     * service here.
     */
    public enum POST_FINISH_ACTION {
         NONE, RESTART, RECOVER
    }
    
    private static ServiceManager instance = null;
    private static Service service = null;
    private static boolean serviceRunning = false;
    private static POST_FINISH_ACTION postKillAction = POST_FINISH_ACTION.NONE;
    public Service getService () {
        return service;
    }
    
    private static VolumeObserver settingsObserver;
    
    
    /**
     * Set through setHandler and used for the delayed AppListManager start and for the fold
     * messages that cleanUp removes; full destruction sets it to null.
     */
    private static Handler handler;

    public void setHandler (Handler hand) {
        handler = hand;
    }
    public Handler getHandler () {
        return handler;
    }

    /**
     * Evaluated once, when the class loads. Later changes only arrive through
     * setNetworkConnected.
     */
    private static boolean networkConnected = NetworkUtils.isNetworkAvailable();
    public boolean isNetworkConnected () {
        return networkConnected;
    }
    public void setNetworkConnected (boolean connected) {
        networkConnected = connected;
    }

    public static ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }
    
    /**
     * Needs a handler set through setHandler, because postDelayed below uses it, and a previous
     * full destruction leaves it null.
     */
    public void initialize (Service serv) {
        serviceRunning = true;
        service = serv;
        // Reset so that a new run starts with no pending post-stop action.
        postKillAction = POST_FINISH_ACTION.NONE;
        AnalyticsManager.getInstance().initialize(service);
        CloudPrefManager.getInstance().initialize(service);
        WidgetSizeManager.getInstance().initialize(service);
        BillingManager.getInstance().initialize(service);
        RemoteConfigManager.getInstance().initialize(service);
        GraceManager.getInstance().initialize(service);
        ShakeManager.getInstance().initialize(service);
        AppPreferences.getInstance().initialize(service);
        BadgeManager.getInstance().initialize(service);
        CameraFlashManager.getInstance().initialize(service);
        DragManager.getInstance().initialize(service);
        FoldManager.getInstance().initialize(service);
        MovementManager.getInstance().initialize(service);
        PrevAppManager.getInstance().initialize(service);
        ProgressManager.getInstance().initialize(service);
        ScreenHelper.getInstance().initialize(service);
        ShortcutManager.getInstance().initialize(service);
        FolderManager.getInstance().initialize(service);
        StateChecker.getInstance().initialize(service);
        WidgetManager.getInstance().initialize(service);
        RecordingManager.getInstance().initialize(service);
        DrawableCache.getInstance().initialize(service);
        // Watches all of Settings.System, including sub-URIs, using a handler on the current
        // thread; cleanUp unregisters it.
        settingsObserver = new VolumeObserver(service, new Handler());
        service.getContentResolver().registerContentObserver  (Settings.System.CONTENT_URI, true, settingsObserver);
        // AppListManager is initialized 10 ms later on the handler, after all the initializations
        // above have returned.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                AppListManager.getInstance().initialize(service);
            }
        }, 10);
        
        // The state check handlers must be set up before checking starts.
        StateChecker.getInstance().initializeStateCheckHandlers();
        StateChecker.getInstance().startChecking();
    }

    /**
     * Closes all activities unless keepActivitiesAlive is true, then runs cleanUp.
     */
    public void cleanupWrapper (boolean fullDestruction, boolean keepActivitiesAlive) {
        if (!keepActivitiesAlive) {
            ActivityManager2.getInstance().closeAllActivities();  
        }
        cleanUp(fullDestruction);
    }
    
    /** Cleans up all managers. If fullDestruction is true, the service is
     * also marked as stopped and the remaining references are released.
     * 
     * @param fullDestruction
     */
    public void cleanUp (boolean fullDestruction) {
        
        // The progress timer and the state checks stop before the managers they read are cleaned
        // up.
        ProgressManager.getInstance().stop();
        StateChecker.getInstance().stopChecking();

        // Unregistering needs the service, so it is skipped when no service was set.
        if (service != null)
            service.getContentResolver().unregisterContentObserver(settingsObserver);

        // Stop fold timer and others
        HandlerUtils.removeHandlerMessage(getHandler(), AppConstants.MSG_FOLD);
        HandlerUtils.removeHandlerMessage(getHandler(), AppConstants.MSG_FOLD_OR_HIDE);
        HandlerUtils.removeHandlerMessage(getHandler(), AppConstants.MSG_FOLD_IN_DELAY);
        HandlerUtils.removeCallbacks(getHandler());

        AnalyticsManager.getInstance().cleanUp(fullDestruction);
        CloudPrefManager.getInstance().cleanUp(fullDestruction);
        BillingManager.getInstance().cleanUp(fullDestruction);
        
        BadgeManager.getInstance().cleanUp(fullDestruction);
        CameraFlashManager.getInstance().cleanUp(fullDestruction);
        DragManager.getInstance().cleanUp(fullDestruction);
        PrevAppManager.getInstance().cleanUp(fullDestruction);
        FoldManager.getInstance().cleanUp(fullDestruction);
        ProgressManager.getInstance().cleanUp(fullDestruction);
        ScreenHelper.getInstance().cleanUp(fullDestruction);
        FolderManager.getInstance().cleanUp(fullDestruction);
        ShortcutManager.getInstance().cleanUp(fullDestruction);
        GraceManager.getInstance().cleanUp(fullDestruction);
        ShakeManager.getInstance().cleanUp(fullDestruction);
        MovementManager.getInstance().cleanUp(fullDestruction);
        StateChecker.getInstance().cleanUp(fullDestruction);
        WidgetManager.getInstance().cleanUp(fullDestruction);

        RecordingManager.getInstance().cleanUp(fullDestruction);
        RemoteConfigManager.getInstance().cleanUp(fullDestruction);
        DrawableCache.getInstance().cleanUp(fullDestruction);
        
        // The notification is removed on both partial and full cleanup.
        NotificationHelper.removeNotification(service);

        // Only full destruction marks the service as stopped, after which killService returns at
        // once until initialize runs again.
        if (fullDestruction) {
            serviceRunning = false;
            AppListManager.getInstance().clearInstance(true);
            MainApplication.resetAll();

            // Exceptions from unregistering receivers are swallowed, so the releases below still
            // run.
            try {
                SystemEventMonitor.unregisterReceivers(service.getApplicationContext());
            }
            catch (Exception e) {
                
            }
            // The handler is dropped here, so setHandler must be called again before the next
            // initialize.
            ServiceManager.getInstance().setHandler(null);
            CloudPrefManager.getInstance().cleanup();
            AuthManager.getInstance().cleanup();
        }
    }

    /** Finish the service.
     * @param action What to do after the service is stopped
     */
    public void killService(final POST_FINISH_ACTION action) {
        // Returns at once when the service is not running, so a repeated call after a full
        // destruction does nothing.
        if (!ServiceManager.getInstance().isServiceRunning()) {
            return;
        }
        // Rows are reset only when a restart or recovery follows and the single-row setting is on.
        if (action != POST_FINISH_ACTION.NONE
            && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                ShortcutManager.getInstance().resetRows(); 
        }
        ActivityManager2.getInstance().closeAllActivities();
        MovementManager.getInstance().setPreventClick(false);// Free to click now
        // Stored before stopping, so getPostKillAction returns it while the service shuts down.
        this.postKillAction = action;
        switch (action) {
            case NONE:
                // NONE backs up the preferences, stops the service either through the service
                // itself or, with no service, through MainActivity's intent, and then ends the
                // process.
                AppPreferences.getInstance().createPrefBackup();
                if (service != null) {
                    service.stopSelf();
                }
                else {
                    MainApplication.getContext().stopService(MainActivity._serviceIntent);
                }
                exit();
                break;
            case RECOVER:
                /* fall-through to restart*/
            case RESTART:
                // Needs a non-null service; unlike NONE, this branch has no stopService path and
                // does not end the process.
                service.stopSelf();
                break;
        }
    }
    
    public boolean isServiceRunning() {
        return serviceRunning;
    }
    
    private void exit() {
        // Runs pending finalizers, then System.exit(0) ends the whole process, so the break after
        // exit() in killService is never reached.
        System.runFinalization();
        System.exit(0);
    }
    
    public POST_FINISH_ACTION getPostKillAction() {
        return postKillAction;
    }
   
}
