/*
 * Logging helpers with a debug-level enum, a tag taken from the package name, and a stored
 * Context. error(Throwable) reports the throwable to Firebase Crash reporting. The string
 * overloads only pass their level to checkMode.
 */
package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class LogUtils {

    public enum DebugMode {
        DEBUG(0x00), INFO(0x01), ERROR(0x02), EXCEPTION(0x03);

        private int value;

        private DebugMode(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        /**
         * Maps an int back to its level, and returns DEBUG for any unmatched value, so 9 gives
         * DEBUG.
         */
        public static DebugMode toMapMode(int i) {
            for (DebugMode mode : DebugMode.values()) {
                if (mode.getValue() == i) {
                    return mode;
                }
            }
            return DebugMode.DEBUG;
        }
    }

    /**
     * Keeps the text after the last dot, so "com.dorvator.floatingcontrol" gives "floatingcontrol".
     */
    public static final String TAG = "com.dorvator.floatingcontrol".substring("com.dorvator.floatingcontrol".lastIndexOf(".") + 1);

    private static Context context;
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.getDefault());
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Stores the Context in a static field shared by every caller, and a later call replaces it.
     */
    public static void initialize(Context mContext) {
        context = mContext;
    }

    public static void debug(final String msg) {
        checkMode(DebugMode.DEBUG);
    }

    public static void error(final String msg) {
        checkMode(DebugMode.ERROR);
    }

    private static void checkMode(DebugMode mode) {
        try {
            switch (mode) {
                case DEBUG:
                    break;
                case INFO:
                case ERROR:
                case EXCEPTION:
                    break;
            }
        } catch (Exception e) {
            // Nothing
        }
    }

    /**
     * Each call sends the throwable to Firebase Crash reporting. LaunchUtils uses it for failures
     * such as a failed home or recents action.
     */
    public static void error(Throwable throwable) {
        Log.getStackTraceString(throwable);
        checkMode(DebugMode.EXCEPTION);
        FirebaseCrash.report(throwable);
    }

    public static void logCallStack() {
    }
}
