// Stand-in for Firebase Auth's Google provider: only its id, which the sign-in builder is given.
package com.google.firebase.auth;

public class GoogleAuthProvider {
	public static final String PROVIDER_ID = "google.com";

	private GoogleAuthProvider() {
	}
}
