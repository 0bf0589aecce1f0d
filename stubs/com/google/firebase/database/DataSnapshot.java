// Stand-in for the Firebase Realtime Database snapshot: a copy of what the local JSON tree held at one
// path (see FirebaseDatabase in this folder). Objects read as Map, index-keyed objects as ArrayList,
// whole numbers as Long.
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
	private final DatabaseReference ref;
	private final Object node;

	DataSnapshot(DatabaseReference ref, Object node) {
		this.ref = ref;
		this.node = node;
	}

	public Object getValue() {
		return FirebaseDatabase.toJava(node);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> valueType) {
		Object value = getValue();
		if (value == null) {
			return null;
		}
		if (valueType == Long.class || valueType == long.class) {
			if (value instanceof Number) {
				return (T) Long.valueOf(((Number) value).longValue());
			}
		} else if (valueType == Integer.class || valueType == int.class) {
			if (value instanceof Number && ((Number) value).longValue() == ((Number) value).intValue()) {
				return (T) Integer.valueOf(((Number) value).intValue());
			}
		} else if (valueType.isInstance(value)) {
			return (T) value;
		}
		throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
				+ " to " + valueType.getName());
	}

	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> children = new ArrayList<>();
		if (node instanceof JSONObject) {
			for (String key : FirebaseDatabase.sortedKeys((JSONObject) node)) {
				children.add(new DataSnapshot(ref.child(key), ((JSONObject) node).opt(key)));
			}
		}
		return children;
	}

	public long getChildrenCount() {
		return node instanceof JSONObject ? ((JSONObject) node).length() : 0;
	}

	public String getKey() {
		return ref.getKey();
	}

	public DatabaseReference getRef() {
		return ref;
	}
}
