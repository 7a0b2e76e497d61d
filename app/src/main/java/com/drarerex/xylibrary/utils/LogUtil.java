package com.drarerex.xylibrary.utils;

import android.util.Log;

import com.drarerex.xylibrary.Xy;

public class LogUtil {
    private static final String TAG = "XyLog";

    /**
     * Debug log that is written only outside release builds.
     */
    public static class L {
        public static boolean showLog() {
            // Checked on every call, so the release flag is read at the time of logging.
            return !Xy.isRelease();
        }

        public static void d(String msg) {
            // String.valueOf makes a null message log as "null" instead of failing.
            if (showLog()) Log.d(TAG, String.valueOf(msg));
        }
    }
}
