/*
 * Keeps one process-wide map from asset path to Typeface, filled on first request.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each asset font once
 */
public class FontCache {

    private static FontCache instance;
    private final Context context;
    private final HashMap<String, Typeface> fonts = new HashMap<>();

    private FontCache(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized FontCache getInstance(Context context) {
        if (instance == null) {
            instance = new FontCache(context);
        }
        return instance;
    }

    /**
     * Synchronized so that two threads asking for the same path create the font once.
     */
    public synchronized Typeface getTypeface(String assetPath) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, typeface);
        }
        return typeface;
    }
}
