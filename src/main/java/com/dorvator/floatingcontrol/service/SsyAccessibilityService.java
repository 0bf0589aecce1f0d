/*
 * Accessibility service used only so that static helpers can trigger the system Home and Recents
 * actions. The live instance sits in a static field from connection until destruction. Each helper
 * first checks the permission through LaunchUtils and then acts only if that field is set. The
 * class also opens the system accessibility settings and reads the secure settings to tell whether
 * this service is enabled.
 */
package com.dorvator.floatingcontrol.service;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

public class SsyAccessibilityService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy. While it is null, the global actions are
     * skipped.
     */
    public static SsyAccessibilityService service;

    public SsyAccessibilityService() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        service = this;
    }

    @Override
    public void onDestroy() {
        service = null;
    }

    public static void showRecents() throws Exception {
        LaunchUtils.checkPermission(MainApplication.getContext(), InvisibleActivity.MODE.DIALOG_ACCESSIBILITY, new LaunchUtils.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                LogUtils.error("servi : " + service);
                if (service != null) {
                    service.performGlobalAction(GLOBAL_ACTION_RECENTS);
                }
            }
        });
    }

    public static void showHome() {
        LaunchUtils.checkPermission(MainApplication.getContext(), InvisibleActivity.MODE.DIALOG_ACCESSIBILITY, new LaunchUtils.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                if (service != null) {
                    service.performGlobalAction(GLOBAL_ACTION_HOME);
                }
            }
        });
    }

    public static void launchSettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK is required because the settings screen is started from the application
        // context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getContext().startActivity(intent);
    }

    /**
     * Splits the colon-separated list of enabled services and compares each parsed component name
     * with this class's component. A missing setting or no match gives false.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        ComponentName expectedComponentName = new ComponentName(context, SsyAccessibilityService.class);

        String enabledServicesSetting = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            // unflattenFromString gives null for an entry not in package/class form, and such
            // entries are skipped.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }
}
