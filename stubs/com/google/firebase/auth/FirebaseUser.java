// Stand-in for Firebase Auth's signed-in user: the e-mail given on the stand-in sign-in screen and a
// uid derived from it (see FirebaseAuth in this folder).
package com.google.firebase.auth;

public class FirebaseUser {
	private final String uid;
	private final String email;

	FirebaseUser(String uid, String email) {
		this.uid = uid;
		this.email = email;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}
}
