/*
 * Contract for fetching an access token asynchronously, optionally forcing a refresh, and reading
 * a user id that may be null.
 */
package com.google.firebase.internal;

import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;

public interface InternalTokenProvider {
    Task<com.google.firebase.auth.GetTokenResult> getAccessToken(boolean forceRefresh);

    @Nullable
    String getUid();
}
