/*
 * Turns Build.VERSION.SDK_INT checks into feature checks; every isAbove method compares with >=,
 * so the named version itself counts. hasUsageAccessRight asks AppOpsManager for usage stats
 * access only where needsUsageRights says it applies.
 */
package com.dorvator.floatingcontrol.utils;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * SDK version dependent utils
 */
public final class VersionUtils {

    /**
     * Below Lollipop returns true without checking. Only MODE_ALLOWED counts, so MODE_DEFAULT or
     * any lookup failure gives false.
     */
    @SuppressLint("NewApi")
    public static boolean hasUsageAccessRight(Context context) {
        if (needsUsageRights()) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager)
                        context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tied to the same Lollipop check as needsUsageRights, inverted.
     */
    public static boolean shouldRemoveBlink() {
        return !isAboveLollipop();
    }

    public static boolean useNotification() {
        return isAboveKitkat();
    }

    public static boolean shouldCheckRuntimePermissions() {
        return isAboveMarshmallow();
    }

    public static boolean isAboveNougat() {
        return (getVersion() >= Build.VERSION_CODES.N);
    }

    public static boolean isAboveMarshmallow() {
        return (getVersion() >= Build.VERSION_CODES.M);
    }

    public static boolean isAboveLollipop() {
        return (getVersion() >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAboveKitkat() {
        return (getVersion() >= Build.VERSION_CODES.KITKAT);
    }

    public static int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean needsUsageRights() {
        if (isAboveLollipop()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True from Nougat on, matching isAboveNougat.
     */
    public static boolean needsDoNotDisturbRights() {
        if (isAboveNougat()) {
            return true;
        } else {
            return false;
        }
    }

}
