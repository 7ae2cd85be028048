/*
 * Sets a TextView to black text at the given sp size, using 14sp when the size is below 1; for
 * example, 0 becomes 14.
 */
package com.pingan.bank.libs.fundverify.util;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

public class TextUtil {

    public static void format(TextView tv, int sp) {

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp < 1 ? 14 : sp);
        tv.setTextColor(Color.BLACK);
    }
}
