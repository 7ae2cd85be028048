/*
 * Builds fresh GradientDrawable backgrounds for panels, buttons, code buttons and inputs, all
 * filled with PAFundVerify.main_bg_color. Both gradient stops use that one colour, so each result
 * is a flat fill; the variants differ only in corner radius and border. Each call returns a new
 * drawable, so changing one view's background leaves the others untouched.
 */
package com.pingan.bank.libs.fundverify.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

import com.pingan.bank.libs.fundverify.PAFundVerify;

public class BackgroundUtil {

    /**
     * Common背景
     */
    public static GradientDrawable getCommonBackgroundDrawable(Context mContext) {
        // Every method rejects a null context with IllegalArgumentException, even methods that
        // never convert dp. Callers therefore see the same behaviour across the class.
        if (mContext == null) {
            throw new IllegalArgumentException("Common BackgroundDrawable Context is null !!!");
        }
        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
                PAFundVerify.main_bg_color, PAFundVerify.main_bg_color });
        gd.setCornerRadius(DisplayUtil.dip2px(mContext, 10));
        // Draws a 1dp light grey border as a dashed line with 1px dashes and 1px gaps, because
        // GradientDrawable takes the dash width and the gap in pixels. The corners are rounded at
        // 10dp.
        gd.setStroke(DisplayUtil.dip2px(mContext, 1), Color.parseColor("#cccccc"), 1, 1);
        return gd;
    }

    /**
     * 主要按钮Active状态背景
     */
    public static GradientDrawable getButtonActiveBackgroundDrawable(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException("Button Active BackgroundDrawable Context is null !!!");
        }
        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
                PAFundVerify.main_bg_color, PAFundVerify.main_bg_color });
        // The button background has only a 2dp corner radius and, unlike the common background, no
        // border.
        gd.setCornerRadius(DisplayUtil.dip2px(mContext, 2));
        return gd;

    }

    /**
     * 主要按钮Disable背景
     */
    public static GradientDrawable getButtonDisableBackgroundDrawable(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException("Button Disable BackgroundDrawable Context is null !!!");
        }
        // The disabled, code-button and input backgrounds are all the same flat fill, with square
        // corners and no border.
        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
                PAFundVerify.main_bg_color, PAFundVerify.main_bg_color });
        return gd;
    }

    /**
     * 验证码按钮Active状态背景
     */
    public static GradientDrawable getCodeButtonBackgroundDrawable(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException("Button Disable BackgroundDrawable Context is null !!!");
        }
        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
                PAFundVerify.main_bg_color, PAFundVerify.main_bg_color });
        return gd;
    }

    /**
     * 输入框Active状态背景
     */
    public static GradientDrawable getEidtTextBackgroundDrawable(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException("EidtText BackgroundDrawable Context is null !!!");
        }
        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
                PAFundVerify.main_bg_color, PAFundVerify.main_bg_color });
        return gd;
    }

}
