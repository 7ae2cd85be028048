/*
 * Shared base for the verification screens. Once the activity exists, it pads and backgrounds the
 * root view and lays out the header logos from the static images in Common. It also offers helpers
 * that build themed backgrounds and 25dp icons from assets. Lock requests are packed into a Bundle
 * with a Common.TYPE code and passed to the CallBack held in callBack; FundVerifyActivity.callback
 * answers these codes by toggling its dialog. exitConfirm shows a two-button dialog whose confirm
 * button calls exit(), and the DataResultCallBack methods, onBackPressed and exit are empty
 * defaults for subclasses to override.
 */
package com.pingan.bank.libs.fundverify;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pingan.bank.libs.fundverify.util.AssetImageUtil;
import com.pingan.bank.libs.fundverify.util.BackgroundUtil;
import com.pingan.bank.libs.fundverify.util.DisplayUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements DataResultCallBack{
    /**
     * If rootView is still null when onActivityCreated runs, all header styling is skipped.
     */
    protected View rootView;
    protected AlertDialog mExitAlertDialog;
    /**
     * Receiver of lock requests; while it is null, showLock and hideLock do nothing.
     */
    protected CallBack callBack;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 10dp in pixels, for example 30 at density 3. It is the root's top padding and, when
        // neither side image is set, the logo's side padding.
        int padding = DisplayUtil.dip2px(getActivity(), 10);
        if (null != rootView) {
            // Left, right and bottom padding stay at one pixel.
            rootView.setPadding(1, padding, 1, 1);
            GradientDrawable drawable = BackgroundUtil.getCommonBackgroundDrawable(getActivity());
            if (null != drawable) {
                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.setBackground(drawable);
                } else {
                    rootView.setBackgroundDrawable(drawable);
                }
            }
            // These views are used without null checks, so any layout that sets rootView needs the
            // ids pa_pre_image_log, pa_end_image_log and pa_img_logo.
            ImageView mPreImageLog = (ImageView) rootView.findViewById(R.id.pa_pre_image_log);
            ImageView mEndImageLog = (ImageView) rootView.findViewById(R.id.pa_end_image_log);
            ImageView logo = (ImageView) rootView.findViewById(R.id.pa_img_logo);
            // Four cases: both side images, only the front one, only the back one, or neither. A
            // side view whose image is null is set to GONE, and the centre logo always loads
            // images/pa_logo.png.
            if (null != Common.mPreImage && null != Common.mEndImage) {
                mPreImageLog.setVisibility(View.VISIBLE);
                mPreImageLog.setAdjustViewBounds(true);
                mPreImageLog.setImageDrawable(Common.mPreImage);
                mEndImageLog.setVisibility(View.VISIBLE);
                mEndImageLog.setAdjustViewBounds(true);
                mEndImageLog.setImageDrawable(Common.mEndImage);
                logo.setAdjustViewBounds(true);
                Drawable d = AssetImageUtil.getDrawableByName(getActivity(), "images/pa_logo.png");
                logo.setImageDrawable(d);
            } else if (null != Common.mPreImage) {
                mPreImageLog.setVisibility(View.VISIBLE);
                mPreImageLog.setAdjustViewBounds(true);
                mPreImageLog.setImageDrawable(Common.mPreImage);
                mEndImageLog.setVisibility(View.GONE);
                logo.setAdjustViewBounds(true);
                Drawable d = AssetImageUtil.getDrawableByName(getActivity(), "images/pa_logo.png");
                logo.setImageDrawable(d);
            } else if (null != Common.mEndImage) {
                mPreImageLog.setVisibility(View.GONE);
                mEndImageLog.setVisibility(View.VISIBLE);
                mEndImageLog.setAdjustViewBounds(true);
                mEndImageLog.setImageDrawable(Common.mEndImage);
                logo.setAdjustViewBounds(true);
                Drawable d = AssetImageUtil.getDrawableByName(getActivity(), "images/pa_logo.png");
                logo.setImageDrawable(d);
            } else {
                // With no side images, the logo gets 10dp side padding and CENTER_INSIDE, so it
                // stays centred and is scaled down only when it would not fit.
                mPreImageLog.setVisibility(View.GONE);
                mEndImageLog.setVisibility(View.GONE);

                logo.setPadding(padding, 0, padding, 0);
                logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                logo.setAdjustViewBounds(true);
                Drawable d = AssetImageUtil.getDrawableByName(getActivity(), "images/pa_logo.png");
                logo.setImageDrawable(d);
            }
        }
    }

    /**
     * The DataResultCallBack handlers all return null here; a subclass overrides only the variant
     * it receives.
     */
    @Override
    public Bundle callback(int caseCode, Bundle values) {
        return null;
    }

    @Override
    public Bundle callback(int caseCode, String values) {
        return null;
    }

    @Override
    public Bundle callback(int caseCode, JSONObject values) {
        return null;
    }

    /**
     * FundVerifyActivity forwards the back key here, so a screen that does not override this
     * ignores back.
     */
    public void onBackPressed() {
    }

    /**
     * Called by the exit dialog's confirm button; it is empty here, so each subclass decides what
     * leaving does.
     */
    protected void exit() {
    }


    /**
     * Thin wrappers that build the shared button and input backgrounds against the current
     * activity.
     */
    protected GradientDrawable getButtonActiveBackgrouDrawable() {
        return BackgroundUtil.getButtonActiveBackgroundDrawable(getActivity());

    }

    protected GradientDrawable getButtonDisableBackgroundDrawable() {
        return BackgroundUtil.getButtonDisableBackgroundDrawable(getActivity());

    }

    protected GradientDrawable getEidtTextBackgroundDrawable() {

        return BackgroundUtil.getEidtTextBackgroundDrawable(getActivity());

    }

    /**
     * Each icon helper opens a PNG from assets, sets its bounds to a 25dp square in pixels and
     * returns it. An IOException leaves the result null, and try-with-resources closes the stream
     * either way.
     */
    protected Drawable getPasswordDrawable() {
        Drawable icon = null;
        try (InputStream is = getResources().getAssets().open("images/password.png")) {
            icon = Drawable.createFromStream(is, "src");
            icon.setBounds(0, 0, DisplayUtil.dip2px(getActivity(), 25),
                    DisplayUtil.dip2px(getActivity(), 25));
        } catch (IOException e) {
        }
        return icon;
    }

    protected Drawable getPhoneDrawable() {
        Drawable icon = null;
        try (InputStream is = getResources().getAssets().open("images/phone.png")) {
            icon = Drawable.createFromStream(is, "src");
            icon.setBounds(0, 0, DisplayUtil.dip2px(getActivity(), 25),
                    DisplayUtil.dip2px(getActivity(), 25));
        } catch (IOException e) {
        }
        return icon;
    }

    protected Drawable getUserDrawable() {

        Drawable icon = null;
        try (InputStream is = getResources().getAssets().open("images/username.png")) {
            icon = Drawable.createFromStream(is, "src");
            icon.setBounds(0, 0, DisplayUtil.dip2px(getActivity(), 25),
                    DisplayUtil.dip2px(getActivity(), 25));
        } catch (IOException e) {
        }
        return icon;

    }

    protected Drawable getTokenDrawable() {
        Drawable icon = null;
        try (InputStream is = getResources().getAssets().open("images/token.png")) {
            icon = Drawable.createFromStream(is, "src");
            icon.setBounds(0, 0, DisplayUtil.dip2px(getActivity(), 25),
                    DisplayUtil.dip2px(getActivity(), 25));
        } catch (IOException e) {
        }
        return icon;
    }

    /**
     * 拦截事件，弹框
     */
    protected void showLock() {
        // Sends TYPE_Show_Lock under the Common.TYPE key; FundVerifyActivity.callback maps it to
        // showing its progress dialog.
        if (null != callBack) {
            Bundle bundle = new Bundle();
            bundle.putInt(Common.TYPE, Common.TYPE_Show_Lock);
            callBack.callback(bundle);
        }
    }

    protected void hideLock() {
        // Mirror of showLock with TYPE_Hide_Lock, which dismisses the dialog.
        if (null != callBack) {
            Bundle bundle = new Bundle();
            bundle.putInt(Common.TYPE, Common.TYPE_Hide_Lock);
            callBack.callback(bundle);
        }
    }

    protected void exitConfirm() {
        // A new dialog is built on each call and kept in mExitAlertDialog so the click listeners
        // can dismiss it.
        mExitAlertDialog = new AlertDialog.Builder(getActivity()).create();
        try {
            // The window content is replaced only after show(), because AlertDialog installs its
            // own layout when first shown and would overwrite an earlier setContentView.
            mExitAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Window window = mExitAlertDialog.getWindow();
        window.setContentView(R.layout.pa_dialog);
        //设置背景
        View view = window.findViewById(R.id.root);
        if (null != view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(BackgroundUtil.getCommonBackgroundDrawable(getActivity()));
            } else {
                view.setBackgroundDrawable(BackgroundUtil.getCommonBackgroundDrawable(getActivity()));
            }
        }
        //按钮
        Button bt_sure = (Button) window.findViewById(R.id.bt_sure);
        Button bt_cancel = (Button) window.findViewById(R.id.bt_cancel);
        // When BUTTON_LOCATION is true, the two references swap. The view with id bt_cancel then
        // gets the confirm text, colour and exit action, because these follow the variable, not
        // the id.
        if (Common.BUTTON_LOCATION) {
            bt_sure = (Button) window.findViewById(R.id.bt_cancel);
            bt_cancel = (Button) window.findViewById(R.id.bt_sure);
        }
        bt_sure.setTextColor(PAFundVerify.sure_bt_font_color);
        // Alpha 0 hides the button's default background so only the coloured text shows.
        bt_sure.getBackground().setAlpha(0);
        bt_sure.setText("确定");
        bt_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
        bt_cancel.getBackground().setAlpha(0);
        bt_cancel.setText("取消");
        
        // Only the title's colour is set; its text is left as the layout gives it.
        TextView title = (TextView) window.findViewById(R.id.pa_dialog_title);
        title.setTextColor(PAFundVerify.title_font_color);

        TextView content = (TextView) window.findViewById(R.id.pa_dialog_content);
        content.setText("您确定退出本次操作吗？");
        content.setTextColor(PAFundVerify.title_font_color);

        bt_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm dismisses the dialog and then calls exit(); cancel below only dismisses
                // it.
                mExitAlertDialog.dismiss();
                exit();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mExitAlertDialog.dismiss();
            }
        });
    }
}
