// Stand-in for the Firebase Realtime Database: one JSON tree, addressed by the path part of the URL
// given to getReferenceFromUrl (the host is ignored), kept in a file in the app's files folder so it
// persists between runs. Listeners are called on the main looper; live ones again whenever the value at
// their path changes. No network.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.StandInContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
	private static final String TAG = "StandInDatabase";
	private static final String FILE_NAME = "stand_in_database.json";

	private static FirebaseDatabase instance;

	private final Context context;
	private final File file;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();
	private JSONObject root = new JSONObject();

	private static final class Registration {
		final DatabaseReference ref;
		final ValueEventListener listener;
		String last;

		Registration(DatabaseReference ref, ValueEventListener listener) {
			this.ref = ref;
			this.listener = listener;
		}
	}

	private FirebaseDatabase(Context context) {
		this.context = context;
		this.file = context == null ? null : new File(context.getFilesDir(), FILE_NAME);
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				Log.e(TAG, "cannot read " + file, e);
			}
		}
	}

	/** One instance per running application (a new application, e.g. a new test, gets its own). */
	public static synchronized FirebaseDatabase getInstance() {
		Context context = StandInContext.get();
		if (instance == null || instance.context != context) {
			instance = new FirebaseDatabase(context);
		}
		return instance;
	}

	public DatabaseReference getReferenceFromUrl(String url) {
		if (url == null || !url.matches("(?s)https?://[^/]+(/.*)?")) {
			throw new DatabaseException("Invalid URL: " + url);
		}
		String rest = url.substring(url.indexOf("//") + 2);
		List<String> path = new ArrayList<>();
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			for (String part : rest.substring(slash + 1).split("/")) {
				if (part.isEmpty()) {
					continue;
				}
				if (part.matches("(?s).*[.#$\\[\\]].*")) {
					throw new DatabaseException("Invalid path: " + url + " (keys must not contain '.', '#', '$', '[' or ']')");
				}
				path.add(part);
			}
		}
		return new DatabaseReference(this, path);
	}

	/** Nothing to connect to: the tree is local. */
	public void goOnline() {
	}

	/** Nothing to disconnect from: the tree stays readable and writable, as the real one's cache does. */
	public void goOffline() {
	}

	synchronized void write(final DatabaseReference ref, Object value, final DatabaseReference.CompletionListener done) {
		List<String> path = ref.path;
		if (path.isEmpty()) {
			root = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
		} else {
			JSONObject node = root;
			for (int i = 0; i < path.size() - 1 && node != null; i++) {
				Object next = node.opt(path.get(i));
				if (!(next instanceof JSONObject)) {
					next = value == null ? null : new JSONObject();
					if (next != null) {
						put(node, path.get(i), next);
					}
				}
				node = (JSONObject) next;
			}
			if (node != null) {
				if (value == null) {
					node.remove(path.get(path.size() - 1));
				} else {
					put(node, path.get(path.size() - 1), value);
				}
			}
			prune(root, path, 0);
		}
		final boolean saved = save();
		for (Registration r : registrations) {
			String now = text(read(r.ref.path));
			if (now == null ? r.last != null : !now.equals(r.last)) {
				r.last = now;
				deliver(r, snapshot(r.ref));
			}
		}
		if (done != null) {
			handler.post(() -> done.onComplete(saved ? null : new DatabaseError("cannot save " + file), ref));
		}
	}

	/**
	 * Listeners are never sent onCancelled here, unlike the real database, which calls it when the
	 * server refuses the read.
	 */
	synchronized void listen(final DatabaseReference ref, final ValueEventListener listener, boolean live) {
		if (live) {
			Registration r = new Registration(ref, listener);
			r.last = text(read(ref.path));
			registrations.add(r);
			deliver(r, snapshot(ref));
		} else {
			handler.post(() -> listener.onDataChange(snapshot(ref)));
		}
	}

	synchronized void unlisten(DatabaseReference ref, ValueEventListener listener) {
		for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
			Registration r = it.next();
			if (r.listener == listener && r.ref.path.equals(ref.path)) {
				it.remove();
			}
		}
	}

	private void deliver(final Registration r, final DataSnapshot snapshot) {
		handler.post(() -> {
			synchronized (FirebaseDatabase.this) {
				if (!registrations.contains(r)) {
					return;
				}
			}
			r.listener.onDataChange(snapshot);
		});
	}

	private synchronized DataSnapshot snapshot(DatabaseReference ref) {
		Object node = read(ref.path);
		try {
			return new DataSnapshot(ref, node instanceof JSONObject ? new JSONObject(node.toString()) : node);
		} catch (JSONException e) {
			throw new DatabaseException(e.toString());
		}
	}

	/** The node at path, or null when nothing is stored there. */
	private Object read(List<String> path) {
		Object node = root;
		for (String key : path) {
			node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
		}
		return node instanceof JSONObject && ((JSONObject) node).length() == 0 ? null : node;
	}

	/** Removes the objects along path that the write left empty (the tree holds no empty objects). */
	private static void prune(JSONObject node, List<String> path, int i) {
		if (i < path.size() && node.opt(path.get(i)) instanceof JSONObject) {
			JSONObject child = (JSONObject) node.opt(path.get(i));
			prune(child, path, i + 1);
			if (child.length() == 0) {
				node.remove(path.get(i));
			}
		}
	}

	private boolean save() {
		if (file == null) {
			return true;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(root.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot save " + file, e);
			return false;
		}
	}

	private static String text(Object node) {
		return node == null ? null : node instanceof String ? JSONObject.quote((String) node) : node.toString();
	}

	private static void put(JSONObject node, String key, Object value) {
		try {
			node.put(key, value);
		} catch (JSONException e) {
			throw new DatabaseException(e.toString());
		}
	}

	/** A value given to setValue as a JSON node: maps and lists become objects (lists keyed 0, 1, ...). */
	static Object toJson(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Float || value instanceof Double) {
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		JSONObject node = new JSONObject();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				Object child = toJson(e.getValue());
				if (child != null) {
					put(node, String.valueOf(e.getKey()), child);
				}
			}
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				Object child = toJson(list.get(i));
				if (child != null) {
					put(node, String.valueOf(i), child);
				}
			}
		} else {
			// Objects of any other class are refused here, while the real database stores such an
			// object's public fields and getters as a child object.
			throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
		}
		return node.length() == 0 ? null : node;
	}

	/** A JSON node as the values getValue() returns: Map, ArrayList (index keys), Long, Double, String, Boolean. */
	static Object toJava(Object node) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			if (object.length() == 0) {
				return null;
			}
			List<String> keys = sortedKeys(object);
			int max = -1;
			for (String key : keys) {
				int index = index(key);
				if (index < 0) {
					max = Integer.MAX_VALUE;
					break;
				}
				max = Math.max(max, index);
			}
			if (max < 2 * keys.size()) {
				ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
				for (String key : keys) {
					list.set(index(key), toJava(object.opt(key)));
				}
				return list;
			}
			Map<String, Object> map = new HashMap<>();
			for (String key : keys) {
				map.put(key, toJava(object.opt(key)));
			}
			return map;
		}
		if (node instanceof Float || node instanceof Double) {
			return toJson(node);
		}
		if (node instanceof Number) {
			return ((Number) node).longValue();
		}
		return node;
	}

	/** Keys in the database's order: whole-number keys first by value, then the rest as text. */
	static List<String> sortedKeys(JSONObject object) {
		List<String> keys = new ArrayList<>();
		for (Iterator<String> it = object.keys(); it.hasNext(); ) {
			keys.add(it.next());
		}
		Collections.sort(keys, (a, b) -> {
			int ia = index(a);
			int ib = index(b);
			if (ia >= 0 && ib >= 0) {
				return Integer.compare(ia, ib);
			}
			return ia >= 0 ? -1 : ib >= 0 ? 1 : a.compareTo(b);
		});
		return keys;
	}

	private static int index(String key) {
		return key.matches("0|[1-9][0-9]{0,8}") ? Integer.parseInt(key) : -1;
	}
}
