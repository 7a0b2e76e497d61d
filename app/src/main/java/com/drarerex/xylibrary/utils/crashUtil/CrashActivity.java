package com.drarerex.xylibrary.utils.crashUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.drarerex.xylibrary.R;
import com.drarerex.xylibrary.Xy;
import com.drarerex.xylibrary.interfaces.Interfaces;

/**
 * Crash screen. setCrashOperation installs the uncaught-exception handler: it hands the crash to
 * the callback and opens this screen with it. A crash on the main thread leaves the app without a
 * working UI thread, so the process then ends and the screen comes up in a fresh one.
 */
public class CrashActivity extends Activity {
    private static final String EXTRA_CRASH = "xy_crash_item";
    /**
     * Static, so a crash that restarts the process finds only what setCrashOperation set during
     * that process's start, or null.
     */
    private static ICrash crashUi;

    public static void setCrashOperation(final Interfaces.CB<CrashItem> onCrash, ICrash ui) {
        crashUi = ui;
        // Replaces any earlier default handler without passing the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                CrashItem item = new CrashItem(t, e);
                // Anything thrown by the callback or by starting the screen is swallowed, so the
                // handler itself never throws.
                try {
                    if (onCrash != null) onCrash.go(item);
                    // NEW_TASK is required when starting from a non-activity context; CLEAR_TASK
                    // drops the crashed task's screens.
                    Xy.getContext().startActivity(new Intent(Xy.getContext(), CrashActivity.class)
                            .putExtra(EXTRA_CRASH, item)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } catch (Throwable ignored) {
                }
                // A crash on another thread ends only that thread, and the process keeps running.
                if (t == Looper.getMainLooper().getThread()) {
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an ICrash, or when it returns 0, the library layout is used.
        int layout = crashUi == null ? 0 : crashUi.getLayoutId();
        setContentView(layout != 0 ? layout : R.layout.xy_activity_crash);
        CrashItem item = (CrashItem) getIntent().getSerializableExtra(EXTRA_CRASH);
        if (crashUi != null) {
            crashUi.setViews(this, item);
        } else {
            ((TextView) findViewById(R.id.tv)).setText(String.valueOf(item));
            findViewById(R.id.btn).setOnClickListener(v -> finish());
        }
    }
}
