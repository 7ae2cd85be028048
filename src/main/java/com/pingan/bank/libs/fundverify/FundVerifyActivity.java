/*
 * Host activity for the verification flow. onCreate builds a full-screen container in code and
 * creates the progress dialog used as the lock. It turns a serialized map extra into a FormData
 * stored under Common.FORM. When the intent's sign matches SignUtil's sign of source, it passes
 * the extras to callback to add the first screen. callback is the single dispatcher: fragments
 * send it a Bundle whose Common.TYPE code toggles the lock, swaps in a default, forget, modify or
 * set-password fragment in container 0x1111, or pops back to the default. mFragment tracks the
 * screen last shown and receives the back key, and onDestroy clears cookies, pending requests and
 * this run's listener.
 */
package com.pingan.bank.libs.fundverify;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pingan.bank.libs.fundverify.fragment.DefaultFragment;
import com.pingan.bank.libs.fundverify.fragment.ForgetPwdFragment;
import com.pingan.bank.libs.fundverify.fragment.ModifyPwdFragment;
import com.pingan.bank.libs.fundverify.fragment.SetPwdFragment;
import com.pingan.bank.libs.fundverify.model.FormData;
import com.pingan.bank.libs.fundverify.model.SerializableData;
import com.pingan.bank.libs.fundverify.util.SignUtil;
import com.pingan.bank.libs.pavolley.PAVolley;

public class FundVerifyActivity extends BaseActivity {

    /**
     * Current screen. It stays null until callback adds one, and onCreate finishes the activity if
     * it is still null.
     */
    private BaseFragment mFragment;
    /**
     * Key of this run's ResponListener in Common.responListener; null when the intent has no
     * timeStr.
     */
    private String timeStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        if (!Common.isDebug) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Must precede setContentView below; requesting a window feature after content is set
        // throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //根布局
        RelativeLayout container = new RelativeLayout(this);
        // Ids are set in code because the layout is built without XML; 0x1111 is the container
        // that every transaction in callback targets.
        container.setId(0x1110);
        //内容布局
        LinearLayout ll = new LinearLayout(this);
        ll.setId(0x1111);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The content layout takes the full display size in pixels read above, for example 1080 by
        // 1920, and centres its children.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dm.widthPixels,
                dm.heightPixels);
        ll.setLayoutParams(params);
        ll.setGravity(Gravity.CENTER);
        container.addView(ll);
        setContentView(container);

        // The Holo panel theme needs API 11; older devices get the default ProgressDialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDialog = new ProgressDialog(FundVerifyActivity.this,
                    android.R.style.Theme_Holo_Light_Panel);
        } else {
            mDialog = new ProgressDialog(FundVerifyActivity.this);
        }
        ((ProgressDialog) mDialog).setMessage("加载中...");
        // Touching outside does not dismiss the lock; only hideLock does.
        mDialog.setCanceledOnTouchOutside(false);
        // With no extras, or with extras that show no screen (no source, no matching sign), the
        // activity ends with Result_CheckFailed.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("timeStr")) {
                timeStr = bundle.getString("timeStr");
            }
            if (bundle.containsKey("data")) {
                //加密转化
                SerializableData data = (SerializableData) bundle.getSerializable("data");
                FormData formData = new FormData();
                formData.setOrderid(data.getMapData().get("orderid").toString());
                formData.setP2PCode(data.getMapData().get("P2PCode").toString());
                formData.setThirdCustId(data.getMapData().get("thirdCustId").toString());
                formData.setCustAccId(data.getMapData().get("custAccId").toString());
                formData.setMobile(data.getMapData().get("mobile").toString());
                if (data.getMapData().containsKey("orig")) {
                    formData.setOrig(data.getMapData().get("orig").toString());
                }
                bundle.putSerializable(Common.FORM, formData);
            }
            if (bundle.containsKey("source")) {
                String source = bundle.getString("source");
                // The intent's sign must equal the value SignUtil derives from source, ignoring
                // case, so "ab12" matches "AB12".
                String sign = SignUtil.getSign(this, source);
                if (bundle.containsKey("sign")) {
                    if (bundle.getString("sign").equalsIgnoreCase(sign)) {
                        // An explicit type extra picks the first screen, for example TYPE_SETPWD,
                        // 513; otherwise TYPE_DEFAULT, 512, opens the default screen.
                        if (bundle.containsKey("type")) {
                            bundle.putInt(Common.TYPE, bundle.getInt("type"));
                        } else {
                            bundle.putInt(Common.TYPE, Common.TYPE_DEFAULT);
                        }
                        // The whole extras bundle, including FORM and timeStr, is dispatched as if
                        // a fragment had sent it.
                        callback(bundle);
                    }
                }
            }
            // callback assigns mFragment before returning, so null here means no screen was
            // chosen.
            if (null == mFragment) {
                setResult(Common.Result_CheckFailed);
                finish();
            }
        } else {
            setResult(Common.Result_CheckFailed);
            finish();
        }
    }


    /**
     * Forwards the message to the listener registered under timeStr and returns true. It returns
     * false when no listener is registered under that key.
     */
    public boolean responseFailed(String message) {
        if (null != Common.responListener) {
            if (Common.responListener.containsKey(timeStr)) {
                ResponListener r = Common.responListener.get(timeStr);
                r.responseFailed(message);
                return true;
            }

        }
        return false;
    }

    /**
     * 返回键事件监听
     */
    @Override
    public void onBackPressed() {
        // The back key goes to the current fragment; this method never finishes the activity
        // itself.
        if (null != mFragment) {
            mFragment.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed to onBackPressed, so the system default of finishing
        // the activity does not run.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.d("FundVerify", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("FundVerify", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleanup errors are only logged, so super.onDestroy still runs.
        try {
            Log.i("FundVerify", "!!!clear cookies!!!");
            // Cookies are cleared, PAVolley.cancelPendingRequests is called with null, and then
            // this run's listener leaves the shared map.
            PAVolley.clearCookies(FundVerifyActivity.this);
            PAVolley.cancelPendingRequests(null);
            if (null != Common.responListener) {
                if (Common.responListener.containsKey(timeStr)) {
                    Common.responListener.remove(timeStr);
                }
            }
        } catch (Exception e) {
            Log.e("FundVerify", "clear cookies error: " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public Bundle callback(Bundle data) {

        // A missing TYPE key gives TYPE_UNDEFINE, which does nothing. A transaction is begun for
        // any non-null bundle but is committed only by the screen and back cases.
        int type = Common.TYPE_UNDEFINE;
        if (null != data) {
            type = data.getInt(Common.TYPE, Common.TYPE_UNDEFINE);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            switch (type) {
                case Common.TYPE_UNDEFINE:
                    break;
                case Common.TYPE_DEFAULT:
                    hideLock();
                    // The default screen is always added, never replaced, under tag "default",
                    // which TYPE_BACK later looks up.
                    mFragment = DefaultFragment.getInstance(data);
                    ft.add(0x1111, mFragment, "default");
                    try {
                        // commitAllowingStateLoss lets the commit proceed even after the activity
                        // state was saved, at the cost of possibly losing it on restore.
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e("Fragment", e.getMessage());
                    }
                    break;
                case Common.TYPE_FORGETPWD:
                    hideLock();
                    // Three cases. With no current screen, the new one is added. Coming from the
                    // default screen (TYPE_FROM equals TYPE_DEFAULT), the default is hidden and
                    // the new one is added on the back stack so TYPE_BACK can return. Any other
                    // move replaces the current screen with no back-stack entry.
                    if (null == mFragment) {
                        mFragment = ForgetPwdFragment.getInstance(data);
                        ft.add(0x1111, mFragment, "forgetpwd");

                    } else {
                        if (data.containsKey(Common.TYPE_FROM) && Common.TYPE_DEFAULT == data.getInt(Common.TYPE_FROM)) {
                            ft.hide(mFragment);
                            mFragment = ForgetPwdFragment.getInstance(data);
                            ft.add(0x1111, mFragment, "forgetpwd");
                            ft.addToBackStack(null);
                        } else {
                            mFragment = ForgetPwdFragment.getInstance(data);
                            ft.replace(0x1111, mFragment, "forgetpwd");
                        }
                    }
                    try {
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e("Fragment", e.getMessage());
                    }
                    break;
                case Common.TYPE_MODIFYPWD:
                    hideLock();
                    // Same three-way choice as the forget-password case, with tag "modifypwd".
                    if (null == mFragment) {
                        mFragment = ModifyPwdFragment.getInstance(data);
                        ft.add(0x1111, mFragment, "modifypwd");

                    } else {
                        if (data.containsKey(Common.TYPE_FROM) && Common.TYPE_DEFAULT == data.getInt(Common.TYPE_FROM)) {
                            ft.hide(mFragment);
                            mFragment = ModifyPwdFragment.getInstance(data);
                            ft.add(0x1111, mFragment, "modifypwd");
                            ft.addToBackStack(null);
                        } else {
                            mFragment = ModifyPwdFragment.getInstance(data);
                            ft.replace(0x1111, mFragment, "modifypwd");
                        }
                    }
                    try {
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e("Fragment", e.getMessage());
                    }
                    break;
                case Common.TYPE_SETPWD:
                    hideLock();
                    // Same three-way choice again, with tag "setpwd".
                    if (null == mFragment) {
                        mFragment = SetPwdFragment.getInstance(data);
                        ft.add(0x1111, mFragment, "setpwd");

                    } else {
                        if (data.containsKey(Common.TYPE_FROM) && Common.TYPE_DEFAULT == data.getInt(Common.TYPE_FROM)) {
                            ft.hide(mFragment);
                            mFragment = SetPwdFragment.getInstance(data);
                            ft.add(0x1111, mFragment, "setpwd");
                            ft.addToBackStack(null);
                        } else {
                            mFragment = SetPwdFragment.getInstance(data);
                            ft.replace(0x1111, mFragment, "setpwd");
                        }
                    }
                    try {
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e("Fragment", e.getMessage());
                    }
                    break;
                case Common.TYPE_BACK:
                    //关闭弹框
                    hideLock();
                    try {
                        // The pop undoes the hide-and-add made when a screen was opened from the
                        // default. The default fragment is then found by tag, made current and
                        // shown again.
                        getSupportFragmentManager().popBackStackImmediate();
                        mFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("default");
                        ft.show(mFragment);
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case Common.TYPE_Hide_Lock:
                    // Lock codes from fragments only toggle the progress dialog through
                    // BaseActivity.
                    hideLock();
                    break;
                case Common.TYPE_Show_Lock:
                    showLock();
                    break;
            }
        }
        // BaseActivity's callback returns null, so every dispatch returns null.
        return super.callback(data);
    }

}
