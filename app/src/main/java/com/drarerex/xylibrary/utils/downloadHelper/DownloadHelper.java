package com.drarerex.xylibrary.utils.downloadHelper;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/** App update helper: keeps the button texts and the dialog builders the app supplies. */
public class DownloadHelper {

    /** Button texts of the update dialogs. */
    public static class DownloadOptions {
        public final String updateNow;
        public final String nextTime;
        public final String updating;
        public final String cancelUpdate;

        /**
         * The texts are kept as given, with no null check.
         */
        public DownloadOptions(String updateNow, String nextTime, String updating, String cancelUpdate) {
            this.updateNow = updateNow;
            this.nextTime = nextTime;
            this.updating = updating;
            this.cancelUpdate = cancelUpdate;
        }
    }

    /** Builds the app-styled dialogs: the update question and the download progress (null = none). */
    public abstract static class OnShowDownloadDialog {
        /**
         * Returns a builder, not a dialog, so the caller adds the buttons and shows it.
         */
        public abstract AlertDialog.Builder getConfirmDialogBuilder(Activity activity, String updateMessage);

        public abstract AlertDialog.Builder getProgressDialogBuilder(Activity activity);
    }

    /**
     * Static and set only by init; null until init runs.
     */
    private static DownloadOptions options;
    private static OnShowDownloadDialog showDialog;

    /**
     * A later call replaces both values.
     */
    public static void init(DownloadOptions o, OnShowDownloadDialog d) {
        options = o;
        showDialog = d;
    }
}
