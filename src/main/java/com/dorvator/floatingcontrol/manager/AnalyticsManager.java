/*
 * Sends usage events and user properties to Firebase Analytics and exceptions to Mint, behind one
 * shared entry point. The typed logEvent overloads wrap a single key/value pair in a Bundle, and
 * the logProperties overloads turn each value into a string. All of these funnel into the Bundle
 * and String forms. sendSettingValues reads the current preferences into one Bundle and sends them
 * as a single event. The Firebase handle is assigned only in initialize, so initialize(Service)
 * has to run before any logging call. cleanUp(true) closes the Mint session opened there.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.splunk.mint.Mint;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;

public final class AnalyticsManager {

	// mint event
	public static final String MINT_EVENT_WIDGET_CLICK = "widget_click";
	public static final String MINT_EVENT_WIDGET_APPS = "widget_app_count";
	public static final String MINT_EVENT_DRAWER = "drawer";
	public static final String MINT_EVENT_SETTINGS_CLICK = "setting_click";
	public static final String MINT_EVENT_SETTINGS_VALUES = "setting_values";

	// mint value
	public static final String MINT_VALUE_BTN_MAIN = "main_button";
	public static final String MINT_VALUE_BTN_PREV = "previous_app";
	public static final String MINT_VALUE_BTN_APP = "shortcut";
	public static final String MINT_VALUE_BTN_DRAWER = "app_drawer";
	public static final String MINT_VALUE_BTN_HOME = "home";
	public static final String MINT_VALUE_BTN_LOCK = "lock";
	public static final String MINT_VALUE_BTN_RING = "ringer";
	public static final String MINT_VALUE_BTN_PHONE = "phone";
	public static final String MINT_VALUE_BTN_CAMERA = "camera";
	public static final String MINT_VALUE_BTN_SETTING = "settings";
	public static final String MINT_VALUE_SETTINGS_IMPORT = "import_settings";
	public static final String MINT_VALUE_SETTINGS_EXPORT = "export_settings";
	public static final String MINT_VALUE_SETTINGS_LICENSE = "license";
	public static final String MINT_VALUE_SETTINGS_BUY = "buy";
	public static final String MINT_VALUE_SETTINGS_MANUAL = "manual";

	// mint key
	public static final String MINT_KEY_SINGLE_CLICK = "single_click";
	public static final String MINT_KEY_DOUBLE_CLICK = "double_click";
	public static final String MINT_KEY_LONG_CLICK = "long_click";
	public static final String MINT_KEY_DRAWER_KEY_CLICK = "clicks";
	public static final String MINT_KEY_DRAWER_FAV_COUNT = "favorite_count";

	/**
	 * Kept so that cleanUp can close the Mint session on the same Service that initialize opened
	 * it with.
	 */
	private static Service service;

	private static AnalyticsManager instance;

	private static FirebaseAnalytics analytics;

	/**
	 * Created lazily on first call; all state lives in static fields, so it is shared no matter
	 * which instance is used.
	 */
	public static AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	/**
	 * logEvent Int
	 */
	public void logEvent(String id, String k, int v) {
		// Sends an event carrying one int parameter, e.g. logEvent(MINT_EVENT_WIDGET_APPS, key, 3)
		// sends that event with {key: 3}.
		Bundle b = new Bundle();
		b.putInt(k, v);
		logEvent(id, b);
	}

	/**
	 * logEvent String
	 */
	public void logEvent(String id, String k, String v) {
		Bundle b = new Bundle();
		b.putString(k, v);
		logEvent(id, b);
	}

	public void logEvent(String name, Bundle b) {
		analytics.logEvent(name, b);
	}

	public void logProperties(String k, boolean v) {
		// Firebase user properties take string values, so booleans become "true" or "false" and
		// numbers go through String.valueOf, e.g. 0.5f becomes "0.5".
		logProperties(k, v ? "true" : "false");
	}

	public void logProperties(String k, int v) {
		logProperties(k, String.valueOf(v));
	}

	public void logProperties(String k, float v) {
		logProperties(k, String.valueOf(v));
	}

	public void logProperties(String k, String v) {
		analytics.setUserProperty(k, v);
	}

	/**
	 * exception log
	 */
	public void logException(String location, String message, Exception e) {
		Mint.logException(location, message, e);
	}

	/**
	 * send setting values
	 */
	public void sendSettingValues() throws Exception {
		// Each setting is read with the default shown beside it. Booleans are sent as
		// "true"/"false" strings and counts and sizes as int or float values.
		Bundle b = new Bundle();
		b.putString("usage_access", boolToString(VersionUtils.hasUsageAccessRight(MainApplication.getContext())));
		b.putInt("app_rows", AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1));
		b.putString("start_on_boot", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_BOOT_UP, true)));
		b.putString("free_movement", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FREE_MOVEMENT, true)));
		b.putString("statusbar_notification", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_STATUS_BAR)));
		b.putString("auto_fold", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD)));
		b.putFloat("auto_fold_duration", AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 5.0f));
		// A stored 0 (also the default) is reported as "fold"; any other value is reported as
		// "hide".
		b.putString("auto_fold_or_hide", AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE, 0) == 0 ? "fold" : "hide");
		b.putString("auto_fold_progress", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_PROGRESS, true)));
		b.putString("haptic_feedback", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_VIBRATE, true)));
		b.putString("shake", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE)));
		b.putInt("shake_intensity", AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_SHAKE_INTENSITY, 3));
		b.putString("show_widget_info", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_WIDGET_INFO, true)));
		b.putFloat("widget_alpha", AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_ALPHA, 1.0f));
		b.putString("show_badge", boolToString(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE)));
		// Only whether an image URI is stored is reported; an empty or missing string counts as
		// "false".
		b.putString("background_button", boolToString(!TextUtils.isEmpty(AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI, ""))));
		b.putString("background_clock", boolToString(!TextUtils.isEmpty(AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI, ""))));
		b.putFloat("widget_size", AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1.0f));
		// The snapshot goes out as one event through the Bundle overload, so it is sent by
		// Firebase, not Mint.
		logEvent(MINT_EVENT_SETTINGS_VALUES, b);
	}

	private static String boolToString(boolean b) {
		return b ? "true" : "false";
	}

	public void initialize(Service _service) {
		service = _service;
		analytics = FirebaseAnalytics.getInstance(service);
		// The Mint app id comes from string resources. setLogging gets 400 and a logcat-style
		// filter, LogUtils.TAG at debug level.
		Mint.initAndStartSession(service, service.getString(R.string.mint_app_id));
		Mint.enableLogging(true);
		Mint.setLogging(400, LogUtils.TAG + ":D");
	}

	public void cleanUp(boolean destroy) {
		// With destroy false nothing is released, so the Mint session stays open.
		if (destroy) {
			Mint.closeSession(service);
		}
	}
}
