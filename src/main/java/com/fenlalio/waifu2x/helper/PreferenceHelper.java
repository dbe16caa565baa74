/*
 * Keeps one helper per application context, building a new one when called with a different
 * context. It opens the private preferences file named by NAME on each call.
 */
package com.fenlalio.waifu2x.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the app's one SharedPreferences.
 */
public class PreferenceHelper {
    private static final String NAME = "waifu2x";
    private static PreferenceHelper instance = null;
    private final Context context;

    private PreferenceHelper(Context context) {
        this.context = context;
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A helper built for an earlier application context is replaced rather than reused.
        if (instance == null || instance.context != app) {
            instance = new PreferenceHelper(app);
        }
        return instance;
    }

    public SharedPreferences getPreference() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
