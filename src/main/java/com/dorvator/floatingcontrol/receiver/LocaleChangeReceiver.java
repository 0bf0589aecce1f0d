/*
 * Restarts the running floating service after the device locale changes, first telling the user
 * with a toast. Nothing happens while the service is stopped.
 */
package com.dorvator.floatingcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.utils.ToastUtils;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppConstants.initialize(context);
        if (!ServiceManager.getInstance().isServiceRunning())
            return;

        // Only the locale broadcast leads to a restart. Any other action delivered here is
        // ignored.
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            ToastUtils.showToast(context, context.getString(R.string.msg_toast_locale_changed));
            ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.RESTART);
        }
    }
}
