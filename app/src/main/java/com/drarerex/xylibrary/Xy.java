package com.drarerex.xylibrary;

import android.content.Context;

/**
 * Library entry point: keeps the application context and the release flag.
 */
public class Xy {
    private static Context context;
    private static boolean release;

    public static void init(Context ctx, boolean isRelease) {
        // The application context is stored rather than ctx itself, so this static field never
        // holds an activity alive.
        context = ctx.getApplicationContext();
        release = isRelease;
    }

    public static boolean isRelease() {
        return release;
    }

    public static Context getContext() {
        return context;
    }
}
