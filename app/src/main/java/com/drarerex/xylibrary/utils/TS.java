package com.drarerex.xylibrary.utils;

import android.widget.Toast;

import com.drarerex.xylibrary.Xy;

/**
 * Toasts on the application context; a new toast replaces the one still showing. Main thread only.
 */
public class TS {
    /**
     * Static, so it holds the last toast shown from anywhere in the app.
     */
    private static Toast toast;

    public static void show(String msg) {
        // Cancelling first keeps rapid calls from queuing toasts one after another.
        cancel();
        toast = Toast.makeText(Xy.getContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void show(int res) {
        show(Xy.getContext().getString(res));
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
