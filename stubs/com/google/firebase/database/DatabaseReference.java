// Stand-in for the Firebase Realtime Database reference: one path in the local JSON tree kept by
// FirebaseDatabase in this folder. No network.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	final FirebaseDatabase database;
	final List<String> path;

	DatabaseReference(FirebaseDatabase database, List<String> path) {
		this.database = database;
		this.path = path;
	}

	DatabaseReference child(String key) {
		List<String> childPath = new ArrayList<>(path);
		childPath.add(key);
		return new DatabaseReference(database, childPath);
	}

	/** The last path segment, or null for the root. */
	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	public void setValue(Object value) {
		database.write(this, FirebaseDatabase.toJson(value), null);
	}

	public void removeValue() {
		database.write(this, null, null);
	}

	public void removeValue(CompletionListener listener) {
		database.write(this, null, listener);
	}

	public void addValueEventListener(ValueEventListener listener) {
		database.listen(this, listener, true);
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		database.listen(this, listener, false);
	}

	public void removeEventListener(ValueEventListener listener) {
		database.unlisten(this, listener);
	}
}
