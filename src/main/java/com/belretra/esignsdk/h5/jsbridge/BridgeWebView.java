package com.belretra.esignsdk.h5.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the H5 page runs in, with JavaScript and DOM storage on.
 */
public class BridgeWebView extends WebView {

    public BridgeWebView(Context context) {
        // Both constructors reach the settings below.
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
