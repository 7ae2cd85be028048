/*
 * Styles a ToggleButton with asset images for its checked and unchecked states, an 18dp-high
 * centred slot sized for a LinearLayout parent, and 8sp text. Null arguments make it do nothing.
 */
package com.pingan.bank.libs.fundverify.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class ToggleUtil {

    public static void setStyle(Context mContext, ToggleButton tgb) {
        if (mContext == null || tgb == null) {
            return;
        }
        StateListDrawable drawable = new StateListDrawable();
        Drawable up =AssetImageUtil.getDrawableByName(mContext, "bg/tg_up.jpg");
        Drawable down = AssetImageUtil.getDrawableByName(mContext, "bg/tg_down.jpg");
        // Order matters: the checked entry is listed first, and the {0} entry matches any state,
        // so it serves as the unchecked fallback.
        drawable.addState(new int[] { android.R.attr.state_checked }, up);
        drawable.addState(new int[] { 0 }, down);
        tgb.setBackgroundDrawable(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(mContext, 18));
        params.gravity = Gravity.CENTER;
        tgb.setLayoutParams(params);
        tgb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);

    }
}
