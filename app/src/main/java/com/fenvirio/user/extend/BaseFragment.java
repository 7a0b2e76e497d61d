/*
 * Base fragment that narrows the library's host activity and application to this app's types.
 */
package com.fenvirio.user.extend;

import com.fenvirio.user.App;
import com.drarerex.xylibrary.base.XyBaseFragment;

public abstract class BaseFragment extends XyBaseFragment {

    @Override
    public BaseActivity getThis() {
        return (BaseActivity) super.getThis();
    }

    public App getApp() {
        return (App) getThis().getApplication();
    }
}
