/*
 * Loads an image from the app's assets folder as either a Bitmap or a Drawable. Both methods
 * return null when the context is null or the asset cannot be opened, and they log the I/O error
 * message in that case.
 */
package com.pingan.bank.libs.fundverify.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetImageUtil {

    public static Bitmap getBitmapByName(Context mContext, String assetName) {
        if (mContext == null) {
            return null;
        }
        // try-with-resources closes the asset stream once decoding ends. decodeStream itself
        // returns null for data it cannot decode, so callers must check for null either way.
        try (InputStream is = mContext.getResources().getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(is);
        }
        catch (IOException e) {
            Log.e("AssetImage", e.getMessage());
        }
        return null;
    }

    public static Drawable getDrawableByName(Context mContext, String assetName) {
        if (mContext == null) {
            return null;
        }
        try (InputStream is = mContext.getResources().getAssets().open(assetName)) {
            return Drawable.createFromStream(is, "src");
        }
        catch (IOException e) {
            Log.e("AssetImage", e.getMessage());
        }
        return null;
    }

}
