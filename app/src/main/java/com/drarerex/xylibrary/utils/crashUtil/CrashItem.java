/*
 * Turns an uncaught exception into four plain values when it is constructed. The item keeps no
 * Thread or Throwable, so it can be serialized whole and its text can be rebuilt later.
 */
package com.drarerex.xylibrary.utils.crashUtil;

import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** What happened in one uncaught exception: when, on which thread, on which device, the stack. */
public class CrashItem implements Serializable {
    private final long time;
    private final String threadName;
    private final String device;
    private final String stackTrace;

    public CrashItem(Thread thread, Throwable e) {
        time = System.currentTimeMillis();
        threadName = thread.getName();
        device = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
        stackTrace = Log.getStackTraceString(e);
    }

    @Override
    public String toString() {
        // The stored time is formatted in the device's current time zone; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time))
                + "\nthread: " + threadName + "\ndevice: " + device + "\n\n" + stackTrace;
    }
}
