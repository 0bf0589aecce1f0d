// Stand-in for Firebase Crash Reporting: writes the reported throwable to the log only. No network.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	private static final String TAG = "StandInCrash";

	private FirebaseCrash() {
	}

	public static void report(Throwable throwable) {
		Log.e(TAG, "report", throwable);
	}
}
