package com.belretra.esignsdk.h5.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

/**
 * Face verification by video on old WebViews: a page asking for a video gets the camera instead
 * of the generic file chooser.
 */
public class WBH5FaceVerifySDK {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final WBH5FaceVerifySDK INSTANCE = new WBH5FaceVerifySDK();

    public static WBH5FaceVerifySDK getInstance() {
        return INSTANCE;
    }

    /** Returns true when it took the request (a video was asked for). */
    public boolean recordVideoForApiBelow21(ValueCallback<Uri> callback, String acceptType, Activity activity) {
        // Any other type returns false and leaves the chooser to the caller.
        if (acceptType == null || !acceptType.startsWith("video")) {
            return false;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // The result comes back under FILE_CHOOSER_RESULT_CODE, which H5Activity forwards to its
        // chrome client.
        activity.startActivityForResult(intent, FaceIdentifyWebChromeClient.FILE_CHOOSER_RESULT_CODE);
        return true;
    }
}
