/*
 * Wraps Firebase sign-in as a lazily created singleton. The constructor takes the FirebaseAuth
 * instance, the login helpers read its current user, and launchLoginActivity starts the FirebaseUI
 * sign-in screen with the email and Google providers. The logout and verified flags are static;
 * cleanup resets triggeredLogout but leaves verified as it is. logOut signs out through FirebaseUI
 * when a user is present and otherwise calls the listener at once.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class AuthManager {
	/**
	 * Request code passed to startActivityForResult, so the sign-in result reaching the calling
	 * activity's onActivityResult carries this same code.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 12785;
	
	private static AuthManager instance;
	private static FirebaseAuth firebaseAuth;
	
	private static boolean triggeredLogout = false;
	
	private static boolean verified = false;

	public final boolean isTriggeredLogout() {
		return triggeredLogout;
	}

	public final void setTriggeredLogout(boolean triggeredLogout) {
		AuthManager.triggeredLogout = triggeredLogout;
	}
	
	public final boolean isVerified() {
		return verified;
	}
	
	public final void setVerified(boolean verify) {
		AuthManager.verified = verify;
	}
	
	/**
	 * Returns false rather than failing after cleanup has dropped the FirebaseAuth reference.
	 */
	public final boolean isLoggedIn() {
		if(firebaseAuth==null || firebaseAuth.getCurrentUser()==null)
			return false;
		else return true;
	}
	public final String getUserUUID() {
		if(firebaseAuth==null || firebaseAuth.getCurrentUser()==null)
			return null;
		else return firebaseAuth.getCurrentUser().getUid();
	}
	/**
	 * Precondition: firebaseAuth is non-null, i.e. between construction and cleanup; with no
	 * signed-in user it returns the empty string.
	 */
	public final String getUserEmail() {
		String userEmail = "";
		if(firebaseAuth.getCurrentUser()!=null) {
			userEmail = firebaseAuth.getCurrentUser().getEmail();
		}
		return userEmail;
	}
	public AuthManager(){
		firebaseAuth = FirebaseAuth.getInstance();
	}
	
	/**
	 * The next getInstance builds a new object, whose constructor fetches FirebaseAuth again.
	 */
	public final void cleanup() {
		firebaseAuth = null;
		triggeredLogout = false;
		instance = null;
	}

	public static AuthManager getInstance(){
		if(instance==null) 
			instance = new AuthManager();
		return instance;
	}
	
    public final void launchLoginActivity(Activity context) {
        // Stops the service MainActivity started, when its intent is stored, and removes
        // KEY_ETC_CLEAN_FIRST before the sign-in screen opens.
        if(MainActivity._serviceIntent!=null)
            context.stopService(MainActivity._serviceIntent);

        AppPreferences.getInstance().removeKey(AppPreferences.KEY_ETC_CLEAN_FIRST);

        List<AuthUI.IdpConfig> selectedProviders = new ArrayList<>();
        selectedProviders
                .add(
                        new AuthUI.IdpConfig.Builder(
                                EmailAuthProvider.PROVIDER_ID)
                                .build());
        selectedProviders
                .add(
                        new AuthUI.IdpConfig.Builder(
                                GoogleAuthProvider.PROVIDER_ID)
                                .build());

        // Build and launch sign-in intent
        context.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setIsSmartLockEnabled(false)
                        .setTheme(R.style.GreenTheme)
                        .setAvailableProviders(selectedProviders)
                        .build(),
                REQUEST_CODE_SIGN_IN);
    }
	public final void logOut(BaseActivity activity, OnCompleteListener<Void> completeListener) {
		if(AuthManager.getInstance().isLoggedIn()) {
			// Set only on this path; cleanup is what clears it again.
			AuthManager.triggeredLogout = true;
			AuthUI.getInstance().signOut(activity).addOnCompleteListener(completeListener);
		}else {
			if(completeListener!=null) {
				// With no signed-in user the listener runs at once on the caller's thread. Its
				// Task reports not complete, not successful, not canceled and no exception, and
				// every listener-registration method on it returns null.
				completeListener.onComplete(new Task<Void>() {

					@Override
					public boolean isComplete() {
						return false;
					}

					@Override
					public boolean isSuccessful() {
						return false;
					}

					@Override
					public Void getResult() {
						return null;
					}

					@Override
					public <X extends Throwable> Void getResult(@NonNull Class<X> cls)
							throws X {
						return null;
					}

					@Nullable
					@Override
					public Exception getException() {
						return null;
					}

					@Override
					public boolean isCanceled() {
						return false;
					}

					@NonNull
					@Override
					public Task<Void> addOnSuccessListener(
							@NonNull OnSuccessListener<? super Void> listener) {
						return null;
					}

					@NonNull
					@Override
					public Task<Void> addOnSuccessListener(@NonNull Activity activity,
														   @NonNull OnSuccessListener<? super Void> listener) {
						return null;
					}

					@NonNull
					@Override
					public Task<Void> addOnSuccessListener(@NonNull Executor executor,
														   @NonNull OnSuccessListener<? super Void> listener) {
						return null;
					}

					@NonNull
					@Override
					public Task<Void> addOnFailureListener(
							@NonNull OnFailureListener listener) {
						return null;
					}

					@NonNull
					@Override
					public Task<Void> addOnFailureListener(@NonNull Activity activity,
														   @NonNull OnFailureListener listener) {
						return null;
					}

					@NonNull
					@Override
					public Task<Void> addOnFailureListener(@NonNull Executor executor,
														   @NonNull OnFailureListener listener) {
						return null;
					}
				});
			}
		}
	}
}
