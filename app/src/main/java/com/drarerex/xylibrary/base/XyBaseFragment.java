package com.drarerex.xylibrary.base;

import android.support.v4.app.Fragment;

/**
 * Fragment template whose host is an XyBaseActivity.
 */
public abstract class XyBaseFragment extends Fragment {

    /** The hosting activity; a host that is not an XyBaseActivity throws ClassCastException. */
    public XyBaseActivity getThis() {
        // getActivity is null before attach and after detach, so this returns null then.
        return (XyBaseActivity) getActivity();
    }
}
