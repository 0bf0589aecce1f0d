// Stand-in helper shared by the Firebase stand-ins (database, auth, iid, remote config): gives them the
// application context, which the real SDK gets from its start-up provider. Not part of the real SDK.
package com.google.firebase;

import android.content.Context;

public final class StandInContext {

	private StandInContext() {
	}

	/** The running application, or null when no application is running. */
	public static Context get() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
