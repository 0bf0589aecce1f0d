// Stand-in for Firebase Analytics: writes events and user properties to the log only. No network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static final String TAG = "StandInAnalytics";

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.d(TAG, "event " + name + " " + params);
	}

	public void setUserProperty(String name, String value) {
		Log.d(TAG, "user property " + name + "=" + value);
	}
}
