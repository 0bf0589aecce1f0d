/*
 * Keeps the running Application object and a few process-wide UI objects in static fields, so
 * other code can reach them without a Context. It also installs a crash handler that logs the
 * error, schedules a restart and ends the process. onCreate must run first: it publishes instance,
 * which getContext() and the orientation-based drawer getters dereference, and then initializes
 * AppConstants with it. Two drawer views are held, primary and secondary, and are picked either by
 * an explicit flag or by the current orientation. resetAll drops both drawer views and the
 * shortcut adapter.
 */
package com.dorvator.floatingcontrol.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.adapter.ShortcutAdapter;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.Map;

public class MainApplication extends Application {

	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static volatile MainApplication instance;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * This badge map is only stored and handed back here; nothing in this class reads its
	 * contents.
	 */
	private static Map<String, Integer> tempBadgeMap;

	public static Map<String, Integer> getTempBadgeMap() {
		return tempBadgeMap;
	}

	public static void setTempBadgeMap(Map<String, Integer> tempBadgeMap) {
		MainApplication.tempBadgeMap = tempBadgeMap;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before AppConstants.initialize, so getContext() already returns this object
		// inside that call.
		instance = this;

		AppConstants.initialize(getContext());

		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A new handler is installed only when the current default is not already a CrashHandler,
		// so an existing one stays in place.
		if(!( defaultExceptionHandler instanceof CrashHandler)) {
			CrashHandler exceptionHandler = new CrashHandler();
			Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		}
	}

	private static View primaryDrawerView, secondaryDrawerView;
	private static ShortcutAdapter addShortcutAdapter;

	@Override
	public void onTerminate() {
		instance = null;

		super.onTerminate();
	}

	public static void resetAll() {
		setAppDrawerView(null, true);
		setAppDrawerView(null, false);
		setAddShortcutAdapter(null);
	}

	public static View getAppDrawerView() {
		// Portrait returns the primary view and any other orientation returns the secondary one;
		// getOtherAppDrawerView returns the opposite one.
		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return primaryDrawerView;
		} else {
			return secondaryDrawerView;
		}
    }

	public static View getAppDrawerView(boolean isPrimary) {
		if(isPrimary) {
			return primaryDrawerView;
		} else {
			return secondaryDrawerView;
		}
	}

	/**
	 * Only this setter is synchronized on the class lock; the getters read the static fields
	 * without it.
	 */
	public synchronized static void setAppDrawerView(View appDrawerView, boolean isPrimary) {
		if(isPrimary) {
			primaryDrawerView = appDrawerView;
		} else {
			secondaryDrawerView = appDrawerView;
		}
	}

	public static View getOtherAppDrawerView() {
		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return secondaryDrawerView;
		} else {
			return primaryDrawerView;
		}
	}

	/**
	 * Returns null before onCreate and after onTerminate.
	 */
	public static MainApplication getContext() {
		return instance;
	}

	public static ShortcutAdapter getAddShortcutAdapter() {
		return addShortcutAdapter;
	}

	public static void setAddShortcutAdapter(ShortcutAdapter addShortcutAdapter) {
		MainApplication.addShortcutAdapter = addShortcutAdapter;
	}

    private final class CrashHandler implements Thread.UncaughtExceptionHandler{
        @Override
		public final void uncaughtException(Thread thread, Throwable ex) {
            LogUtils.error(ex);
			// The recover intent is wrapped in a PendingIntent with request code 0 and
			// FLAG_CANCEL_CURRENT, which replaces any matching pending one. An RTC alarm then
			// fires it one second from now, and the process exits with status 2 right after
			// scheduling it.
			Intent intent = IntentUtils.getRecoverIntent(instance);
	        PendingIntent restartIntent = PendingIntent.getActivity(
	                instance, 0, new Intent(intent), PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

	        // Finish application
	        System.exit(2);
        }
    }
}
