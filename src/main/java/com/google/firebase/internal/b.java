/*
 * Wraps one token string that may be null and is set only in the constructor. equals, hashCode and
 * toString all derive from that token alone, so two instances holding equal tokens, or both
 * holding null, are equal and hash alike.
 */
package com.google.firebase.internal;

import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;

public final class b {
    private String a;

    public b(@Nullable String token) {
        this.a = token;
    }

    @Override // java.lang.Object
    public final boolean equals(Object that) {
        if (!(that instanceof b)) {
            return false;
        }
        b other = (b) that;
        return Objects.equal(this.a, other.a);
    }

    @Nullable
    public final String getToken() {
        return this.a;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hashCode(this.a);
    }

    @Override // java.lang.Object
    public final String toString() {
        return Objects.toStringHelper(this).add("token", this.a).toString();
    }
}
