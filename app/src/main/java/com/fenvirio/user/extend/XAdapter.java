/*
 * App adapter over the library adapter; only the constructor taking an OnInitList turns on the
 * no-data footer.
 */
package com.fenvirio.user.extend;

import android.content.Context;

import com.drarerex.xylibrary.adapter.OnInitList;

public class XAdapter<T> extends com.drarerex.xylibrary.adapter.XAdapter<T> {

    public XAdapter(Context context) {
        super(context, null);
    }

    public XAdapter(Context context, OnInitList onInitList) {
        super(context, onInitList);
        setShowNoDataFooter(true);
    }
}
