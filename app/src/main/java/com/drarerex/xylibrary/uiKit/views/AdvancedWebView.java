package com.drarerex.xylibrary.uiKit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The WebView the web screens load their pages into. */
public class AdvancedWebView extends WebView {
    /**
     * Only the two-argument constructor exists, the one used when inflating from XML.
     */
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
