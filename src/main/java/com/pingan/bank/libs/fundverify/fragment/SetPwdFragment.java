/*
 * Runs a screen for setting a new payment password, using an image code, an SMS code and two
 * secure password fields. The image code is fetched and drawn on the refresh button. Sending an
 * SMS posts the typed image code. Submitting runs check, then next (which waits for a timestamp),
 * then submit, which encrypts the first password and posts it. formData comes from the fragment
 * arguments and holds the shared state: handlers write user input into it, and each request body
 * comes from formData.getBaseParams with '1' for the SMS request, 'S' for submit and 'I' for the
 * image code. isContinue decides whether the screen ends by reporting to callBack or by finishing
 * the activity with a result.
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

/**
 * Needs the hosting activity to implement CallBack, because onAttach casts it. The fields hold the
 * views and the flow state that the asynchronous request handlers share.
 */
public class SetPwdFragment extends BaseFragment {
	
	/**
	 * Read from the Common.FORM argument in onCreate, which throws if it is absent, so every later
	 * method can assume it is non-null.
	 */
	private FormData formData;
	private Button pa_btn_send;
	/**
	 * When Common.BUTTON_LOCATION is set, this field and pa_btn_cancel point at each other's
	 * layout views.
	 */
	private Button pa_btn_submit;
	private Button pa_btn_refresh;
	private Button pa_btn_cancel;
	/**
	 * The SMS code field. submit copies its trimmed text into formData.
	 */
	private EditText et_checkCode;
	/**
	 * The image code field. sendSMS refuses to send while it is empty and copies its trimmed text
	 * into formData.
	 */
	private EditText et_checkimgcode;
	/**
	 * The password that is sent. submit encrypts it with getPinValue. et_psw_1 is only the
	 * confirmation, compared with it in check.
	 */
	private CEditText et_psw;
	private CEditText et_psw_1;
	private TextView pa_phone_tip;
	private TextView title_text;
	/**
	 * Strength indicators, one per password field. updateComplexDegree shows or hides them.
	 */
	private ImageView imageView;
	private ImageView imageView2;
	/**
	 * Used as the title unless Common.title is non-empty.
	 */
	public String title = "设置银行支付密码";
	private Bundle args;
	/**
	 * True only when the TYPE_FROM argument equals Common.TYPE_DEFAULT. In that case success and
	 * back go through callBack instead of setting an activity result and finishing.
	 */
	private boolean isContinue;//启动模式
	/**
	 * In seconds. startTimeDown multiplies it by 1000, giving a 120000 ms countdown.
	 */
	private static final int DEFAULT_TIME = 120;//默认120秒
	private static final int DEFAULT_TIME_CHA = 0;//默认时间差
	/**
	 * Cancelled before a new SMS is sent, in clearTimerAndRefresh and in onDestroy, so two
	 * countdowns never write to the send button at once.
	 */
	private CountDownTimer countDownTimer;
	private static final String sms_tip="短信验证码已发送至手机%1$s请在%2$s秒内输入";
	private static final String sms_tip_over="<font color='red'>短信验证码已失效，请重新获取</font>";
	
	public SetPwdFragment() {
	}
	
	/**
	 * With null args no arguments are set, so onCreate will throw because it finds no form data.
	 */
	public static SetPwdFragment getInstance(Bundle args) {
		SetPwdFragment newFragment = new SetPwdFragment();
		if (args != null) {
			newFragment.setArguments(args);
		}
		return newFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the activity does not implement CallBack.
		callBack =(CallBack)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field: onBackPressed puts TYPE_BACK into this same bundle and hands it to
		// callBack.
		args = getArguments(); 
		if(args!=null){
			if(args.containsKey(Common.FORM)){
				formData = (FormData) args.getSerializable(Common.FORM);
			}
		}
		isContinue = false;//默认不走此业务
		// Only an explicit TYPE_FROM equal to TYPE_DEFAULT turns isContinue on. A missing key
		// leaves it false.
		if(args!=null){//来源操作，走不直接执行，走些业务
			if(args.containsKey(Common.TYPE_FROM)&&
					Common.TYPE_DEFAULT == args.getInt(Common.TYPE_FROM)){
				isContinue = true;
			}
		}
		// Fails fast here so the views and requests never run without form data.
		if(formData==null){
			throw new IllegalArgumentException("No Data Info!!!");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pa_fragment_setpsw,
				container, false);
		et_psw = (CEditText)rootView.findViewById(R.id.pa_passwd_1);
		et_psw_1 = (CEditText)rootView.findViewById(R.id.pa_passwd_2);
		et_checkCode = (EditText)rootView.findViewById(R.id.pa_et_checkcode);
		et_checkCode.setSingleLine(true);
		pa_btn_send = (Button)rootView.findViewById(R.id.pa_btn_send);
		pa_btn_submit = (Button)rootView.findViewById(R.id.pa_btn_submit);
		pa_btn_cancel = (Button)rootView.findViewById(R.id.pa_btn_cancel);
		// Swaps the roles of the two buttons. The view with the cancel id becomes submit and the
		// other becomes cancel, and labels and colours are reset so each one's text matches its
		// new role.
		if(Common.BUTTON_LOCATION){
			pa_btn_submit = (Button)rootView.findViewById(R.id.pa_btn_cancel);
			pa_btn_cancel = (Button)rootView.findViewById(R.id.pa_btn_submit);
			pa_btn_submit.setText("确定");
			pa_btn_cancel.setText("取消");
			pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
			pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
		}
		pa_phone_tip = (TextView)rootView.findViewById(R.id.pa_phone_tip);
		// The helper returns the field to use from now on, so both fields are reassigned before
		// drawables, listeners or backgrounds are attached.
		et_psw = SAEditTextUtils.initSAEditTextForFundVerify(et_psw);
		et_psw_1 = SAEditTextUtils.initSAEditTextForFundVerify(et_psw_1);
		et_psw.setCompoundDrawables(getPasswordDrawable(), null, null, null);
		et_psw_1.setCompoundDrawables(getPasswordDrawable(), null, null, null);
		et_checkCode.setCompoundDrawables(getPhoneDrawable(), null, null, null);
		
		pa_btn_refresh = (Button)rootView.findViewById(R.id.pa_btn_refresh);
		// Shows text until getImgVCode replaces it with the decoded image as the background.
		pa_btn_refresh.setText("图片验证码");
		
		//图片验证码
		et_checkimgcode = (EditText)rootView.findViewById(R.id.pa_et_checkimgcode);
		et_checkimgcode.setCompoundDrawables(getTokenDrawable(), null, null, null);
		
		title_text = (TextView)rootView.findViewById(R.id.title_text);
		if(!TextUtils.isEmpty(Common.title)){
		    title = Common.title;
		}
		title_text.setText(title);
		// A size of 0 means no override, so the layout's size stays.
		if(Common.titleSize!=0){
		    title_text.setTextSize(Common.titleSize);
		}
		// Must come after every view it colours has been looked up, or it would hit null fields.
		setColor();
		imageView = (ImageView) rootView.findViewById(R.id.pwd_hint_1);
		imageView2 = (ImageView) rootView.findViewById(R.id.pwd_hint_2);
		// Tapping a password field asks SoftKeyboardUtil to hide the soft keyboard, passing the
		// two plain code fields as views to ignore. getActivity is checked because it returns null
		// once the fragment is detached.
		et_psw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<View> ignoreViews = new ArrayList<View>(2);
				ignoreViews.add(et_checkCode);
				ignoreViews.add(et_checkimgcode);
				if(null!=getActivity()){
					SoftKeyboardUtil.hideSoftKeyboard(getActivity(), ignoreViews);
				}
				
			}
		});
		
		et_psw_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<View> ignoreViews = new ArrayList<View>(2);
				ignoreViews.add(et_checkCode);
				ignoreViews.add(et_checkimgcode);
				if(null!=getActivity()){
					SoftKeyboardUtil.hideSoftKeyboard(getActivity(), ignoreViews);
				}
			}
		});
		// On each edit the strength is read back from the secure field with getComplexDegree
		// rather than from the typed characters, and the matching indicator is updated.
		et_psw.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				char result = et_psw.getComplexDegree();
				updateComplexDegree(result, imageView);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		et_psw_1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				char result = et_psw_1.getComplexDegree();
				updateComplexDegree(result, imageView2);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		//图片验证码
		pa_btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getImgVCode();
			}
		});

		
		// Tapping the refresh button or the send button starts a request. Each request shows the
		// lock and releases it in both of its response handlers.
		pa_btn_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendSMS();
			}
		});
		// next runs only when every input rule in check passes.
		pa_btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
				 * 确认按钮单击事件
				 * 1.对输入数据的检查
				 * 2.防止多次点击
				 * */
				if(check()){
					next();//流程走起
				}
			}
		});
		// Cancel follows the same route as the system back key.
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
		if(pa_phone_tip!=null){
			// Shows the last four characters of the mobile, so getMobile must have at least four.
			// For example, a length of 11 gives subSequence(7, 11).
			pa_phone_tip.setText(String.format("您预留的手机号码后4位为：%s", 
					formData.getMobile().subSequence(
							formData.getMobile().length()-4, formData.getMobile().length())));
		}
		if(pa_btn_send!=null){
			pa_btn_send.requestFocus();
		}
		if(pa_btn_submit!=null){
			// setBackground exists only from API 16. Older devices use setBackgroundDrawable,
			// which has the same effect.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		        pa_btn_submit.setBackground(getButtonActiveBackgrouDrawable());
		    }else{
		        pa_btn_submit.setBackgroundDrawable(getButtonActiveBackgrouDrawable());
		    }
		}
		if(pa_btn_cancel!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		        pa_btn_cancel.setBackground(getButtonDisableBackgroundDrawable());
		    }else{
		        pa_btn_cancel.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
		    }
		}
		if(pa_btn_send!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		        pa_btn_send.setBackground(getButtonDisableBackgroundDrawable());
		    }else{
		        pa_btn_send.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
		    }
		}
		if(et_checkCode!=null&&et_checkimgcode!=null&&et_psw!=null&&et_psw_1!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
				et_checkCode.setBackground(getEidtTextBackgroundDrawable());
				et_checkimgcode.setBackground(getEidtTextBackgroundDrawable());
				et_psw.setBackground(getEidtTextBackgroundDrawable());
				et_psw_1.setBackground(getEidtTextBackgroundDrawable());
		    }else{
		    	et_checkCode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
		    	et_checkimgcode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
		    	et_psw.setBackgroundDrawable(getEidtTextBackgroundDrawable());
		    	et_psw_1.setBackgroundDrawable(getEidtTextBackgroundDrawable());
		    }
		}
		// Resets the send button to its first label and makes it clickable for the first SMS.
		if(pa_btn_send!=null){
			pa_btn_send.setText("验证码");
			pa_btn_send.setClickable(true);
		}
	}
	/**
	 * 发短信
	 * */
	private void sendSMS(){
		//发送手机验证码
		if(TextUtils.isEmpty(et_checkimgcode.getText())){
			Toast.makeText(getActivity(), "发送短信失败，请先填入图片验证码！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored before the request because getParams reads formData when Volley builds the body.
		formData.setImgVCode(et_checkimgcode.getText().toString().trim());//最新的验证码赋值
        // Stops any running countdown so the new one that starts on success is the only one
        // updating the button.
        if(countDownTimer!=null){
        	countDownTimer.cancel();
        }
        // hideLock is called in both the success and the error listener.
        showLock();//发短信锁定
        // Clears any earlier SMS code, since a new one is on its way.
        et_checkCode.setText("");
		PAVolley.addToRequestQueue(new StringRequest(
				Request.Method.POST, 
				Common.getCurrentUrl(Common.URL_VERIFY_OTP),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					VolleyLog.v("FundVerify: SMS: %s", response);
					hideLock();//发短信关闭锁屏
					if(!TextUtils.isEmpty(response)){
						try {
							JSONObject jsonObject = new JSONObject(response.trim());
							if(jsonObject.has("flag")){
								// Counts as a success only when the response is non-empty JSON
								// whose flag is "1" (case ignored). Only then does the countdown
								// start and lock the send button. Every other outcome just shows a
								// toast.
								if("1".equalsIgnoreCase(jsonObject.get("flag").toString())){
									Toast.makeText(getActivity(), "发送短信成功", Toast.LENGTH_SHORT).show();
									startTimeDown();//发短信成功后开始计时
								}else{
									try {
										Toast.makeText(getActivity(), "发送短信失败:"+jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
									}
								}
							}else{
								Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}else{
						Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// After a network error the button is relabelled as resend and made clickable
					// again.
					VolleyLog.e("FundVerify: error: %s", VolleyErrorHelper.getMessage(error, getActivity()));
					hideLock();
					Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT).show();
					pa_btn_send.setClickable(true);
					pa_btn_send.setText("重发");
				}
			}){

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// The SMS request's parameters come from formData with selector '1'. They
					// already include the image code set above.
					Map<String, String> map = formData.getBaseParams('1');
					LogTool.printMap(map);
					return map;
				}				
			});
	}
	/**
	 * 提交表单
	 * */
	private void submit(final String securityCode){
		// With no security code from formData, the lock that next() set up is released before
		// returning.
		if(securityCode==null||TextUtils.isEmpty(securityCode)){
			hideLock();
			Toast.makeText(getActivity(), "请求失败，请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		// getPinValue returns the first password field encrypted with the security code. The code
		// below treats an empty result as a control failure.
		final String pwd = et_psw.getPinValue(securityCode);
        if(TextUtils.isEmpty(pwd)){
        	//异常会返回空
        	Toast.makeText(getActivity(), "密码控件异常，请退出重试", Toast.LENGTH_SHORT).show();
        	return;
        }
        // Both values go into formData so that the 'S' parameters built in getParams carry them.
        formData.setCheckCode(et_checkCode.getText().toString().trim());//输入验证码
        formData.setNewPassword(pwd);//密码
		// Locked again while the request is in flight, so a second tap sends nothing.
		showLock();
		PAVolley.addToRequestQueue(new StringRequest(
				Request.Method.POST, 
				Common.getCurrentUrl(Common.URL_VERIFY_SET_PWD), 
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						hideLock();
						VolleyLog.v("FundVerify: Submit: %s", response);
						if(!TextUtils.isEmpty(response)){
							try {
								JSONObject jsonObject = new JSONObject(response.trim());
								if(jsonObject.has("flag")){
									if("1".equalsIgnoreCase(jsonObject.get("flag").toString())){
										// On success with isContinue, onBackPressed reports
										// TYPE_BACK to callBack. Otherwise the activity gets
										// Result_OK with the trimmed response under
										// PAY_RESULT_BACK, pending requests are cancelled, and the
										// activity finishes.
										if(isContinue){
										    Toast.makeText(getActivity(), "设置密码成功", Toast.LENGTH_SHORT).show();
										    onBackPressed();
										}else{
										    Intent data = new Intent();
										    data.setData(Uri.parse("fundverify://result/ok/"));
										    data.putExtra(Common.PAY_RESULT_BACK, response.trim());
										    getActivity().setResult(Common.Result_OK, data);
						                    PAVolley.cancelPendingRequests(null);
						                    getActivity().finish();
										}
									}else{
									    try {
									        // Failures are split by the remark text. A
									        // dynamic-password error only shows a toast and then
									        // gets a fresh image code below. A payment-password
									        // error runs clearTimerAndRefresh, which already
									        // fetches a new image, and then returns so the fetch
									        // is not repeated.
									        if(jsonObject.optString("remark").contains("动态密码错误"))
                                            {
                                                Toast.makeText(
                                                        getActivity(),
                                                        "失败:"
                                                                + jsonObject.optString("remark"),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }else if(jsonObject.optString("remark").contains("支付密码错误")){
                                                Toast.makeText(
                                                        getActivity(),
                                                        "失败:"
                                                                + jsonObject.optString("remark"),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                clearTimerAndRefresh();
                                                return;
                                            }else{
                                                //response 后置处理逻辑
                                                boolean rf = true;
                                                // rf starts true and becomes false only when the
                                                // host FundVerifyActivity's responseFailed returns
                                                // true for this response. In that case only the
                                                // image refresh below runs.
                                                if(getActivity()!=null&&
                                                        getActivity() instanceof FundVerifyActivity){
                                                    rf = !((FundVerifyActivity)getActivity()).responseFailed(response.trim());
                                                }
                                                if(rf){
                                                    if(isContinue){
                                                        Toast.makeText(getActivity(), "失败:"+jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
                                                    }else{
                                                        // Without isContinue, a failure the host did not
                                                        // handle ends the activity with Result_Failed and
                                                        // the raw response.
                                                        Intent datas = new Intent();
                                                        datas.setData(Uri.parse("fundverify://result/failed/"));
                                                        datas.putExtra(Common.PAY_RESULT_BACK, response.trim());
                                                        getActivity().setResult(Common.Result_Failed, datas);
                                                        PAVolley.cancelPendingRequests(null);
                                                        getActivity().finish();
                                                        return;
                                                    }
                                                }
                                            }
	                                        // Every failed submit path that stays on this screen
	                                        // gets a new image code, since the one used for this
	                                        // attempt is spent.
	                                        getImgVCode();
                                        } catch (Exception e) {
                                        }
									}
								}else{
									// A response with no flag, JSON that fails to parse, and an
									// empty body each show the same system-error toast and fetch a
									// new image code.
									Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
									getImgVCode();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
								getImgVCode();
							}
						}else{
							Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
							getImgVCode();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// After a network error the SMS code and password are wiped from formData,
						// so a later request does not carry the values from this attempt.
						hideLock();
						getImgVCode();
						//初始化错误值
						formData.setCheckCode("");
						formData.setNewPassword("");
						VolleyLog.e("FundVerify: submit error: %s", 
								VolleyErrorHelper.getMessage(error, getActivity()));
					}
				}){

					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						// The submit request's parameters use selector 'S' and include the SMS
						// code and encrypted password set above.
						Map<String, String> map = formData.getBaseParams('S');
						LogTool.printMap(map);
						return map;
					}
			
		});		
	}
	
    /**
     * 开始短信倒计时
     * 倒计时结束，可再次点击
     * */
	private void startTimeDown(){
		// Runs 120000 ms with a tick every 1000 ms. Each tick shows whole seconds left; for
		// example, 45600 ms left shows 45.
		countDownTimer = new CountDownTimer(DEFAULT_TIME*1000,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				//	毫秒， 间隔毫秒
				//倒计时
				long cur = millisUntilFinished/1000;
				// When less than a second remains, cur is 0, so the button is restored early
				// instead of showing 0.
				if(cur<=0){
				    if(pa_btn_send!=null){
				        pa_btn_send.setText("重发");
	                    pa_btn_send.setClickable(true);
				    }
				}else{
					pa_btn_send.setText(cur+"");
				}
			}
			
			@Override
			public void onFinish() {
			    // Also restores the send button when the full time has run out.
			    if(pa_btn_send!=null){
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
	
	/**
	 * 输入密码，倒计数，短信验证码必须填写
	 * 再两次密码必须一致的前提下
	 * */
	private void next(){
		// Locks while the timestamp is fetched. Both callbacks unlock, and only the
		// single-argument one goes on to submit.
		showLock();
		TimestampAndTokenUtil.getTimestampRandom(getActivity(), new TimestampAndTokenUtil.TimeastampAndTokenBack() {

			@Override
			public void gotTimestamp(String value,String key) {
				hideLock();
			}

			@Override
			public void gotTimestamp(String value) {
				hideLock();
				//向服务器发出密码设置请求
				submit(formData.getSecurityCode());
			}
		}
				,false);
	}
	
	/**
	 * 非空为前提
	 * 两次密码不一致，给出提示，其他再说，
	 * */
	private boolean check(){
		//两次密码一致性
		if(null!=et_psw_1){
			// The checks run in order: the confirmation's own validity, its strength, the first
			// field's validity, then that the two match, then that the SMS code is non-empty. The
			// first failure returns false, usually with a toast.
			if(!SAEditTextUtils.check(et_psw_1, getActivity())){
				return false;
			}
			// String.valueOf makes a one-character string, so this tests whether the degree is
			// 'W', 'F' or 'E'. Those are the degrees updateComplexDegree shows as low or hides.
			// Any other degree passes.
			if("WFE".contains(String.valueOf(et_psw_1.getComplexDegree()))){
				Toast.makeText(getActivity(), 
						"密码强度较低，建议使用数字或字母组合", 
						Toast.LENGTH_SHORT).show();
				return false;
			}
			if(null!=et_psw){
				if(!SAEditTextUtils.check(et_psw, getActivity())){
					return false;
				}
				if(et_psw_1!=null&et_psw!=null){
					// The secure fields are compared by getMeasureValue, not by their text.
					if(!et_psw.getMeasureValue().equals(et_psw_1.getMeasureValue())){
						Toast.makeText(getActivity(), "两次输入密码不一致", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}else{
				Toast.makeText(getActivity(), "确认密码输入问题(System Error)", Toast.LENGTH_SHORT).show();
				return false;
			}
		}else{
			Toast.makeText(getActivity(), "密码输入问题(System Error)", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(null==et_checkCode){
			Toast.makeText(getActivity(), "验证码不能为空(System Error)", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(et_checkCode!=null){
			// The code is trimmed first, so a code of spaces only counts as empty.
			if(TextUtils.isEmpty(et_checkCode.getText().toString().trim())){
				et_checkCode.requestFocus();
				Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}
	private void clearPwd(){
	}
	@Override
	public Bundle callback(int backforward,JSONObject jsonObject) {
		if(callBack!=null){
			Bundle mbundle = new Bundle();
			mbundle.putInt(Common.TYPE, Common.TYPE_Hide_Lock);
			callBack.callback(mbundle);
		}
		if(backforward==1){
			clearPwd();
		}else if(backforward==0){
			clearPwd();
			if(jsonObject!=null&&jsonObject.has("returnMessage")){
				try {
					Toast.makeText(getActivity(), jsonObject.get("returnMessage").toString(), Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
				}
			}
		}else{
			clearPwd();
			if(jsonObject!=null){
				try {
					if("epayorigsign.validation.ePay.managerId".equalsIgnoreCase(
							jsonObject.get("returnCode").toString())){
						if(et_checkCode!=null){
							//异常清空验证码
							et_checkCode.setText("");
							et_checkCode.requestFocus();
						}
					}
				} catch (JSONException e) {
				}
			}
			if(jsonObject!=null&&jsonObject.has("returnMessage")){
				try {
					Toast.makeText(getActivity(), jsonObject.get("returnMessage").toString(), 
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
				}
			}
		}
		return super.callback(backforward,jsonObject);
	}
    
	@Override
	public void onBackPressed() {
		// With isContinue, TYPE_BACK is added to the original arguments and handed to callBack,
		// and any exception is swallowed. Otherwise BaseFragment's exitConfirm handles the exit.
		if(isContinue){//来源操作，走不直接执行，走些业务
			try{
				if(callBack!=null){
					args.putInt(Common.TYPE, Common.TYPE_BACK);
					callBack.callback(args);
				}
			}catch(Exception e){
			}
		}else{
			exitConfirm();
		}
	}
	@Override
	protected void exit() {
	    try{
		PAVolley.cancelPendingRequests(null);//停掉所有请求
        getActivity().setResult(Common.Result_Cancel);
        getActivity().finish();
	    }catch(Exception e){
            VolleyLog.e("Back Error: %s", e.getMessage());
	    }
	}
	
	/**
	 * 获取图片验证码token
	 * */
	private void getImgVCode(){
		showLock();
		PAVolley.addToRequestQueue(new StringRequest(
				Request.Method.POST, 
				Common.getCurrentUrl(Common.URL_GET_IMG_VCODE), 
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						VolleyLog.v("FundVerify: ImgVCode: %s", response);
						hideLock();
						if(!TextUtils.isEmpty(response)){
							try {
								JSONObject jsonObject = new JSONObject(response.trim());
								if(jsonObject.has("flag")){
									if("1".equalsIgnoreCase(jsonObject.get("flag").toString())){
										if(jsonObject.has("checkCode")){
											// checkCode holds Base64 image bytes. They are decoded
											// into a stream and turned into a drawable, and the
											// button text is cleared so only the image shows.
											String b64str = jsonObject.getString("checkCode");
											ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(b64str, Base64.DEFAULT));
											pa_btn_refresh.setText("");
											pa_btn_refresh.setBackgroundDrawable(Drawable.createFromStream(bais, "token"));
										}
									}else{
										// Every failure puts the text label back and removes the
										// background with resource 0. A missing remark makes get
										// throw, so the catch below shows the generic toast
										// instead.
										pa_btn_refresh.setText("图片验证码");
										pa_btn_refresh.setBackgroundResource(0);
										Toast.makeText(getActivity(), "图片验证码获取失败:"+jsonObject.get("remark").toString(), Toast.LENGTH_SHORT).show();
									}
								}else{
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
				}){

					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						// The image-code request's parameters use selector 'I'.
						Map<String, String> map = formData.getBaseParams('I');
						LogTool.printMap(map);
						return map;
					}				
			});
	}
	
	
	/**
	 * Starts over after a wrong payment password: stops the countdown, makes the send button
	 * usable, clears both code fields, and loads a new image code, so a new SMS must be requested.
	 */
	private void clearTimerAndRefresh(){
	    if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        if(pa_btn_send!=null){
            pa_btn_send.setText("验证码");
            pa_btn_send.setClickable(true);
        }
        et_checkCode.setText("");
        et_checkimgcode.setText("");
        getImgVCode();
	}
	/**
	 * Colours come from the PAFundVerify static values. The submit, send and refresh buttons share
	 * the confirm colour.
	 */
	private void setColor(){
		pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_send.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_refresh.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
		rootView.setBackgroundColor(PAFundVerify.main_bg_color);
		pa_phone_tip.setTextColor(PAFundVerify.title_font_color);
		title_text.setTextColor(PAFundVerify.title_font_color);
	}
	
    /**
     * Maps a degree to an asset image: 'H' and 'M' give mid, 'S' gives high, and 'W' and 'F' give
     * low. 'E' and any other value hide the indicator. For example, 'S' loads
     * images/pwd_option_high.png.
     */
    protected void updateComplexDegree(char result, ImageView iv) {
        String bg = "";
        switch (result) {
        case 'H':
        case 'M':
            bg = "pwd_option_mid";
            break;
        case 'S':
            bg = "pwd_option_high";
            break;
        case 'W':
        case 'F':
            bg = "pwd_option_low";
            break;
        case 'E':
        default:
            bg = "";
            break;
        }
        if (bg.equals("")) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(AssetImageUtil.getDrawableByName(getActivity(), "images/" + bg + ".png"));
        }
    }
}
