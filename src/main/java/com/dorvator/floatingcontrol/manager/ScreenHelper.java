/*
 * Keeps screen state for the service in static fields behind a lazily created singleton: a
 * resolution recorded by the caller, power and keyguard queries, and rescaling of points between
 * portrait and landscape. initialize must supply the Service first, because isScreenOn and both
 * rescaling methods dereference it without a null check; only isScreenLocked guards against a
 * missing service.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.dorvator.floatingcontrol.utils.VersionUtils;

public final class ScreenHelper {

    private static Service service;
    private static int screenWidth;
    private static int screenHeight;
    private static ScreenHelper instance;
    private static boolean screenOnFlag = true;

    /**
     * Stores whatever the caller passes; the getters below return 0 until this has been called.
     */
    public final void setScreenRes(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    public final boolean isScreenOn() {
        PowerManager pm = (PowerManager)service.getSystemService(Context.POWER_SERVICE);

        try {
            // API 20 (KITKAT_WATCH) and later use isInteractive, older releases use the screen-on
            // query; any exception is reported as screen off.
            return VersionUtils.getVersion() >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isScreenLocked() {
        if(service == null)
            return false;
        KeyguardManager myKM = (KeyguardManager)service.getSystemService(Context.KEYGUARD_SERVICE);
        // Counts as locked when the screen is off or the keyguard restricts input, so a dark but
        // unlocked screen also returns true.
        return !isScreenOn() || myKM.inKeyguardRestrictedInputMode();
    }

    // Rescales a point from landscape dimensions to portrait dimensions
    public final Point getPortraitPos(int x, int y) {
        DisplayMetrics dm = service.getResources().getDisplayMetrics();
        // Short side becomes width and long side height whatever the current orientation. On a
        // 1080x1920 display, (960, 540) gives scales 960/1920 and 540/1080, both 0.5, so the
        // result is (540, 960); the int casts truncate any fraction.
        int width = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        int height = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        float scaleX = (float)x / (float)height;
        float scaleY = (float)y / (float)width;
        return new Point((int)((float)width * scaleX), (int)((float)height * scaleY));
    }

    // Rescales a point from portrait dimensions to landscape dimensions
    public final Point getLandPos(int x, int y) {
        DisplayMetrics dm = service.getResources().getDisplayMetrics();
        // Mirror of the portrait case with the long side as width: on 1080x1920, (540, 960) scales
        // by 540/1080 and 960/1920 to give (960, 540).
        int width = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        int height = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        float scaleX = (float)x / (float)height;
        float scaleY = (float)y / (float)width;
        return new Point((int)((float)width * scaleX), (int)((float)height * scaleY));
    }

    public static ScreenHelper getInstance() {
        if(instance == null) {
            instance = new ScreenHelper();
        }
        return instance;
    }

    public final void initialize(Service context) {
        service = context;
    }

    public final void cleanUp(boolean force) {
    }

    public final void setScreenOn(boolean on) {
    }
}
