/*
 * Runs a payment-password verification screen inside a host activity that must implement CallBack,
 * using a FormData passed in the arguments. When Common.isSMSVerify() is true, the user loads an
 * image code (getImgVCode) and types it to request an SMS code (sendSMS, which starts a 120-second
 * resend countdown); otherwise only the password row is used. Submitting runs check, then next
 * fetches a timestamp, then submit reads the PIN from the CEditText and posts it with the codes.
 * All three requests build their body from the shared formData and are wrapped in
 * showLock/hideLock. Success or a final failure sets the activity result and finishes; a wrong
 * code keeps the screen open and fetches a new image code.
 */
package com.pingan.bank.libs.fundverify.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditText;

import com.pingan.bank.libs.fundverify.BaseFragment;
import com.pingan.bank.libs.fundverify.CallBack;
import com.pingan.bank.libs.fundverify.Common;
import com.pingan.bank.libs.fundverify.PAFundVerify;
import com.pingan.bank.libs.fundverify.R;
import com.pingan.bank.libs.fundverify.model.FormData;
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

public class DefaultFragment extends BaseFragment {
	private EditText et_checkCode;
	private CEditText et_psw;
	private Button pa_btn_send;
	private Button pa_btn_submit;
	private Button pa_btn_cancel;
	private Button pa_btn_modifypsw;
	private Button pa_btn_forgetpsw;
	private Button pa_btn_refresh;
	private EditText et_checkimgcode;
	/**
	 * Default heading; onCreateView replaces it with Common.title whenever that is non-empty.
	 */
	public String title = "银行支付密码验证";
	private TextView title_text;
	private TextView pa_phone_tip;

	/**
	 * Set once in onCreate, which throws when it is missing, so later methods read it without a
	 * null check. Each request fills the fields it needs and then calls formData.getBaseParams
	 * with its own letter: 'I' for the image code, '4' for the SMS and 'V' for the submit.
	 */
	private FormData formData;

	/**
	 * Resend countdown in seconds; startTimeDown multiplies it by 1000, giving 120000 ms.
	 */
	private static final int DEFAULT_TIME = 120;
	private static final int DEFAULT_TIME_CHA = 60;
	private static final String sms_tip = "短信验证码已发送至手机%1$s请在%2$s秒内输入";
	private static final String sms_tip_over = "<font color='red'>短信验证码已失效，请重新获取</font>";

	/**
	 * Created anew by each successful SMS send. It is cancelled before the next send, by
	 * clearTimerAndRefresh and in onDestroy.
	 */
	private CountDownTimer countDownTimer;

	/**
	 * The same Bundle as getArguments(). The modify and forgot-password buttons write TYPE and
	 * TYPE_FROM into it before handing it to callBack, so the FORM entry travels along with them.
	 */
	private Bundle args;

	/**
	 * Attaches args only when they are non-null. A fragment created with null args fails later in
	 * onCreate, because no FormData can be found.
	 */
	public static DefaultFragment getInstance(Bundle args) {
		DefaultFragment newFragment = new DefaultFragment();
		if (null != args) {
			newFragment.setArguments(args);
		}
		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement CallBack; otherwise this cast throws ClassCastException
		// while the fragment attaches.
		callBack = (CallBack) activity;
		super.onAttach(activity);
	}

	// 设置颜色
	private void setColor() {
		// Called after the possible submit/cancel swap in onCreateView, so the colours follow each
		// button's role rather than its layout id.
		pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_modifypsw.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_forgetpsw.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_send.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_refresh.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
		rootView.setBackgroundColor(PAFundVerify.main_bg_color);
		pa_phone_tip.setTextColor(PAFundVerify.title_font_color);
		title_text.setTextColor(PAFundVerify.title_font_color);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments();
		if (null != args && args.containsKey(Common.FORM)) {
			formData = (FormData) args.getSerializable(Common.FORM);
		}

		// Fails fast: without FormData none of the requests can build parameters, so the screen is
		// not allowed to start.
		if (null == formData) {
			throw new IllegalArgumentException("No Data Info!!!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pa_fragment_default, container,
				false);

		pa_phone_tip = (TextView) rootView.findViewById(R.id.pa_phone_tip);
		LinearLayout passwordGroup = (LinearLayout) rootView
				.findViewById(R.id.password_group);

		// Switches read from Common decide which rows appear. The password group can be hidden
		// entirely, and outside SMS mode the two code rows, their border lines and the phone tip
		// are hidden.
		if (Common.closePasswordGroup) {
			passwordGroup.setVisibility(View.GONE);
		}

		//是否是短信验证！！
		if (!Common.isSMSVerify()){
			LinearLayout llayout01 = (LinearLayout) rootView.findViewById(R.id.llayout_1);
			LinearLayout llayout02 = (LinearLayout) rootView.findViewById(R.id.llayout_2);
			View bLine03 = rootView.findViewById(R.id.borderline_3);
			View bLine04 = rootView.findViewById(R.id.borderline_4);
			llayout01.setVisibility(View.GONE);
			llayout02.setVisibility(View.GONE);
			bLine03.setVisibility(View.GONE);
			bLine04.setVisibility(View.GONE);
			pa_phone_tip.setVisibility(View.GONE);
		}

		et_psw = (CEditText) rootView.findViewById(R.id.pa_passwd);
		et_checkCode = (EditText) rootView.findViewById(R.id.pa_et_checkcode);
		et_checkCode.setSingleLine(true);
		pa_btn_send = (Button) rootView.findViewById(R.id.pa_btn_send);
		pa_btn_submit = (Button) rootView.findViewById(R.id.pa_btn_submit);
		pa_btn_cancel = (Button) rootView.findViewById(R.id.pa_btn_cancel);

		// When set, the two buttons trade roles: the view laid out as cancel becomes submit and
		// vice versa, with texts and colours reset to match. Listeners are attached further down,
		// so they follow the swapped fields.
		if (Common.BUTTON_LOCATION) {
			pa_btn_submit = (Button) rootView.findViewById(R.id.pa_btn_cancel);
			pa_btn_cancel = (Button) rootView.findViewById(R.id.pa_btn_submit);
			pa_btn_submit.setText("确定");
			pa_btn_cancel.setText("取消");
			pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
			pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
		}


		pa_btn_modifypsw = (Button) rootView.findViewById(R.id.pa_btn_modifypsw);
		pa_btn_forgetpsw = (Button) rootView.findViewById(R.id.pa_btn_forgetpsw);

		// /专门处理密码
		et_psw = SAEditTextUtils.initSAEditTextForFundVerify(et_psw);

		// 设定左边Icon
		et_psw.setCompoundDrawables(getPasswordDrawable(), null, null, null);
		et_checkCode.setCompoundDrawables(getPhoneDrawable(), null, null, null);


		pa_btn_refresh = (Button) rootView.findViewById(R.id.pa_btn_refresh);
		pa_btn_refresh.setText("图片验证码");
		et_checkimgcode = (EditText) rootView.findViewById(R.id.pa_et_checkimgcode);
		et_checkimgcode.setCompoundDrawables(getTokenDrawable(), null, null, null);


		title_text = (TextView) rootView.findViewById(R.id.title_text);
		if (!TextUtils.isEmpty(Common.title)) {
			title = Common.title;
		}
		title_text.setText(title);

		// A titleSize of 0 keeps the layout's own text size.
		if (0 != Common.titleSize) {
			title_text.setTextSize(Common.titleSize);
		}

		setColor();

		// Tapping the secure password field closes the system soft keyboard opened for the two
		// plain code fields. The keyboard is only hidden while the fragment is still attached to
		// an activity.
		et_psw.setOnClickListener((new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<View> list = new ArrayList<>(2);
				list.add(et_checkCode);
				list.add(et_checkimgcode);
				if (getActivity() != null) {
					SoftKeyboardUtil.hideSoftKeyboard(getActivity(), list);
				}
			}
		}));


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

		// Submission runs in two stages: check() validates the inputs locally, and only on success
		// does next() fetch a timestamp before submit() posts.
		pa_btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check()) {
					next();
				}
			}
		});

		pa_btn_modifypsw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callBack != null) {
					// Hands control back to the host activity with TYPE_MODIFYPWD and this screen
					// marked as the origin; the fragment does nothing further itself.
					args.putInt(Common.TYPE, Common.TYPE_MODIFYPWD);
					// 发起来自于此
					args.putInt(Common.TYPE_FROM, Common.TYPE_DEFAULT);

					callBack.callback(args);
				}
			}
		});

		pa_btn_forgetpsw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callBack != null) {
					// The same hand-off as the modify button, but with TYPE_FORGETPWD.
					args.putInt(Common.TYPE, Common.TYPE_FORGETPWD);
					// 发起来自于此
					args.putInt(Common.TYPE_FROM, Common.TYPE_DEFAULT);

					callBack.callback(args);
				}
			}
		});

		pa_btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel takes the same path as the system back key.
				onBackPressed();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (null != pa_phone_tip) {
			// Shows only the last four digits of the reserved mobile number; for example,
			// "13800001234" gives "1234". This runs even when the tip is hidden outside SMS mode.
			pa_phone_tip.setText(String.format("您预留的手机号码后4位为：%s",
					formData.getMobile().subSequence(
							formData.getMobile().length() - 4,
							formData.getMobile().length())));
		}

		if (null != pa_btn_send) {
			// 这里现在默认可以进行操作的
			pa_btn_send.requestFocus();
		}

		//设定按钮样式
		if (null != pa_btn_submit) {
			// Submit gets the active drawable, while modify, forgot, send and cancel get the
			// disabled-style one. setBackground exists only from API 16 (JELLY_BEAN), so older
			// releases use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_submit.setBackground(getButtonActiveBackgrouDrawable());
			} else {
				pa_btn_submit.setBackgroundDrawable(getButtonActiveBackgrouDrawable());
			}
		}

		if (null != pa_btn_modifypsw) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_modifypsw.setBackground(getButtonDisableBackgroundDrawable());
			} else {
				pa_btn_modifypsw.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
			}
		}

		if (null != pa_btn_forgetpsw) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_forgetpsw.setBackground(getButtonDisableBackgroundDrawable());
			} else {
				pa_btn_forgetpsw.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
			}
		}

		if (null != pa_btn_send) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_send.setBackground(getButtonDisableBackgroundDrawable());
			} else {
				pa_btn_send.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
			}
		}

		// The three inputs receive their backgrounds only when all three views were found.
		if (null != et_checkCode && null != et_checkimgcode && null != et_psw) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				et_checkCode.setBackground(getEidtTextBackgroundDrawable());
				et_checkimgcode.setBackground(getEidtTextBackgroundDrawable());
				et_psw.setBackground(getEidtTextBackgroundDrawable());
			} else {
				et_checkCode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
				et_checkimgcode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
				et_psw.setBackgroundDrawable(getEidtTextBackgroundDrawable());
			}
		}


		// The send button starts enabled with its initial label; startTimeDown disables it for the
		// length of each countdown.
		if (null != pa_btn_send) {
			pa_btn_send.setText("验证码");
			pa_btn_send.setClickable(true);
		}
		if (null != pa_btn_cancel) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_cancel.setBackground(getButtonDisableBackgroundDrawable());
			} else {
				pa_btn_cancel.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
			}
		}

	}

	/**
	 * 发送验证码
	 */
	private void sendSMS() {
		//这个判断是看是什么code,如果短信信信息就是true
		if (!Common.isSMSVerify()) {
			// Outside SMS mode there is no SMS to request, so a click does nothing.
			return;
		}

		// An image code is required before an SMS can be requested. Its trimmed text is stored in
		// formData so that getBaseParams('4') can include it.
		if (TextUtils.isEmpty(et_checkimgcode.getText())){
			Toast.makeText(getActivity(), "发送短信失败，请先填入图片验证码！", Toast.LENGTH_SHORT).show();
			return;
		}

		formData.setImgVCode(et_checkimgcode.getText().toString().trim());

		// Stops any countdown left from an earlier send; a new one starts only if this request
		// succeeds.
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}

		showLock();
		// Clears any previously typed SMS code, since a new one is being requested.
		et_checkCode.setText("");
		PAVolley.addToRequestQueue(new StringRequest(Request.Method.POST, Common
				.getCurrentUrl(Common.URL_VERIFY_OTP),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						VolleyLog.v("FundVerify: SMS: %s", response);

						hideLock();

						// Only a flag equal to "1" (case-insensitive) counts as success. Any other
						// flag shows the server's remark, a missing flag or invalid JSON shows a
						// generic failure toast, and an empty body only releases the lock without
						// a message.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(
										response.trim());
								if (jsonObject.has("flag")) {
									if ("1".equalsIgnoreCase(jsonObject.get("flag").toString())) {
										// 成功请求验证码
										Toast.makeText(getActivity(),"发送短信成功",Toast.LENGTH_SHORT).show();
										startTimeDown();
									} else {
										try {
											Toast.makeText(
													getActivity(),
													"发送短信失败:"
															+ jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
										} catch (Exception e) {
										}
									}
								} else {
									Toast.makeText(getActivity(), "发送短信失败",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT)
										.show();
								e.printStackTrace();
							}
						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("FundVerify: error: %s",
								VolleyErrorHelper.getMessage(error,
										getActivity()));

						hideLock();

						Toast.makeText(getActivity(), "发送短信失败", Toast.LENGTH_SHORT)
								.show();
						// After a network error the send button is re-enabled and relabelled "重发"
						// (resend); no countdown runs.
						pa_btn_send.setClickable(true);
						pa_btn_send.setText("重发");
					}
				}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> params = formData.getBaseParams('4');
						LogTool.printMap(params);
						return params;
					}
				});
	}

	/**
	 * 提交验证
	 */
	private void submit(final String securityCode) {
		// A null or empty security code stops the submit: the lock is released and the user is
		// asked to retry.
		if (null == securityCode || TextUtils.isEmpty(securityCode)) {
			hideLock();
			Toast.makeText(getActivity(), "请求失败，请重试", Toast.LENGTH_SHORT).show();
		} else {

			// The PIN can only be read from the CEditText together with the security code. An
			// empty result aborts before any request, and hideLock is not needed because next has
			// already released the lock.
			String pwd = et_psw.getPinValue(securityCode);
			if (TextUtils.isEmpty(pwd)) {
				Toast.makeText(getActivity(), "密码控件异常，请退出重试", Toast.LENGTH_SHORT).show();
				return;
			}

			// The SMS code and password are stored in formData so that getBaseParams('V') carries
			// them.
			formData.setCheckCode(et_checkCode.getText().toString().trim());
			formData.setNewPassword(pwd);

			// Locked again while the request is in flight, so a second tap sends nothing.
			showLock();
			PAVolley.addToRequestQueue(new StringRequest(
					Request.Method.POST, Common
					.getCurrentUrl(Common.URL_VERIFY_DEFAULT),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							hideLock();
							VolleyLog.v("FundVerify: Submit: %s", response);

							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jsonObject = new JSONObject(
											response.trim());
									if (jsonObject.has("flag")) {
										if ("1".equalsIgnoreCase(jsonObject.get("flag").toString())) {
											Intent intent = new Intent();
											intent.setData(Uri
													.parse("fundverify://result/ok/"));
											intent.putExtra(
													Common.PAY_RESULT_BACK,
													response.trim());
											getActivity().setResult(
													Common.Result_OK,
													intent);
											PAVolley.cancelPendingRequests(null);
											getActivity().finish();
										} else {
											try {
												// Failures are sorted by the remark text. "动态密码错误"
												// (wrong dynamic code) only shows a toast and then
												// falls through to a new image code. "支付密码错误" (wrong
												// payment password) also resets the countdown and
												// both code fields. Any other remark ends the screen
												// with Common.Result_Failed and the response
												// attached.
												if (jsonObject.optString("remark").contains("动态密码错误")){
													// 验证错误，不能退出
													Toast.makeText(getActivity(), "失败:"+jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
												}else if (jsonObject.optString("remark").contains("支付密码错误")){
													Toast.makeText(getActivity(), "失败:"+jsonObject.optString("remark"), Toast.LENGTH_SHORT).show();
													// clearTimerAndRefresh has already asked for a new
													// image code.
													clearTimerAndRefresh();
													return;
												}else {
													Intent intent = new Intent();
													intent.setData(Uri
															.parse("fundverify://result/failed/"));
													intent.putExtra(
															Common.PAY_RESULT_BACK,
															response.trim());
													getActivity().setResult(
															Common.Result_Failed,
															intent);
													PAVolley.cancelPendingRequests(null);
													getActivity().finish();
													return;
												}
												// The screen stays open, so it gets a fresh image
												// code, since the old one cannot be reused.
												getImgVCode();
											} catch (Exception e) {
											}
										}
									} else {
										// A reply without a flag, unparsable JSON and an empty
										// body are handled alike: each shows "系统错误" (system error)
										// and loads a new image code while the screen stays open.
										Toast.makeText(getActivity(),
												"系统错误", Toast.LENGTH_SHORT).show();
										getImgVCode();
									}
								} catch (JSONException e) {
									Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT)
											.show();
									e.printStackTrace();
									getImgVCode();
								}
							}else {
								Toast.makeText(getActivity(),
										"系统错误", Toast.LENGTH_SHORT).show();
								getImgVCode();


							}
						}
					},

					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network failure the code and password are wiped from formData
							// and a new image code is requested; no toast is shown.
							hideLock();
							getImgVCode();
							formData.setCheckCode("");
							formData.setNewPassword("");
							VolleyLog.e("FundVerify: submit error: %s",
									VolleyErrorHelper.getMessage(error,
											getActivity()));
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// Volley calls getParams when it builds the request body, so the body reflects
					// formData as it was filled just before queuing.
					Map<String, String> params = formData.getBaseParams('V');
					LogTool.printMap(params);
					return params;
				}
			});
		}
	}

	/**
	 * 开始定时
	 */
	private void startTimeDown() {
		// 120 × 1000 = 120000 ms, with a tick every second; a tick with 119600 ms left shows
		// "119". Because of integer division a late tick can read 0, which restores the resend
		// label before onFinish does the same.
		countDownTimer = new CountDownTimer(DEFAULT_TIME * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// 剩余秒数
				long cur=millisUntilFinished / 1000;
				if (cur<=0) {
					if (null != pa_btn_send) {
						// 倒计时结束
						pa_btn_send.setText("重发");
						pa_btn_send.setClickable(true);
					}
				}else {
					pa_btn_send.setText(""+cur);
				}
			}

			@Override
			public void onFinish() {
				if (null != pa_btn_send) {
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
	 * 获取时间戳后进行提交
	 */
	private void next() {
		// Locks the screen while the timestamp is fetched. Both callback forms unlock, but only
		// the single-argument one goes on to submit, and the timestamp value itself is not read
		// here.
		showLock();
		TimestampAndTokenUtil.getTimestampRandom(getActivity(), new TimestampAndTokenUtil.TimeastampAndTokenBack() {
			@Override
			public void gotTimestamp(String timestamp, String token) {
				hideLock();
			}

			@Override
			public void gotTimestamp(String timestamp) {
				hideLock();
				submit(formData.getSecurityCode());
			}
		}, false);

	}

	/**
	 * 检查资料
	 */
	private boolean check() {
		// Checks run in order: the password via SAEditTextUtils.check, then, only in SMS mode, a
		// non-empty SMS code. The image code is not checked here, because sendSMS already required
		// it.
		if (null != et_psw) {
			if (!SAEditTextUtils.check(et_psw, getActivity())) {
				return false;
			}
			if (null == et_checkCode && Common.isSMSVerify()) {
				Toast.makeText(getActivity(), "验证码不能为空(System Error)",
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if (null != et_checkCode && TextUtils.isEmpty(et_checkCode.getText().toString().trim()) && Common.isSMSVerify()) {
					et_checkCode.requestFocus();
					Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			return true;
		} else {
			Toast.makeText(getActivity(), "密码输入问题(System Error)",
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * 清除密码
	 */
	private void clearPwd() {
		if (null != et_psw) {
			// Empties both the visible text and the control's own content through clear().
			et_psw.setText("");
			et_psw.clear();
		}
	}

	@Override
	public Bundle callback(int flag, JSONObject jsonObject) {

		// Every result first asks the host to hide its lock; the password is then cleared in every
		// branch.
		if (null != callBack) {
			Bundle args = new Bundle();
			args.putInt(Common.TYPE, Common.TYPE_Hide_Lock);
			callBack.callback(args);
		}

		// Flag 1 only clears the password. Flag 0 also shows returnMessage as a long toast. Any
		// other flag additionally empties and focuses the SMS code field when returnCode matches
		// the listed code. A missing returnCode throws JSONException, which is caught, so the
		// message is still shown.
		if (flag == 1) {
			clearPwd();
		} else if (flag == 0) {
			clearPwd();
			if (null != jsonObject && jsonObject.has("returnMessage")) {
				try {
					Toast.makeText(
							getActivity(),
							jsonObject.get("returnMessage").toString(),
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
				}
			}
		} else {
			clearPwd();
			if (null != jsonObject) {
				try {
					if ("epayorigsign.validation.ePay.managerId"
							.equalsIgnoreCase(jsonObject.get("returnCode").toString())) {
						if (null != et_checkCode) {
							et_checkCode.setText("");
							et_checkCode.requestFocus();
						}
					}
				} catch (JSONException e) {
				}
			}
			if (null != jsonObject && jsonObject.has("returnMessage")) {
				try {
					Toast.makeText(
							getActivity(),
							jsonObject.get("returnMessage").toString(),
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
				}
			}
		}

		return super.callback(flag, jsonObject);
	}

	//back
	@Override
	public void onBackPressed() {
        // Both the back key and the cancel button go through the base class's exitConfirm.
        exitConfirm();
    }

	/**
	 * 计算字符串的哈希值（取绝对值）并拼接固定后缀
	 */
	public static final String toFixedIntStr(String chaoid) {

		// A null input returns only the suffix "91234".
		if (null == chaoid) {
			return "91234";
		}
		// Uses the same polynomial hash as String.hashCode (h = 31·h + c, wrapping on overflow),
		// then appends "91234" to its absolute value. For "ab" that is 31·97 + 98 = 3105, giving
		// "310591234".
		int hash = 0;
		char[] chars = chaoid.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			hash = 31 * hash + chars[i];
		}

		return Math.abs(hash) + "91234";
	}

	/**
	 * callback exit and to deal
	 */
	@Override
	protected void exit() {
		// getActivity() returns null once the fragment is detached, so these calls sit in a try
		// and any exception is only logged.
		try {
			PAVolley.cancelPendingRequests(null);
			getActivity().setResult(Common.Result_Cancel);
			getActivity().finish();
		} catch (Exception e) {
			VolleyLog.e("Back Error: %s", e.getMessage());
		}
	}

	/**
	 * 获得验证码
	 */
	private void getImgVCode() {
		//这个判断是看是什么code,如果短信信信息就是true
		if (!Common.isSMSVerify()) {
			// Image codes are used only in SMS mode, so outside it no request is made.
			return;
		}

		showLock();
		PAVolley.addToRequestQueue(new StringRequest(Request.Method.POST, Common
				.getCurrentUrl(Common.URL_GET_IMG_VCODE),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						VolleyLog.v("FundVerify: ImgVCode: %s", response);

						hideLock();

						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(
										response.trim());
								if (jsonObject.has("flag")) {
									if ("1".equalsIgnoreCase(jsonObject.get("flag").toString())) {
										// The image arrives Base64-encoded under "checkCode". It
										// is decoded and drawn as the refresh button's background,
										// with the label cleared so only the picture shows. A flag
										// "1" reply without that key leaves the button unchanged.
										if (jsonObject.has("checkCode")){
											String token = jsonObject.getString("checkCode");
											ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(token,Base64.DEFAULT));
											pa_btn_refresh.setText("");
											pa_btn_refresh.setBackgroundDrawable(Drawable.createFromStream(bis,"token"));
										}
									} else {
										// Each failure path restores the text label and removes
										// the background (resource 0), so no earlier picture stays
										// on the button.
										pa_btn_refresh.setText("图片验证码");
										pa_btn_refresh.setBackgroundResource(0);
										Toast.makeText(
												getActivity(),
												"图片验证码获取失败:"
														+ jsonObject.get("remark").toString(), Toast.LENGTH_SHORT).show();
									}
								} else {
									pa_btn_refresh.setText("图片验证码");
									pa_btn_refresh.setBackgroundResource(0);
									Toast.makeText(getActivity(), "图片验证码获取失败",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// Catches any Exception, so a Base64 string that cannot be decoded
								// or a missing remark also ends up here.
								pa_btn_refresh.setText("图片验证码");
								pa_btn_refresh.setBackgroundResource(0);
								Toast.makeText(getActivity(), "图片验证码获取失败", Toast.LENGTH_SHORT)
										.show();
								e.printStackTrace();
							}
						}

					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("FundVerify: error: %s",
								VolleyErrorHelper.getMessage(error,
										getActivity()));
						hideLock();
						pa_btn_refresh.setText("图片验证码");
						pa_btn_refresh.setBackgroundResource(0);
						Toast.makeText(getActivity(), "图片验证码获取失败", Toast.LENGTH_SHORT)
								.show();
					}
				}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> params = formData.getBaseParams('I');
						LogTool.printMap(params);
						return params;
					}
				});
	}

	/**
	 * Full reset after a wrong payment password: it stops the countdown, re-enables the send
	 * button with its first label, empties both code fields and loads a new image code. The user
	 * must then repeat the SMS step before submitting again.
	 */
	private void clearTimerAndRefresh() {
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		if (null != pa_btn_send) {
			pa_btn_send.setText("验证码");
			pa_btn_send.setClickable(true);
		}
		et_checkCode.setText("");
		et_checkimgcode.setText("");
		getImgVCode();
	}

}
