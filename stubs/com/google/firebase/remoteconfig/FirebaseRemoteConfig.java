// Stand-in for Firebase Remote Config. The server side is a properties file in the app's files folder
// (stand_in_remote_config.properties), which a test's own call to setServerValue (stand-in only) or any
// other writer fills; fetch() reads it at once, activateFetched() makes what it brought active, and
// getBoolean reads the active value before the defaults XML the app gives to setDefaults
// (<defaultsMap><entry><key>..</key><value>..</value></entry>...). No network.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
	private static final String SERVER_FILE = "stand_in_remote_config.properties";

	private static FirebaseRemoteConfig instance;

	private final Context context;
	private final Map<String, String> defaults = new HashMap<>();
	private final Properties active = new Properties();
	private Properties fetched;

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

	/** Stand-in only, the server side: stores the value that the next fetch() brings. */
	public static synchronized void setServerValue(String key, String value) {
		File file = new File(StandInContext.get().getFilesDir(), SERVER_FILE);
		Properties server = read(file);
		server.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(file)) {
			server.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Properties read(File file) {
		Properties values = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				Log.e("StandInRemoteConfig", "cannot read " + file, e);
			}
		}
		return values;
	}

	public synchronized Task<Void> fetch() {
		fetched = read(new File(context.getFilesDir(), SERVER_FILE));
		return Tasks.forResult(null);
	}

	/** Makes the last fetch's values active; true when they differ from the values active before. */
	public synchronized boolean activateFetched() {
		if (fetched == null) {
			return false;
		}
		boolean changed = !fetched.equals(active);
		active.clear();
		active.putAll(fetched);
		fetched = null;
		return changed;
	}

	/** True for the values 1, true, t, yes, y, on (any case); false otherwise or when the key is unknown. */
	public synchronized boolean getBoolean(String key) {
		String value = active.getProperty(key, defaults.get(key));
		return value != null && value.trim().matches("(?i)1|true|t|yes|y|on");
	}
}
