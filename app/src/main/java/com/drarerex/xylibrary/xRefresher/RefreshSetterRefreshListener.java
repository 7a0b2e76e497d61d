/*
 * Turns SwipeRefreshLayout's refresh callback into a call to onSwipeRefresh on the RefreshSetter
 * it wraps, holding no other state.
 */
package com.drarerex.xylibrary.xRefresher;

import android.support.v4.widget.SwipeRefreshLayout;


/**
 * Forwards swipe-refresh events to the owning RefreshSetter.
 */
final class RefreshSetterRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set once at construction; the listener keeps no reference to the layout that calls it.
     */
    private final XRefresher.RefreshSetter refreshSetter;

    private RefreshSetterRefreshListener(XRefresher.RefreshSetter refreshSetter) {
        this.refreshSetter = refreshSetter;
    }

    public static SwipeRefreshLayout.OnRefreshListener create(XRefresher.RefreshSetter refreshSetter) {
        return new RefreshSetterRefreshListener(refreshSetter);
    }

    @Override
    public void onRefresh() {
        this.refreshSetter.onSwipeRefresh();
    }
}
