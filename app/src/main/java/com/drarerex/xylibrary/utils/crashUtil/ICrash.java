package com.drarerex.xylibrary.utils.crashUtil;

/** How the crash screen looks: its layout (0 = the library's own) and how it shows the crash. */
public interface ICrash {
    int getLayoutId();

    /**
     * Called from onCreate after setContentView; item may be null.
     */
    void setViews(CrashActivity activity, CrashItem item);
}
