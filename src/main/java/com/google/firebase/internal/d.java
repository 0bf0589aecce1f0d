/*
 * Keeps at most one shared instance in an AtomicReference: zze installs one only while the
 * reference is null and returns whatever is stored, and zzq returns it, or null before zze runs.
 * The other static methods return null or an empty set, or do nothing.
 */
package com.google.firebase.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.a_2;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class d {
    private static final AtomicReference<d> a = new AtomicReference<>();

    private d() {
    }

    public static com.google.firebase.c zzb(@NonNull String name) {
        return null;
    }

    public static void zzb(@NonNull a_2 app) {
    }

    public static d zze(Context context) {
        a.compareAndSet(null, new d());
        return a.get();
    }

    @Nullable
    public static d zzq() {
        return a.get();
    }

    public static Set<String> zzr() {
        return Collections.emptySet();
    }
}
