/*
 * Listener whose callback for a changed listener count does nothing.
 */
package com.google.firebase.internal;

import com.google.firebase.a_2;

public final class c implements a_2.c {
    @Override // com.google.firebase.a_2.c
    public final void onListenerCountChanged(int count) {
    }
}
