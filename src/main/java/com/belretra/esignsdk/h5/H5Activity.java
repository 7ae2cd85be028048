/*
 * Builds a progress bar above a BridgeWebView that fills the rest of the screen, loads the URL
 * from the "url" extra and ends with RESULT_OK when a CloseEvent arrives on EventBus. The chrome
 * client drives the bar and the file chooser, and onActivityResult hands the chooser's answer back
 * to it. Back steps through the page history before leaving, and the EventBus registration made in
 * onCreate is undone in onDestroy along with the WebView.
 */
package com.belretra.esignsdk.h5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belretra.esignsdk.data.CloseEvent;
import com.belretra.esignsdk.h5.base.BaseWebViewClient;
import com.belretra.esignsdk.h5.base.FaceIdentifyWebChromeClient;
import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signing page: shows the "url" extra until the page is left or a CloseEvent closes it, which
 * ends with RESULT_OK.
 */
public class H5Activity extends Activity {
    private BridgeWebView webView;
    private FaceIdentifyWebChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        webView = new BridgeWebView(this);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the WebView take whatever space the progress bar leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        webView.setWebViewClient(new BaseWebViewClient(this, webView));
        chromeClient = new FaceIdentifyWebChromeClient(this, progressBar);
        webView.setWebChromeClient(chromeClient);
        // ThreadMode.MAIN on the handler delivers the event on the main thread, whatever thread
        // posted it.
        EventBus.getDefault().register(this);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseEvent event) {
        // The only place a result is set, so leaving with back gives RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is forwarded; the video capture request also uses it, so its
        // result reaches the chrome client too.
        if (requestCode == FaceIdentifyWebChromeClient.FILE_CHOOSER_RESULT_CODE) {
            chromeClient.onFileChooserResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before destroying the WebView, so no CloseEvent reaches a torn-down
        // activity.
        EventBus.getDefault().unregister(this);
        webView.destroy();
        super.onDestroy();
    }
}
