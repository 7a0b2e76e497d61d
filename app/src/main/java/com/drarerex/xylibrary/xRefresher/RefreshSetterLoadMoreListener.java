/*
 * Turns the adapter's load-more callback into a call to onLoadMore on the RefreshSetter it wraps.
 */
package com.drarerex.xylibrary.xRefresher;

import com.drarerex.xylibrary.adapter.XAdapter;


/**
 * Forwards load-more events from the adapter to the owning RefreshSetter.
 */
final class RefreshSetterLoadMoreListener implements XAdapter.ILoadMoreListener {
    private final XRefresher.RefreshSetter refreshSetter;

    private RefreshSetterLoadMoreListener(XRefresher.RefreshSetter refreshSetter) {
        this.refreshSetter = refreshSetter;
    }

    /**
     * The private constructor leaves this factory as the way to build one, and the result is typed
     * as the listener interface, not this class.
     */
    public static XAdapter.ILoadMoreListener create(XRefresher.RefreshSetter refreshSetter) {
        return new RefreshSetterLoadMoreListener(refreshSetter);
    }

    @Override
    public void onStartLoadMore() {
        this.refreshSetter.onLoadMore();
    }
}
