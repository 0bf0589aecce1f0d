// Stand-in for FirebaseUI Auth: the sign-in intent opens the plain stand-in screen SignInActivity in this
// folder (e-mail only); signOut clears the user kept by the com.google.firebase.auth stand-in. No network.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
	private static AuthUI instance;

	private AuthUI() {
	}

	public static synchronized AuthUI getInstance() {
		if (instance == null) {
			instance = new AuthUI();
		}
		return instance;
	}

	public SignInIntentBuilder createSignInIntentBuilder() {
		return new SignInIntentBuilder();
	}

	public Task<Void> signOut(Context context) {
		FirebaseAuth.getInstance().signOut();
		return Tasks.forResult(null);
	}

	public static final class IdpConfig {
		private final String providerId;

		private IdpConfig(String providerId) {
			this.providerId = providerId;
		}

		public static final class Builder {
			private final String providerId;

			public Builder(String providerId) {
				this.providerId = providerId;
			}

			public IdpConfig build() {
				return new IdpConfig(providerId);
			}
		}
	}

	/** Smart Lock and the providers are accepted and not used: the stand-in screen asks for an e-mail only. */
	public final class SignInIntentBuilder {
		private int theme;

		private SignInIntentBuilder() {
		}

		public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
			return this;
		}

		public SignInIntentBuilder setTheme(int theme) {
			this.theme = theme;
			return this;
		}

		public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
			return this;
		}

		public Intent build() {
			return new Intent(StandInContext.get(), SignInActivity.class).putExtra(SignInActivity.EXTRA_THEME, theme);
		}
	}
}
