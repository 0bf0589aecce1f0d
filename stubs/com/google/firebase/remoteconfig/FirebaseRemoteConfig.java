// Stand-in for Firebase Remote Config: values come only from the defaults XML the app gives to
// setDefaults (<defaultsMap><entry><key>..</key><value>..</value></entry>...); fetch() completes at once
// with nothing new, so activateFetched() has nothing to activate. No network.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig instance;

	private final Context context;
	private final Map<String, String> defaults = new HashMap<>();

	private FirebaseRemoteConfig(Context context) {
		this.context = context;
	}

	/** One instance per running application. */
	public static synchronized FirebaseRemoteConfig getInstance() {
		Context context = StandInContext.get();
		if (instance == null || instance.context != context) {
			instance = new FirebaseRemoteConfig(context);
		}
		return instance;
	}

	public synchronized void setDefaults(int xmlResId) {
		defaults.clear();
		try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
			String tag = null;
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if ("entry".equals(tag)) {
						key = null;
						value = null;
					}
				} else if (event == XmlPullParser.TEXT) {
					if ("key".equals(tag)) {
						key = parser.getText();
					} else if ("value".equals(tag)) {
						value = parser.getText();
					}
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName()) && key != null) {
						defaults.put(key, value);
					}
					tag = null;
				}
			}
		} catch (Exception e) {
			Log.e("StandInRemoteConfig", "cannot read defaults " + xmlResId, e);
		}
	}

	public Task<Void> fetch() {
		return Tasks.forResult(null);
	}

	public boolean activateFetched() {
		return false;
	}

	/** True for the values 1, true, t, yes, y, on (any case); false otherwise or when the key is unknown. */
	public synchronized boolean getBoolean(String key) {
		String value = defaults.get(key);
		return value != null && value.trim().matches("(?i)1|true|t|yes|y|on");
	}
}
