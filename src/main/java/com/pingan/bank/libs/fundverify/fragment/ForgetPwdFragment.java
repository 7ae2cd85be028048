/*
 * Runs a screen for resetting the payment password inside its host activity. The user first
 * fetches an image code, uses it to request an SMS code, then enters the new PIN twice in two
 * secure edit controls along with the SMS code, and submits. Each server call is a Volley form
 * POST whose parameters come from the shared FormData, which also stores the image code, SMS code
 * and PIN as they are entered. showLock and hideLock bracket the requests, and a CountDownTimer
 * keeps the SMS button disabled between sends. The isContinue flag, read from the arguments,
 * decides whether success and back return through the CallBack or finish the activity with a
 * result.
 */
package com.pingan.bank.libs.fundverify.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditText;

import com.pingan.bank.libs.fundverify.BaseFragment;
import com.pingan.bank.libs.fundverify.CallBack;
import com.pingan.bank.libs.fundverify.Common;
import com.pingan.bank.libs.fundverify.FundVerifyActivity;
import com.pingan.bank.libs.fundverify.PAFundVerify;
import com.pingan.bank.libs.fundverify.R;
import com.pingan.bank.libs.fundverify.model.FormData;
import com.pingan.bank.libs.fundverify.util.AssetImageUtil;
import android.util.Base64;
import com.pingan.bank.libs.fundverify.util.LogTool;
import com.pingan.bank.libs.fundverify.util.SAEditTextUtils;
import com.pingan.bank.libs.fundverify.util.SoftKeyboardUtil;
import com.pingan.bank.libs.fundverify.util.TimestampAndTokenUtil;
import com.pingan.bank.libs.pavolley.PAVolley;
import com.pingan.bank.libs.pavolley.toolbox.VolleyErrorHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdFragment extends BaseFragment {

    private static final String sms_tip = "短信验证码已发送至手机%1$s请在%2$s秒内输入";
    private static final String sms_tip_over = "<font color='red'>短信验证码已失效，请重新获取</font>";
    /**
     * Countdown length in seconds. startTimeDown turns it into milliseconds and subtracts
     * DEFAULT_TIME_CHA: 120 * 1000 - 0 = 120000 ms, ticking once per second.
     */
    private static final int DEFAULT_TIME = 120;
    private static final int DEFAULT_TIME_CHA = 0;
    private Button pa_btn_send;
    private CEditText et_psw;
    /**
     * et_psw_1 is the field whose strength check() enforces. et_psw must match it by measure value
     * and is the control submit reads the PIN from.
     */
    private CEditText et_psw_1;
    private Button pa_btn_refresh;
    private EditText et_checkimgcode;
    private EditText et_checkCode;
    private Button pa_btn_submit;
    private Button pa_btn_cancel;

    /**
     * Holds the request state for the whole screen. It is read from the arguments in onCreate,
     * later filled with the image code, SMS code and new PIN, and asked for the base parameters of
     * every request.
     */
    private FormData formData;

    private TextView pa_phone_tip;

    private CountDownTimer countDownTimer;
    private ImageView imageView;
    private ImageView imageView2;
    private Bundle args;

    /**
     * When true, success and cancel hand control back through callBack with the arguments bundle
     * instead of finishing the activity with a result code.
     */
    private boolean isContinue;

    private TextView title_text;
    /**
     * Default heading, replaced in onCreateView by Common.title when that is non-empty.
     */
    public String title = "重置支付密码";
    public ForgetPwdFragment() {

    }

    /**
     * Each call makes a new fragment. A null bundle leaves the arguments unset, and onCreate then
     * throws.
     */
    public static ForgetPwdFragment getInstance(Bundle args) {
        ForgetPwdFragment newFragment = new ForgetPwdFragment();
        if(args != null)
            newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast comes before super so that callBack is set as soon as the fragment is attached.
        // An activity that does not implement CallBack fails here with a ClassCastException.
        callBack = (CallBack) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onBackPressed later writes TYPE_BACK into this same bundle and
        // passes it to callBack, so the form data travels along with it.
        args = getArguments();
        if(args != null && args.containsKey(Common.FORM)) {
            formData = (FormData) args.getSerializable(Common.FORM);
        }
        isContinue = false;
        // isContinue is set only when TYPE_FROM is present and equals TYPE_DEFAULT. A missing key
        // or any other value leaves it false.
        if(args != null && args.containsKey(Common.TYPE_FROM) && Common.TYPE_DEFAULT == args.getInt(Common.TYPE_FROM)) {
            isContinue = true;
        }
        // Every later step reads formData without a null check, so a missing FORM entry is
        // rejected here, before any view is built.
        if(formData == null) {
            throw new IllegalArgumentException("No Data Info!!!");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pa_fragment_forgetpsw, container, false);
        et_psw = (CEditText) rootView.findViewById(R.id.pa_passwd_1);
        et_psw_1 = (CEditText) rootView.findViewById(R.id.pa_passwd_2);
        et_checkCode = (EditText) rootView.findViewById(R.id.pa_et_checkcode);
        et_checkCode.setSingleLine(true);
        pa_btn_send = (Button) rootView.findViewById(R.id.pa_btn_send);
        pa_btn_submit = (Button) rootView.findViewById(R.id.pa_btn_submit);
        pa_btn_cancel = (Button) rootView.findViewById(R.id.pa_btn_cancel);
        // With BUTTON_LOCATION set, the two button fields are swapped: pa_btn_submit now refers to
        // the view laid out as cancel, and the reverse. The labels and text colours are then
        // rewritten so that each view matches its new role. setColor below applies the same
        // colours through the swapped fields.
        if(Common.BUTTON_LOCATION){
            pa_btn_submit = (Button) rootView.findViewById(R.id.pa_btn_cancel);
            pa_btn_cancel = (Button) rootView.findViewById(R.id.pa_btn_submit);
            pa_btn_submit.setText("确定");
            pa_btn_cancel.setText("取消");
            pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
            pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);

        }
        pa_phone_tip = (TextView) rootView.findViewById(R.id.pa_phone_tip);
        // The returned control replaces the field, and all later listeners and reads go to that
        // returned instance.
        et_psw = SAEditTextUtils.initSAEditTextForFundVerify(et_psw);
        et_psw_1 = SAEditTextUtils.initSAEditTextForFundVerify(et_psw_1);

        et_psw.setCompoundDrawables(getPasswordDrawable(), null, null, null);
        et_psw_1.setCompoundDrawables(getPasswordDrawable(), null, null, null);
        et_checkCode.setCompoundDrawables(getPhoneDrawable(), null, null, null);

        pa_btn_refresh = (Button) rootView.findViewById(R.id.pa_btn_refresh);
        pa_btn_refresh.setText("图片验证码");
        et_checkimgcode = (EditText) rootView.findViewById(R.id.pa_et_checkimgcode);
        et_checkimgcode.setCompoundDrawables(getTokenDrawable(), null, null, null);

        title_text = (TextView) rootView.findViewById(R.id.title_text);
        if(!TextUtils.isEmpty(Common.title)){
            title = Common.title;
        }
        title_text.setText(title);
        if(Common.titleSize!=0){
            title_text.setTextSize(Common.titleSize);
        }
        // setColor touches the buttons, rootView, pa_phone_tip and title_text, so it can only run
        // after all of them have been looked up above.
        setColor();
        imageView = (ImageView) rootView.findViewById(R.id.pwd_hint_1);
        imageView2 = (ImageView) rootView.findViewById(R.id.pwd_hint_2);
        // Tapping a password control hides the soft keyboard tied to the SMS-code and image-code
        // fields. The null check skips this if the fragment is no longer attached.
        et_psw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<View> views = new ArrayList<>(2);
                views.add(et_checkCode);
                views.add(et_checkimgcode);
                if (getActivity() != null) {
                    SoftKeyboardUtil.hideSoftKeyboard(getActivity(), views);
                }
            }
        });
        et_psw_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<View> views = new ArrayList<>(2);
                views.add(et_checkCode);
                views.add(et_checkimgcode);
                if (getActivity() != null) {
                    SoftKeyboardUtil.hideSoftKeyboard(getActivity(), views);
                }
            }
        });

        // Each text change reads the control's complexity letter and updates the matching strength
        // icon. imageView belongs to et_psw and imageView2 to et_psw_1.
        et_psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                char result = et_psw.getComplexDegree();
                updateComplexDegree(result, imageView);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_psw_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                char result = et_psw_1.getComplexDegree();
                updateComplexDegree(result, imageView2);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The refresh button also acts as the image holder: getImgVCode replaces its text with the
        // decoded picture.
        pa_btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImgVCode();
            }
        });

        pa_btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMS();
            }
        });

        // A tap does nothing unless check() passes. next() then fetches a timestamp, and its
        // callback calls submit.
        pa_btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    next();
                }
            }
        });

        // Cancel takes the same path as the back key, so isContinue decides between returning to
        // the caller and asking to exit.
        pa_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the last four characters of the mobile number. For example, an 11-character number
        // gives subSequence(7, 11). The number must have at least four characters, or subSequence
        // throws.
        if (pa_phone_tip != null) {
            pa_phone_tip.setText(String.format("您预留的手机号码后4位为：%s",  //格式化显示电话尾号
                    formData.getMobile().subSequence(formData.getMobile().length() - 4,
                            formData.getMobile().length())));
        }
        if (pa_btn_send != null) {
            pa_btn_send.requestFocus();
        }

        if (pa_btn_submit != null) {
            // setBackground exists only from API 16 on. Older devices take the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  // 兼容api 版本
                pa_btn_submit.setBackground(getButtonActiveBackgrouDrawable());
            } else {
                pa_btn_submit.setBackgroundDrawable(getButtonActiveBackgrouDrawable());
            }
        }

        if (pa_btn_cancel != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pa_btn_cancel.setBackground(getButtonDisableBackgroundDrawable());
            } else {
                pa_btn_cancel.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
            }
        }

        if (pa_btn_send != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pa_btn_send.setBackground(getButtonDisableBackgroundDrawable());
            } else {
                pa_btn_send.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
            }
        }

        if (et_checkCode != null && et_checkimgcode != null && et_psw != null && et_psw_1 != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  // 兼容api 版本
                et_checkCode.setBackground(getEidtTextBackgroundDrawable());
                et_checkimgcode.setBackground(getEidtTextBackgroundDrawable());
                et_psw.setBackground(getEidtTextBackgroundDrawable());
                et_psw_1.setBackground(getEidtTextBackgroundDrawable());
            } else {
                et_checkCode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
                et_checkimgcode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
                et_psw.setBackgroundDrawable(getEidtTextBackgroundDrawable());
                et_psw_1.setBackgroundDrawable(getEidtTextBackgroundDrawable());
            }
        }

        // The send button starts with its default label and enabled. startTimeDown later disables
        // it while the countdown runs.
        if (pa_btn_send != null) {
            pa_btn_send.setText("验证码");
            pa_btn_send.setClickable(true);
        }
    }

    private void sendSMS() {
        // An SMS is only requested after an image code has been typed, because that code is sent
        // to the server with the request parameters.
        if (TextUtils.isEmpty(et_checkimgcode.getText())) {
            Toast.makeText(getActivity(), "发送短信失败，请先填入图片验证码！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored trimmed in formData so that getParams below sends it as part of the base
        // parameters.
        formData.setImgVCode(et_checkimgcode.getText().toString().trim());
        // Any running countdown is stopped first, so an old timer cannot keep rewriting the button
        // label once a new send begins.
        if (countDownTimer != null)
            countDownTimer.cancel();

        showLock();
        // The previous SMS code is cleared, so an old code cannot be submitted against the new
        // message.
        et_checkCode.setText("");

        PAVolley.addToRequestQueue(new StringRequest(Request.Method.POST, Common.getCurrentUrl(Common.URL_VERIFY_OTP), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VolleyLog.v("FundVerify: SMS: %s", response);
                hideLock();

                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.trim());
                        if (jsonObject.has("flag")) {
                            // flag is compared through its string form, ignoring case, so both "1"
                            // and the number 1 count as success. Success starts the 120-second
                            // countdown. Any other flag shows the server's remark and leaves the
                            // button as it was.
                            if ("1".equalsIgnoreCase(jsonObject.get("flag").toString())) {
                                Toast.makeText(getActivity(), "发送短信成功", Toast.LENGTH_SHORT).show();
                                startTimeDown();
                            } else {
                                try {
                                    Toast.makeText(getActivity(), "发送短信失败:" + jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
                                } catch (Exception ignore) {
                                    //ignore
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the lock is released and the button is enabled
                // again with the resend label, since no countdown was started.
                VolleyLog.e("FundVerify: error: %s", VolleyErrorHelper.getMessage(error, getActivity()));
                hideLock();
                Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
                pa_btn_send.setClickable(true);
                pa_btn_send.setText("重发");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Passes '1' to getBaseParams for this request. The image-code request passes 'I'
                // and the reset request passes 'R'.
                Map<String, String> params = formData.getBaseParams('1');
                LogTool.printMap(params);
                return params;
            }

        });
    }

    private void submit(String securityCode) {
        // A null or empty security code leaves nothing to bind the PIN to. The lock shown in next()
        // is released before the user is told to retry.
        if (securityCode != null && !TextUtils.isEmpty(securityCode)) {
            // The PIN is read out with the security code obtained in next() through
            // formData.getSecurityCode. An empty result means the control could not produce a
            // value, so no request is sent.
            String pwd = et_psw.getPinValue(securityCode);
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(getActivity(), "密码控件异常，请退出重试", Toast.LENGTH_SHORT).show();
                return;
            }

            // The SMS code and PIN are written into formData only after the PIN has been read
            // successfully, so getParams below sends all of them together.
            formData.setCheckCode(et_checkCode.getText().toString().trim());
            formData.setNewPassword(pwd);
            // Locked again while the request is in flight, so a second tap sends nothing.
            showLock();
            PAVolley.addToRequestQueue(new StringRequest(Request.Method.POST, Common.getCurrentUrl(Common.URL_VERIFY_FORGET_PWD), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    hideLock();
                    VolleyLog.v("FundVerify: Submit: %s", response);

                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.trim());
                            if (jsonObject.has("flag")) {
                                if ("1".equalsIgnoreCase(jsonObject.get("flag").toString())) {
                                    // In the continuing flow, success only shows a message and
                                    // steps back through onBackPressed. Otherwise the activity
                                    // finishes with Result_OK and the trimmed response in an
                                    // Intent under PAY_RESULT_BACK.
                                    if(isContinue) {
                                        Toast.makeText(getActivity(), "重置密码成功", Toast.LENGTH_SHORT).show();
                                        //续流程，回到pwd页面
                                        onBackPressed();
                                    }else {
                                        Intent intent = new Intent();
                                        intent.setData(Uri.parse("fundverify://result/ok/"));
                                        intent.putExtra(Common.PAY_RESULT_BACK, response.trim());
                                        getActivity().setResult(Common.Result_OK, intent);
                                        // Pending Volley requests are cancelled before finish, so
                                        // no further callback runs against the closing activity.
                                        PAVolley.cancelPendingRequests(null);
                                        getActivity().finish();
                                    }
                                }
                                else {
                                    try {
                                        // The remark text picks the branch. A one-time code error
                                        // only shows a message and then falls through to
                                        // getImgVCode. A payment-password error resets the timer
                                        // and the code fields, then returns early.
                                        if(jsonObject.optString("remark").contains("动态密码错误")){
                                            Toast.makeText(getActivity(), "失败:" + jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
                                        }
                                        else if(jsonObject.optString("remark").contains("支付密码错误")){
                                            Toast.makeText(getActivity(), "失败:" + jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
                                            // clearTimerAndRefresh has already asked for a new
                                            // image code.
                                            clearTimerAndRefresh();
                                            return;
                                        }
                                        else if(getActivity() != null && getActivity() instanceof FundVerifyActivity && ((FundVerifyActivity) getActivity()).responseFailed(response.trim())){
                                            // the activity has handled the failure
                                        }else {
                                            if (isContinue) {
                                                Toast.makeText(getActivity(), "失败:" + jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Intent intent = new Intent();
                                                intent.setData(Uri.parse("fundverify://result/failed/"));
                                                intent.putExtra(Common.PAY_RESULT_BACK, response.trim());
                                                getActivity().setResult(Common.Result_Failed, intent);
                                                PAVolley.cancelPendingRequests(null);
                                                getActivity().finish();
                                                return;
                                            }
                                        }
                                        // Every failure branch that stays on this screen requests
                                        // a fresh image code, because the image code already sent
                                        // has been used up.
                                        getImgVCode();
                                    } catch (Exception ignore) {
                                        //ignore
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
                                getImgVCode();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            getImgVCode();
                        }
                    } else {
                        Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
                        getImgVCode();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLock();
                    getImgVCode();
                    // After a failed request the SMS code and new PIN are cleared from formData,
                    // so neither is carried into a later request.
                    formData.setCheckCode("");
                    formData.setNewPassword("");
                    VolleyLog.e("FundVerify: submit error: %s", VolleyErrorHelper.getMessage(error, getActivity()));
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // 'R' selects the parameter set for the reset request. The parameters are
                    // built only when Volley asks for the body, so they reflect formData at send
                    // time.
                    Map<String, String> params = formData.getBaseParams('R');
                    LogTool.printMap(params);
                    return params;
                }
            });
        } else {
            hideLock();
            Toast.makeText(getActivity(), "请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void startTimeDown() {

        countDownTimer = new CountDownTimer(DEFAULT_TIME*1000-DEFAULT_TIME_CHA, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down. For example, 45300 ms shows "45". A last tick
                // under one second gives 0, which restores the resend label early instead of
                // showing zero.
                long cur = millisUntilFinished / 1000;
                if (cur <= 0) {
                    if (pa_btn_send != null) {
                        pa_btn_send.setText("重发");
                        pa_btn_send.setClickable(true);
                    }
                } else {
                    pa_btn_send.setText(cur+"");
                }
            }

            @Override
            public void onFinish() {
                if (pa_btn_send != null) {
                    pa_btn_send.setText("重发");
                    pa_btn_send.setClickable(true);
                }
            }
        };
        // Unclickable until the countdown ends, so no second SMS is sent meanwhile.
        pa_btn_send.setClickable(false);
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // The countdown ends with the screen.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void next() {
        showLock();
        // The lock is shown before the asynchronous timestamp call. Each callback branch hides it,
        // and submit shows it again while its request is in flight. A second tap while waiting is
        // therefore blocked by the lock, not by this method.
        TimestampAndTokenUtil.getTimestampRandom(getActivity(), new TimestampAndTokenUtil.TimeastampAndTokenBack() {
            @Override
            public void gotTimestamp(String timestampValue, String token) {
                hideLock();
            }

            @Override
            public void gotTimestamp(String timestampValue) {
                hideLock();
                submit(formData.getSecurityCode());
            }
        }, false);
    }

    private boolean check() {
        if (et_psw_1 != null) {

            if(!SAEditTextUtils.check(et_psw_1, getActivity())) {
                return false;
            }else {
                // The strength letters W and F, and E for no rating, are all rejected here. The
                // same letters show the low icon or hide the icon in updateComplexDegree. Only M,
                // S and H pass.
                if("WFE".contains(String.valueOf(et_psw_1.getComplexDegree()))){
                    Toast.makeText(getActivity(),
                            "密码强度较低，建议使用数字或字母组合",
                            Toast.LENGTH_SHORT).show();
                                   return false;
                }
            }

            if (et_psw == null) {
                Toast.makeText(getActivity(), "确认密码输入问题(System Error)", Toast.LENGTH_SHORT).show();
                return false;
            }

            // Order of checks: strength and validity of the second field, validity of the first,
            // equality of their measure values, then a non-empty SMS code. The first failure shows
            // a message and stops the rest.
            if (!SAEditTextUtils.check(et_psw, getActivity())) {
                return false;
            }

            if (et_psw_1 != null & et_psw != null) {
                // The two controls are compared by their measure values, not by their displayed
                // text.
                if (!et_psw.getMeasureValue().equals(et_psw_1.getMeasureValue())) {
                    Toast.makeText(getActivity(), "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            if (et_checkCode == null) {
                Toast.makeText(getActivity(), "验证码不能为空(System Error)", Toast.LENGTH_SHORT).show();
                return false;
            }

            // A blank or whitespace-only SMS code gets the focus back, so the user can type it
            // straight away.
            if (et_checkCode != null && TextUtils.isEmpty(et_checkCode.getText().toString().trim())) {
                et_checkCode.requestFocus();
                Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            Toast.makeText(getActivity(), "新密码输入问题(System Error)", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void clearPwd() {
        if (et_psw != null) {
            // Both setText and clear are called, so the visible text and the control's own input
            // state are reset together.
            et_psw.setText("");
            et_psw.clear();
        }
        if (et_psw_1 != null) {
            et_psw_1.setText("");
            et_psw_1.clear();
        }
    }

    @Override
    public Bundle callback(int type, JSONObject data) {
        // callBack is asked to hide the lock before anything else, whatever the result type.
        if (callBack != null) {
            Bundle args = new Bundle();
            args.putInt(Common.TYPE, Common.TYPE_Hide_Lock);
            callBack.callback(args);
        }
        // All three branches clear the passwords. Type 1 stops there. Type 0 also shows
        // returnMessage when it is present. Any other type additionally clears and focuses the
        // SMS-code field for one specific returnCode before showing the message.
        if (type == 1) {
            clearPwd();
        } else if (type == 0) {
            clearPwd();
            if (data != null) {
                if (data.has("returnMessage"))
                    try {
                        Toast.makeText(getActivity(), data.get("returnMessage").toString(), Toast.LENGTH_LONG).show();
                    } catch (JSONException ignore) {
                        //ignore
                    }
            }
        } else {
            clearPwd();
            if (data != null) {
                try {
                    // data.get throws JSONException when returnCode is missing. The catch just
                    // skips this step, and the message below is still shown.
                    if ("epayorigsign.validation.ePay.managerId".equalsIgnoreCase(data.get("returnCode").toString())) {
                        if (et_checkCode != null) {
                            et_checkCode.setText("");
                            et_checkCode.requestFocus();
                        }
                    }
                } catch (JSONException ignore) {
                    //ignore
                }
            }

            if (data != null) {
                if (data.has("returnMessage"))
                    try {
                        Toast.makeText(getActivity(), data.get("returnMessage").toString(), Toast.LENGTH_LONG).show();
                    } catch (JSONException ignore) {
                        //ignore
                    }
            }
        }
        // After the local handling, the bundle built by the base class is returned unchanged.
        return super.callback(type, data);
    }

    @Override
    public void onBackPressed() {
        // In the continuing flow, TYPE_BACK is written into the original arguments bundle and
        // handed to callBack, and any exception is ignored. Otherwise exitConfirm asks the user
        // before exit() runs.
        if(isContinue) {
            try {
                if (callBack != null) {
                    args.putInt(Common.TYPE, Common.TYPE_BACK);
                    callBack.callback(args);
                }
            } catch (Exception ignore) {
                //ignore
            }
        }else{
            exitConfirm();
        }
    }

    @Override
    protected void exit() {
        try {
            // Pending requests are cancelled, the result is set to Result_Cancel, and the activity
            // finishes. If the fragment is already detached, getActivity() returns null, and the
            // resulting exception is only logged.
            PAVolley.cancelPendingRequests(null);
            getActivity().setResult(Common.Result_Cancel);
            getActivity().finish();
        } catch (Exception err) {
            VolleyLog.e("Back Error: %s", err.getMessage());
        }
    }

    private void getImgVCode() {
        // Each call shows the lock, and every response path, including an empty body, releases it.
        showLock();
        PAVolley.addToRequestQueue(new StringRequest(Request.Method.POST, Common
                .getCurrentUrl(Common.URL_GET_IMG_VCODE), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VolleyLog.v("FundVerify: ImgVCode: %s", response);

                hideLock();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.trim());
                        if (jsonObject.has("flag")) {
                            if ("1".equalsIgnoreCase(jsonObject.get("flag").toString())) {
                                if (jsonObject.has("checkCode")) {
                                    // checkCode carries a Base64 image. It is decoded into a
                                    // stream and turned into a Drawable, which becomes the
                                    // background of pa_btn_refresh; the label is emptied so that
                                    // only the picture shows.
                                    String token = jsonObject.getString("checkCode");

                                    ByteArrayInputStream bis = new ByteArrayInputStream(
                                            Base64.decode(token, Base64.DEFAULT));
                                    pa_btn_refresh.setText("");
                                    pa_btn_refresh.setBackgroundDrawable(Drawable.createFromStream(bis,"token"));
                                }
                            } else {
                                // On failure the button gets its label back and
                                // setBackgroundResource(0) removes any earlier image, so an old
                                // code cannot still be shown as if it were current.
                                pa_btn_refresh.setText("图片验证码");
                                pa_btn_refresh.setBackgroundResource(0);
                                Toast.makeText(getActivity(), "图片验证码获取失败:" + jsonObject.get("remark").toString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            pa_btn_refresh.setText("图片验证码");
                            pa_btn_refresh.setBackgroundResource(0);
                            Toast.makeText(getActivity(), "图片验证码获取失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        pa_btn_refresh.setText("图片验证码");
                        pa_btn_refresh.setBackgroundResource(0);
                        Toast.makeText(getActivity(), "图片验证码获取失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("FundVerify: error: %s", VolleyErrorHelper.getMessage(error, getActivity()));

                hideLock();
                pa_btn_refresh.setText("图片验证码");
                pa_btn_refresh.setBackgroundResource(0);
                Toast.makeText(getActivity(), "图片验证码获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 'I' is passed to getBaseParams for the image-code request.
                Map<String, String> params = formData.getBaseParams('I');
                LogTool.printMap(params);
                return params;
            }
        });
    }

    /**
     * Used after a payment-password error. It stops the countdown, re-enables the send button, and
     * clears both code fields, because the image code and SMS code just sent can no longer be
     * used. It then fetches a new image.
     */
    private void clearTimerAndRefresh() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (pa_btn_send != null) {
            pa_btn_send.setText("验证码");
            pa_btn_send.setClickable(true);
        }
        et_checkCode.setText("");
        et_checkimgcode.setText("");
        getImgVCode();
    }

    /**
     * 配置颜色
     */
    private void setColor(){
        // Colours come from static PAFundVerify fields and are applied to whichever views the
        // button fields hold after the BUTTON_LOCATION swap.
        pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
        pa_btn_send.setTextColor(PAFundVerify.sure_bt_font_color);
        pa_btn_refresh.setTextColor(PAFundVerify.sure_bt_font_color);
        pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
        rootView.setBackgroundColor(PAFundVerify.main_bg_color);
        pa_phone_tip.setTextColor(PAFundVerify.title_font_color);
        title_text.setTextColor(PAFundVerify.title_font_color);
    }

    protected void updateComplexDegree(char result, ImageView iv) {
        String resid = "";
        // Maps the complexity letter to an asset name. W and F give the low icon, M the mid icon,
        // S and H the high icon. E, or any letter not listed, leaves the name empty.
        switch (result) {
            case 'W':
            	resid = "pwd_option_low";
                break;
            case 'F':
            	resid = "pwd_option_low";
                break;
            case 'M':
            	resid = "pwd_option_mid";
                break;
            case 'S':
            	resid = "pwd_option_high";
                break;
            case 'H':
            	resid = "pwd_option_high";
            	break;
            case 'E':
                resid = "";
                break;
        }
        // An empty name hides the icon. Otherwise the PNG is loaded from the assets path, for
        // example images/pwd_option_mid.png for M.
        if(resid.equals("")){
        	iv.setVisibility(View.GONE);
        }else{
        	iv.setVisibility(View.VISIBLE);
        	 iv.setImageDrawable(AssetImageUtil.getDrawableByName(getActivity(),"images/"+resid+".png"));
        }
    }
}
