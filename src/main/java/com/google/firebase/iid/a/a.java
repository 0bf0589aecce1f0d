/*
 * Interface exposing an id and a token that may be null.
 */
package com.google.firebase.iid.a;

import android.support.annotation.Nullable;

public interface a {
    String getId();

    @Nullable
    String getToken();
}
