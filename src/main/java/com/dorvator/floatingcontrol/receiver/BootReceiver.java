package com.dorvator.floatingcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.utils.LaunchUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Constants and preferences are set up first because a receiver can be the first component
        // started in the process.
        AppConstants.initialize(context);
        // "Start on boot" is on unless the user turned it off.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_BOOT_UP, true)) {
            LaunchUtils.showService(context);
        }
    }
}
