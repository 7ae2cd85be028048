package com.pingan.bank.libs.fundverify.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class SoftKeyboardUtil {

    /**
     * Hides the system keyboard that any of the given plain fields may have opened.
     */
    public static void hideSoftKeyboard(Activity activity, List<View> views) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Null entries are skipped, but the list itself must not be null.
        for (View v : views) {
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
