// Stand-in for Firebase Auth: keeps the user signed in on the stand-in sign-in screen
// (com.firebase.ui.auth.SignInActivity) in this stand-in's own SharedPreferences. No network.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.StandInContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class FirebaseAuth {
	private static final String PREFS = "stand_in_auth";
	private static final String KEY_UID = "uid";
	private static final String KEY_EMAIL = "email";

	private final SharedPreferences prefs;

	private FirebaseAuth(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static FirebaseAuth getInstance() {
		return new FirebaseAuth(StandInContext.get());
	}

	/** The signed-in user, or null. */
	public FirebaseUser getCurrentUser() {
		String uid = prefs.getString(KEY_UID, null);
		return uid == null ? null : new FirebaseUser(uid, prefs.getString(KEY_EMAIL, null));
	}

	public void signOut() {
		prefs.edit().clear().commit();
	}

	/**
	 * Stand-in only (called by the stand-in sign-in screen): signs in the given e-mail; the uid is the
	 * first 28 hex digits of the SHA-256 of the lower-cased e-mail, so the same e-mail gets the same uid.
	 */
	public FirebaseUser signInStandIn(String email) {
		String uid;
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format(Locale.ROOT, "%02x", b));
			}
			uid = hex.substring(0, 28);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString(KEY_UID, uid).putString(KEY_EMAIL, email.trim()).commit();
		return getCurrentUser();
	}
}
