/*
 * WebViewClient base that keeps the BridgeWebView it serves for subclasses.
 */
package com.belretra.esignsdk.h5.jsbridge;

import android.webkit.WebViewClient;

/**
 * The client of a BridgeWebView.
 */
public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
