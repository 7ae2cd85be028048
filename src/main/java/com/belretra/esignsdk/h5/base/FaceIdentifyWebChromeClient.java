/*
 * A chrome client that answers a page's file-upload requests with the system content chooser. The
 * old-API openFileChooser first lets WBH5FaceVerifySDK handle the request and opens the chooser
 * only when that call returns false. onShowFileChooser keeps the array callback and opens the
 * chooser. The hosting activity receives the pick under FILE_CHOOSER_RESULT_CODE. The callback
 * fields and activity come from BaseWebChromeClient.
 */
package com.belretra.esignsdk.h5.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class FaceIdentifyWebChromeClient extends BaseWebChromeClient {

    /**
     * The hosting activity must check this code in onActivityResult to route the picked file back.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;

    public FaceIdentifyWebChromeClient(Activity activity, ProgressBar progressBar) {
        super(progressBar, activity);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        // The callback is stored before the check, so it is kept whichever path handles the
        // request.
        uploadMessage = valueCallback;
        if (WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(valueCallback, acceptType, activity)){
            return;
        }
        openFileChooserActivity();
    }


    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true tells the WebView this client has taken the request and will answer
        // through filePathCallback.
        this.filePathCallback = filePathCallback;
        openFileChooserActivity();
        return true;
    }

    private void openFileChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered. If no installed app can handle the intent, the page is
        // answered with nothing, as for a cancelled chooser.
        i.setType("*/*");
        if (i.resolveActivity(activity.getPackageManager()) != null) {
            //start for result
            activity.startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
        } else {
            onFileChooserResult(Activity.RESULT_CANCELED, null);
        }
    }


    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        // The confirm, console and prompt overrides only delegate to the base class.
        return super.onJsConfirm(webView, url, message, jsResult);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
    }
}
