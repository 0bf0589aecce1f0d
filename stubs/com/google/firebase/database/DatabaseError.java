// Stand-in for the Firebase Realtime Database error (see FirebaseDatabase in this folder). The local
// store reports one only when it cannot save its file.
package com.google.firebase.database;

public class DatabaseError {
	private final String message;

	DatabaseError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public DatabaseException toException() {
		return new DatabaseException("Firebase Database error: " + message);
	}
}
