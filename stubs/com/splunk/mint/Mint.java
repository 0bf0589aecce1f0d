// Stand-in for the Splunk MINT crash/analytics SDK: writes to the log only. No network.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
	private static final String TAG = "StandInMint";

	private Mint() {
	}

	/**
	 * The context and API key are ignored here; the real SDK uses the key to report the session to
	 * its service.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void enableLogging(boolean enable) {
		Log.d(TAG, "logging " + enable);
	}

	public static void setLogging(int lines, String filter) {
		Log.d(TAG, "logging " + lines + " lines, filter " + filter);
	}

	public static void logException(String key, String value, Exception exception) {
		Log.e(TAG, key + "=" + value, exception);
	}

	public static void closeSession(Context context) {
		Log.d(TAG, "session closed");
	}
}
