package com.drarerex.xylibrary.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.drarerex.xylibrary.okHttp.OkHttp;
import com.drarerex.xylibrary.unit.MsgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen template: content from setActivityLayout(), then initOnCreate(); requests from newCall()
 * show the loading dialog while they run; EventBus while useEventBus() is true.
 */
public abstract class XyBaseActivity extends AppCompatActivity {

    /** Extras for the Intent that start(Class, BaseIntent) sends. */
    public interface BaseIntent {
        void setIntent(Intent intent);
    }

    /**
     * Activities stay in this list until onDestroy removes them.
     */
    private static final List<Activity> sActivities = new ArrayList<>();
    private static XyBaseActivity sForeground;
    /**
     * Only one loading dialog is shown app-wide. sLoadingOwner is the screen that showed it.
     */
    private static Dialog sLoadingDialog;
    private static XyBaseActivity sLoadingOwner;

    private Dialog mLoadingDialog;
    /**
     * Counts this screen's running requests. The dialog stays up until the count drops to zero.
     */
    private int mRunningCalls;
    private final OkHttp.RequestWatcher mLoadingWatcher = new OkHttp.RequestWatcher() {
        @Override
        public void onRequestStart() {
            mRunningCalls++;
            showLoadingDialog();
        }

        @Override
        public void onRequestEnd() {
            if (--mRunningCalls <= 0) {
                // Clamped so that an extra onRequestEnd cannot drive the count below zero.
                mRunningCalls = 0;
                // Only the owner dismisses, so another screen's dialog stays open.
                if (sLoadingOwner == XyBaseActivity.this) dismissLoadingDialog();
            }
        }
    };

    public abstract int setActivityLayout();

    public abstract void initOnCreate(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivities.add(this);
        setContentView(setActivityLayout());
        // The check avoids a second registration, for which EventBus throws, when a subclass has
        // already registered itself.
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        initOnCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sForeground = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sForeground == this) sForeground = null;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // The dialog is closed before the activity goes away, so its window is not left attached.
        if (sLoadingOwner == this) dismissLoadingDialog();
        if (sForeground == this) sForeground = null;
        sActivities.remove(this);
        super.onDestroy();
    }

    /** The up arrow of the toolbar closes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The dialog shown while this screen's requests run; built once per screen. */
    public Dialog setLoadingDialog() {
        // Returning null from an override means this screen shows no loading dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new ProgressBar(this)).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public XyBaseActivity getThis() {
        return this;
    }

    public boolean useEventBus() {
        return false;
    }

    /** Receives every posted MsgEvent while useEventBus() is true. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MsgEvent event) {
    }

    public void postEvent(String eventName) {
        postEvent(eventName, null);
    }

    public void postEvent(String eventName, Object object) {
        EventBus.getDefault().post(new MsgEvent(eventName, object));
    }

    public void start(Class<?> cls) {
        start(cls, null);
    }

    public void start(Class<?> cls, BaseIntent extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) extras.setIntent(intent);
        startActivity(intent);
    }

    /** A request tied to this screen: its loading dialog shows until every request has answered. */
    public OkHttp.Builder newCall() {
        return new OkHttp.Builder(mLoadingWatcher).tag(this);
    }

    private void showLoadingDialog() {
        // No dialog is shown for a screen that is finishing.
        if (isFinishing()) return;
        if (mLoadingDialog == null) mLoadingDialog = setLoadingDialog();
        if (mLoadingDialog == null || (sLoadingDialog == mLoadingDialog && mLoadingDialog.isShowing())) return;
        // Another screen's dialog is closed first, so at most one is ever showing.
        dismissLoadingDialog();
        sLoadingDialog = mLoadingDialog;
        sLoadingOwner = this;
        mLoadingDialog.show();
    }

    /** Closes the loading dialog that is showing, whichever screen opened it. */
    public static void dismissLoadingDialog() {
        if (sLoadingDialog != null && sLoadingDialog.isShowing()) sLoadingDialog.dismiss();
        sLoadingDialog = null;
        sLoadingOwner = null;
    }

    /** Every created, not yet destroyed activity of this kind, oldest first. */
    public static List<Activity> getActivities() {
        // This is the live list, so changes made through it change the tracked activities.
        return sActivities;
    }

    /** Whether the activity is the resumed one. */
    public static boolean isForeground(Activity activity) {
        return activity != null && activity == sForeground;
    }

    /** The resumed activity, or null when none is in the foreground. */
    public static XyBaseActivity getForegroundActivity() {
        return sForeground;
    }
}
