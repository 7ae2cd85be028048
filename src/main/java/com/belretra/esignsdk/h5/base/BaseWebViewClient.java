/*
 * A WebView client for the bridge web view. When a page finishes it copies the page title into the
 * hosting activity and notifies an optional listener. It cancels loads that hit SSL errors and
 * turns tel: links into the dialer, asking for CALL_PHONE when not granted. Every other URL goes
 * to BridgeWebViewClient.
 */
package com.belretra.esignsdk.h5.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;
import com.belretra.esignsdk.h5.jsbridge.BridgeWebViewClient;

public class BaseWebViewClient extends BridgeWebViewClient {

    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    public int urlLen = 0;

    /**
     * Used to set the title; it must stay valid for as long as this client receives page events.
     */
    public Activity mActivity;

    public OnPageFinishListener mFragmentPageFinishListener;


    public BaseWebViewClient(Activity activity, BridgeWebView webView) {
        super(webView);
        mActivity = activity;
    }


    @Override
    public void onPageFinished(WebView webView, String url) {
        // The base class runs first, then the title and the listener are handled.
        super.onPageFinished(webView, url);
        String title = webView.getTitle();
        // An empty or null title leaves the activity's current title unchanged.
        if (!TextUtils.isEmpty(title)) {
            mActivity.setTitle(title);
        }

        if (mFragmentPageFinishListener != null) {
            mFragmentPageFinishListener.onPageFinish();
        }
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);

    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling stops the load of any page with a certificate error rather than proceeding.
        sslErrorHandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        //拨打电话
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);

            int call_phone = ActivityCompat.checkSelfPermission(webView.getContext(), Manifest.permission.CALL_PHONE);
            Context ctx = webView.getContext();
            if (call_phone == PackageManager.PERMISSION_GRANTED) {
                ctx.startActivity(intent);
            } else {
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.CALL_PHONE}, 1);
            }
            return true;
        } else if (uri.getScheme().equals(HTTP) || uri.getScheme().equals(HTTPS)) {
            return super.shouldOverrideUrlLoading(webView, url);
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }


    /**
     * Only one listener is kept; setting another replaces it, and null turns the callback off.
     */
    public void setFragmentPageFinishListener(OnPageFinishListener listener) {
        this.mFragmentPageFinishListener = listener;
    }
}
