package com.drarerex.xylibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {
    /** The installed versionCode, or 0 when the package is unknown. */
    public static int getVersionCode(Context context) {
        try {
            // Returns 0 only when the NameNotFoundException is thrown for the app's own package
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
