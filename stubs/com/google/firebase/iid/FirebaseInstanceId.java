// Stand-in for Firebase Instance ID: the token is a random UUID made once on this device and kept in this
// stand-in's own SharedPreferences. No network.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.StandInContext;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final String PREFS = "stand_in_iid";
	private static final String KEY_TOKEN = "token";

	private final SharedPreferences prefs;

	private FirebaseInstanceId(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static FirebaseInstanceId getInstance() {
		return new FirebaseInstanceId(StandInContext.get());
	}

	public synchronized String getToken() {
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
