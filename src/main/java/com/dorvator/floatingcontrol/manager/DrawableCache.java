/*
 * Single shared memory cache of drawables keyed by package name, built on initialize and emptied
 * on cleanUp with reset.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.graphics.drawable.Drawable;

import com.dorvator.floatingcontrol.utils.ApplicationUtils;

public final class DrawableCache extends LruMemoryCache<Drawable>{
    private static DrawableCache instance = null;

    public DrawableCache(){}
    public static DrawableCache getInstance() {
        if(instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }

    public final void initialize(Service contextService) {
        createCache();
    }
    public final void cleanUp(boolean resetToDefault) {
        if(resetToDefault) {
            releaseCache();
        }
    }

    /**
     * The drawable type is ignored, so every type for a package maps to one key; since saveToCache
     * never overwrites, the first type stored is what later lookups return.
     */
    public final String createKey(String packageName, ApplicationUtils.DrawableType drawableType) {
        return packageName;
    }
}
