/*
 * Wraps Firebase Remote Config in a lazily created singleton that loads in-app defaults, fetches
 * server values, and compares the server's subscription flag with the built-in
 * AppConstants.USE_SUBSCRIPTION. initialize must run before fetchRemoteConfig so the flag's key is
 * read from resources. A mismatch after a successful fetch asks ServiceManager to restart the
 * service, and cleanUp drops both references so getInstance builds a fresh one.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.utils.LogUtils;

public final class RemoteConfigManager {

    /**
     * Resource-defined name of the subscription flag; it stays null until initialize runs.
     */
    public static String KEY_USE_SUBSCRIPTION;
    private static com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    public final boolean getBoolean(String key) {
        return remoteConfig.getBoolean(key);
    }

    private static RemoteConfigManager instance;

    private static Service service;

    public static RemoteConfigManager getInstance() {
        if(instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /**
     * remoteConfig is static, so each construction, including the one after cleanUp, replaces the
     * shared reference and reapplies the XML defaults.
     */
    public RemoteConfigManager() {
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    public final void fetchRemoteConfig() {

        LogUtils.error("fetch!");

        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public final void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // cleanUp may have nulled the shared config while the fetch was in flight, so
                    // the callback stops here instead of using it.
                    if(remoteConfig == null) {
                        return;
                    }
                    // Fetched values only take effect once activated, so the flag check below sees
                    // the newly fetched set.
                    remoteConfig.activateFetched();
                    LogUtils.error("fetched : " + getBoolean(KEY_USE_SUBSCRIPTION));
                    // Restart the service when the remote subscription flag differs from the built-in one
                    if(getBoolean(KEY_USE_SUBSCRIPTION) != AppConstants.USE_SUBSCRIPTION) {
                        ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.RESTART);
                    }
                } else {
                    LogUtils.error(task.getException());
                }
            }
        });
    }

    public final void initialize(Service svc) {
        service = svc;
        KEY_USE_SUBSCRIPTION = svc.getString(R.string.consts_pref_server_use_subscription);
    }

    public final void cleanUp(boolean force) {
        remoteConfig = null;
        instance = null;
    }
}
