// Stand-in for the Firebase Realtime Database exception (see FirebaseDatabase in this folder).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

	public DatabaseException(String message) {
		super(message);
	}
}
