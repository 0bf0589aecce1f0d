// Stand-in for Firebase Auth's e-mail provider: only its id, which the sign-in builder is given.
package com.google.firebase.auth;

public class EmailAuthProvider {
	public static final String PROVIDER_ID = "password";

	private EmailAuthProvider() {
	}
}
