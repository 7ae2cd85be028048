/*
 * WebChromeClient base that mirrors loading progress on a ProgressBar and holds the pending
 * file-chooser callbacks for subclasses to fill; onFileChooserResult answers them and clears them.
 */
package com.belretra.esignsdk.h5.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page's loading progress on the bar and hands a file chooser's result to the page.
 */
public class BaseWebChromeClient extends WebChromeClient {
    protected ProgressBar progressBar;
    protected Activity activity;
    protected ValueCallback<Uri> uploadMessage;
    protected ValueCallback<Uri[]> filePathCallback;

    public BaseWebChromeClient(ProgressBar progressBar, Activity activity) {
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        progressBar.setProgress(newProgress);
        // Hidden at 100, and shown again when a new load reports lower progress.
        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    /** The chooser's result; a cancelled chooser answers the page with nothing. */
    public void onFileChooserResult(int resultCode, Intent data) {
        // Any result other than RESULT_OK, or a missing intent, counts as nothing picked.
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            // Each callback is answered once and then cleared, so a later result cannot reach a
            // chooser that is already done.
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(picked);
            uploadMessage = null;
        }
    }
}
