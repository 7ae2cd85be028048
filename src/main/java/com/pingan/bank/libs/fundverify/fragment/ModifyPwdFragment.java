/*
 * Runs a screen where the user changes a payment password. The user first fetches an image code
 * and uses it to request an SMS code, then enters the old password, a new one twice and the SMS
 * code. Views are bound in onCreateView and styled in onActivityCreated, and button taps lead to
 * getImgVCode, sendSMS, or check followed by next, which calls the timestamp helper and submits
 * from its one-argument callback. All three POST requests build their parameters from the shared
 * formData, which carries the image code, SMS code and passwords between steps. Each request shows
 * a lock before it is queued and hides it in its listeners, and isContinue decides whether a
 * finished flow returns through callBack or finishes the activity with a result.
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
 * Holds the bound views and the countdown state; formData is non-null once onCreate returns, and
 * every request reads its parameters from it.
 */
public class ModifyPwdFragment extends BaseFragment {
	/**
	 * Default heading, replaced in onCreateView by Common.title when that is non-empty.
	 */
	public String title = "修改支付密码";
	private Bundle args;
	private FormData formData;
	private Button pa_btn_send, pa_btn_submit, pa_btn_cancel;
	private EditText et_checkCode;
	private CEditText et_psw_old, et_psw, et_psw_1;
	private TextView pa_phone_tip, title_text;
	/**
	 * Null until the first successful SMS send; it is cancelled before a new send, on a wrong
	 * payment password, and in onDestroy.
	 */
	private CountDownTimer countDownTimer;
	private ImageView imageView, imageView2;
	/**
	 * Doubles as the image-code display: a fetched image is set as its background and its text is
	 * cleared.
	 */
	private Button pa_btn_refresh;
	private EditText et_checkimgcode;

	private static final int DEFAULT_TIME_CHA = 0;
	/**
	 * Countdown length in seconds; startTimeDown multiplies it by 1000, so 120 gives 120000 ms.
	 */
	private static final int DEFAULT_TIME = 120;
	private static final String sms_tip = "短信验证码已发送至手机%1$s请在%2$s秒内输入";
	private static final String sms_tip_over = "<font color='red'>短信验证码已失效，请重新获取</font>";
	/**
	 * True only when the arguments carry TYPE_FROM equal to Common.TYPE_DEFAULT; it selects
	 * between returning through callBack and finishing the activity.
	 */
	private boolean isContinue;

	public ModifyPwdFragment() {
	}

	/**
	 * With null args no arguments are set, so onCreate finds no formData and throws.
	 */
	public static ModifyPwdFragment getInstance(final Bundle args) {
		ModifyPwdFragment newFragment = new ModifyPwdFragment();
		if (null != args) {
			newFragment.setArguments(args);
		}
		return newFragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		// The host activity must implement CallBack, or this cast throws ClassCastException.
		callBack = (CallBack) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments();
		if (null != args && args.containsKey(Common.FORM)) {
			formData = (FormData) args.getSerializable(Common.FORM);
		}
		isContinue = false;
		if (null != args && args.containsKey(Common.TYPE_FROM)) {
			if (Common.TYPE_DEFAULT == args.getInt(Common.TYPE_FROM)) {
				isContinue = true;
			}
		}
		// formData is required; every later step dereferences it without a null check.
		if (null == formData) {
			throw new IllegalArgumentException("No Data Info!!!");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pa_fragment_modifypsw, container,
				false);
		// 密码初始化配置
		et_psw = (CEditText) rootView.findViewById(R.id.pa_passwd_1);
		et_psw.setHint("请输入新密码");

		et_psw_1 = (CEditText) rootView.findViewById(R.id.pa_passwd_2);
		et_psw_1.setHint("请输入确认密码");

		et_psw_old = (CEditText) rootView.findViewById(R.id.pa_passwd_old);
		et_psw_old.setHint("请输入当前密码");

		et_checkCode = (EditText) rootView.findViewById(R.id.pa_et_checkcode);
		et_checkCode.setSingleLine(true);
		pa_btn_send = (Button) rootView.findViewById(R.id.pa_btn_send);
		pa_btn_submit = (Button) rootView.findViewById(R.id.pa_btn_submit);
		pa_btn_cancel = (Button) rootView.findViewById(R.id.pa_btn_cancel);

		// When the flag is set, the two button variables point at each other's views, so the
		// submit logic runs on the view laid out as cancel; texts and colors are reassigned to
		// match.
		if (Common.BUTTON_LOCATION) {
			pa_btn_submit = (Button) rootView.findViewById(R.id.pa_btn_cancel);
			pa_btn_cancel = (Button) rootView.findViewById(R.id.pa_btn_submit);
			pa_btn_submit.setText("确定");
			pa_btn_cancel.setText("取消");

			pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
			pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
		}

		pa_phone_tip = ((TextView) rootView.findViewById(R.id.pa_phone_tip));

		// The fields are reassigned to whatever the helper returns, so this must run before the
		// drawables and listeners below are attached.
		et_psw = SAEditTextUtils.initSAEditTextForFundVerify(et_psw);
		et_psw_1 = SAEditTextUtils.initSAEditTextForFundVerify(et_psw_1);

		et_psw_old = SAEditTextUtils.initSAEditTextForFundVerify(et_psw_old);

		et_psw.setCompoundDrawables(getPasswordDrawable(), null, null, null);
		et_psw_1.setCompoundDrawables(getPasswordDrawable(), null, null, null);
		et_psw_old.setCompoundDrawables(getPasswordDrawable(), null, null, null);
		et_checkCode.setCompoundDrawables(getPhoneDrawable(), null, null, null);

		// 图片验证码初始化控件
		pa_btn_refresh = (Button) rootView.findViewById(R.id.pa_btn_refresh);
		pa_btn_refresh.setText("图片验证码");
		et_checkimgcode = (EditText) rootView
				.findViewById(R.id.pa_et_checkimgcode);
		et_checkimgcode.setCompoundDrawables(getTokenDrawable(), null, null,
				null);

		title_text = (TextView) rootView.findViewById(R.id.title_text);
		if (!TextUtils.isEmpty(Common.title)) {
			title = Common.title;
		}
		title_text.setText(title);
		if (Common.titleSize != 0) {
			title_text.setTextSize(Common.titleSize);
		}
		setColor();
		imageView = (ImageView) rootView.findViewById(R.id.pwd_hint_1);
		imageView2 = (ImageView) rootView.findViewById(R.id.pwd_hint_2);

		// Tapping any of the three password fields passes the two plain EditTexts to
		// SoftKeyboardUtil.hideSoftKeyboard; the other two listeners repeat this.
		et_psw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final List<View> list = new ArrayList<View>(2);
				list.add(et_checkCode);
				list.add(et_checkimgcode);
				if (getActivity() != null) {
					SoftKeyboardUtil.hideSoftKeyboard(getActivity(), list);
				}
			}
		});

		et_psw_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final List<View> list = new ArrayList<View>(2);
				list.add(et_checkCode);
				list.add(et_checkimgcode);
				if (getActivity() != null) {
					SoftKeyboardUtil.hideSoftKeyboard(getActivity(), list);
				}
			}
		});

		et_psw_old.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final List<View> list = new ArrayList<View>(2);
				list.add(et_checkCode);
				list.add(et_checkimgcode);
				if (getActivity() != null) {
					SoftKeyboardUtil.hideSoftKeyboard(getActivity(), list);
				}
			}
		});

		// Each edit re-reads the field's complexity letter; et_psw drives imageView and et_psw_1
		// drives imageView2.
		et_psw.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				char result = et_psw.getComplexDegree();
				updateComplexDegree(result, imageView);
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		et_psw_1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				char result = et_psw_1.getComplexDegree();
				updateComplexDegree(result, imageView2);
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		pa_btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				getImgVCode();
			}
		});

		pa_btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				sendSMS();
			}
		});
		// Only a full pass of check reaches next, and from there the request.
		pa_btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (check()) {
					next();
				}
			}
		});
		// Cancel shares onBackPressed, so it follows the same isContinue branching as the back
		// key.
		pa_btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});

		return rootView;
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (null != pa_phone_tip) {
			// subSequence takes the last four characters, e.g. length 11 gives indices 7 to 11;
			// the mobile number needs at least four characters.
			pa_phone_tip.setText(String.format("您预留的手机号码后4位为：%s",
					formData.getMobile().subSequence(formData.getMobile().length() - 4,
							formData.getMobile().length())));
		}
		if (null != pa_btn_send) {
			pa_btn_send.requestFocus();
		}
		if (null != pa_btn_submit) {
			// setBackground exists from API 16; older devices use setBackgroundDrawable. Submit
			// gets the active background, while cancel and send below get the disabled-look one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_submit.setBackground(getButtonActiveBackgrouDrawable());
			} else {
				pa_btn_submit.setBackgroundDrawable(getButtonActiveBackgrouDrawable());
			}
		}
		if (null != pa_btn_cancel) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_cancel.setBackground(getButtonDisableBackgroundDrawable());
			} else {
				pa_btn_cancel.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
			}
		}
		if (null != pa_btn_send) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pa_btn_send.setBackground(getButtonDisableBackgroundDrawable());
			} else {
				pa_btn_send.setBackgroundDrawable(getButtonDisableBackgroundDrawable());
			}
		}
		// Backgrounds are applied only when all five fields were found.
		if (null != et_checkCode && null != et_checkimgcode
				&& null != et_psw && null != et_psw_1 && null != et_psw_old) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				et_checkCode.setBackground(getEidtTextBackgroundDrawable());
				et_checkimgcode.setBackground(getEidtTextBackgroundDrawable());
				et_psw.setBackground(getEidtTextBackgroundDrawable());
				et_psw_1.setBackground(getEidtTextBackgroundDrawable());
				et_psw_old.setBackground(getEidtTextBackgroundDrawable());
			} else {
				et_checkCode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
				et_checkimgcode.setBackgroundDrawable(getEidtTextBackgroundDrawable());
				et_psw.setBackgroundDrawable(getEidtTextBackgroundDrawable());
				et_psw_1.setBackgroundDrawable(getEidtTextBackgroundDrawable());
				et_psw_old.setBackgroundDrawable(getEidtTextBackgroundDrawable());
			}
		}

		// The send button starts clickable with its initial label; startTimeDown later makes it
		// unclickable.
		if (null != pa_btn_send) {
			pa_btn_send.setText("验证码");
			pa_btn_send.setClickable(true);
		}
	}

	private void sendSMS() {
		// An SMS is requested only after an image code is typed; nothing is sent otherwise.
		if (TextUtils.isEmpty(et_checkimgcode.getText())) {
			Toast.makeText(getActivity(), "发送短信失败，请先填入图片验证码！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// formData is updated before the request is built, because getParams reads formData when
		// the queue sends the request.
		formData.setImgVCode(et_checkimgcode.getText().toString().trim());
		// Stops a previous countdown so two timers never write to the send button.
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		showLock();
		// Clears any earlier SMS code so it cannot be submitted with the new one.
		et_checkCode.setText("");

		StringRequest request = new StringRequest(Request.Method.POST,
				Common.getCurrentUrl(Common.URL_VERIFY_OTP),
				new Response.Listener<String>() {

					@Override
					public void onResponse(final String response) {
						VolleyLog.v("FundVerify: SMS: %s", response);
						hideLock();
						// An empty body hides the lock but shows no message and leaves the button
						// state as it was.
						if (!TextUtils.isEmpty(response)) {

							try {
								JSONObject jsonObject = new JSONObject(response
										.trim());
								if (jsonObject.has("flag")) {
									// flag is turned into a string and compared
									// case-insensitively, so a numeric 1 and a string "1" both
									// count as success.
									if ("1".equalsIgnoreCase(jsonObject.get(
											"flag").toString())) {
										Toast.makeText(getActivity(), "发送短信成功",
												Toast.LENGTH_SHORT).show();
										// The countdown, and so the locked send button, starts
										// only after the server confirms the send.
										startTimeDown();
									} else {
										try {
											Toast.makeText(
													getActivity(),
													"发送短信失败:"
															+ jsonObject.optString("remark"),
													Toast.LENGTH_SHORT).show();
										} catch (Exception e) {

										}
									}
								} else {
									Toast.makeText(getActivity(), "发送短信失败",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "发送短信失败",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						VolleyLog.e("FundVerify: error: %s",
								VolleyErrorHelper.getMessage(error,
										getActivity()));
						hideLock();
						Toast.makeText(getActivity(), "发送短信失败",
								Toast.LENGTH_SHORT).show();
						// On a network error the button is made clickable again and relabelled so
						// the user can retry.
						pa_btn_send.setClickable(true);
						pa_btn_send.setText("重发");

					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Each request passes its own letter to getBaseParams: '1' here, 'C' for submit
				// and 'I' for the image code.
				Map<String, String> params = formData.getBaseParams('1');
				LogTool.printMap(params);
				return params;
			}

		};
		PAVolley.addToRequestQueue(request);
	}

	/**
	 * Called from next once check has passed; it reads the PIN values, stores them in formData and
	 * posts the change request.
	 */
	private void submit(final String securityCode) {
		// An empty security code ends the flow here. hideLock is called, and no password values are
		// read.
		if (null == securityCode || TextUtils.isEmpty(securityCode)) {
			hideLock();
			Toast.makeText(getActivity(),
					"请求失败，请重试",
					Toast.LENGTH_SHORT).show();
		} else {
			// The PIN value is derived using the given security code. An empty result from either
			// control aborts the submission before anything is stored in formData.
			String old_pwd = et_psw_old.getPinValue(securityCode);
			if (TextUtils.isEmpty(old_pwd)) {
				Toast.makeText(getActivity(), "密码控件异常，请退出重试",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String pwd = et_psw.getPinValue(securityCode);
			if (TextUtils.isEmpty(pwd)) {
				Toast.makeText(getActivity(), "密码控件异常，请退出重试",
						Toast.LENGTH_SHORT).show();
				return;
			}

			formData.setOldPassword(old_pwd);
			// These formData values stay set after a response; only the error listener blanks
			// them.
			formData.setCheckCode(et_checkCode.getText().toString().trim());
			formData.setNewPassword(pwd);
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					Common.getCurrentUrl(Common.URL_VERIFY_MODIFY_PWD),
					new Response.Listener<String>() {

						@Override
						public void onResponse(final String response) {
							hideLock();
							VolleyLog.v("FundVerify: Submit: %s", response);
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jsonObject = new JSONObject(
											response.trim());
									if (jsonObject.has("flag")) {
										if ("1".equalsIgnoreCase(jsonObject
												.get("flag").toString())) {
											// On success, with isContinue set the user gets a
											// toast and goes back through callBack; otherwise the
											// activity finishes with Result_OK and an intent
											// carrying the trimmed response.
											if (isContinue) {
												Toast.makeText(getActivity(),
														"修改密码成功",
														Toast.LENGTH_SHORT)
														.show();
												onBackPressed();
											} else {
												Intent intent = new Intent();
												intent.setData(Uri
														.parse("fundverify://result/ok/"));
												intent.putExtra(
														Common.PAY_RESULT_BACK,
														response.trim());
												getActivity().setResult(
														Common.Result_OK, intent);
												PAVolley.cancelPendingRequests(null);
												getActivity().finish();
											}
										} else {
											try {
												// The remark phrases are tested in order, so a
												// remark containing both matches the first branch
												// only.
												if (jsonObject.optString("remark")
														.contains("动态密码错误")) {
													Toast.makeText(
															getActivity(),
															"失败:"
																	+ jsonObject.optString("remark"),
															Toast.LENGTH_SHORT)
															.show();
												} else if (jsonObject.optString("remark")
														.contains("支付密码错误")) {
													Toast.makeText(
															getActivity(),
															"失败:"
																	+ jsonObject.optString("remark"),
															Toast.LENGTH_SHORT)
															.show();
													// clearTimerAndRefresh already fetches a new image
													// code, so returning here avoids a second fetch.
													clearTimerAndRefresh();
													return;
												} else {
													// When the host is a FundVerifyActivity whose
													// responseFailed returns true, the response counts
													// as handled and only a new image code is fetched;
													// otherwise the user gets a toast or the activity
													// finishes with Result_Failed.
													if (null == getActivity()
															|| !(getActivity() instanceof FundVerifyActivity)
															|| !((FundVerifyActivity) getActivity())
																	.responseFailed(response
																			.trim())) {
														if (isContinue) {
															Toast.makeText(
																	getActivity(),
																	"失败:"
																			+ jsonObject.optString("remark"),
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Intent intent = new Intent();
															intent.setData(Uri
																	.parse("fundverify://result/failed/"));
															intent.putExtra(
																	Common.PAY_RESULT_BACK,
																	response.trim());
															getActivity()
																	.setResult(
																			Common.Result_Failed,
																			intent);
															PAVolley.cancelPendingRequests(null);
															getActivity()
																	.finish();
															// The activity is finishing, so the image-code
															// refresh below is skipped.
															return;
														}
													}
												}
												// Every failed submit that stays on this screen ends
												// by fetching a new image code.
												getImgVCode();
											} catch (Exception e) {

											}
										}
									} else {
										// A missing flag, unparseable JSON and an empty body all
										// show the same message and fetch a new image code.
										Toast.makeText(getActivity(), "系统错误",
												Toast.LENGTH_SHORT).show();
										getImgVCode();
									}
								} catch (JSONException e) {
									Toast.makeText(getActivity(), "系统错误",
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
									getImgVCode();
								}
							} else {
								Toast.makeText(getActivity(), "系统错误",
										Toast.LENGTH_SHORT).show();
								getImgVCode();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							hideLock();
							getImgVCode();
							// Blanks the SMS code and both passwords in formData; a later submit
							// sets them again from the fields.
							formData.setCheckCode("");
							formData.setNewPassword("");
							formData.setOldPassword("");
							VolleyLog.e("FundVerify: submit error: %s",
									VolleyErrorHelper.getMessage(error,
											getActivity()));
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {

					Map<String, String> params = formData.getBaseParams('C');
					LogTool.printMap(params);
					return params;
				}
			};
			// Locked again while the request is in flight, so a second tap sends nothing.
			showLock();
			PAVolley.addToRequestQueue(stringRequest);
		}
	}

	private void startTimeDown() {

		// Ticks every 1000 ms for DEFAULT_TIME * 1000 ms, so the label counts down from about 120.
		countDownTimer = new CountDownTimer(DEFAULT_TIME * 1000, 1000) {

			@Override
			public void onTick(final long millisUntilFinished) {
				long sec = millisUntilFinished / 1000;
				// sec is 0 once less than a second remains, e.g. 800 / 1000 = 0, so the button is
				// re-enabled a tick before onFinish.
				if (sec <= 0) {
					if (null != pa_btn_send) {
						pa_btn_send.setText("重发");
						pa_btn_send.setClickable(true);
					}
				} else {
					// pa_btn_send is not null-checked here, unlike the other branch.
					pa_btn_send.setText(sec + "");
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

	private void next() {
		// The lock covers the timestamp call and is hidden in both callbacks before submit sets it
		// again.
		showLock();
		TimestampAndTokenUtil.getTimestampRandom(getActivity(),
				new TimestampAndTokenUtil.TimeastampAndTokenBack() {

					@Override
					public void gotTimestamp(final String timestamp, final String token) {
						hideLock();
					}

					@Override
					public void gotTimestamp(final String timestamp) {
						hideLock();
						// An empty security code in formData makes submit show its failure toast.
						submit(formData.getSecurityCode());
					}
				}, false);
	}

	/**
	 * Checks run in order, and the first failure shows its own toast: old password, the field
	 * bound to pa_passwd_2, that field's strength, the field bound to pa_passwd_1, equality of the
	 * two, and a non-empty SMS code.
	 */
	private boolean check() {
		if (null != et_psw_old) {
			if (!SAEditTextUtils.check(et_psw_old, getActivity())) {
				return false;
			}
		} else {
			Toast.makeText(getActivity(), "原密码输入问题(System Error)",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null != et_psw_1) {
			if (!SAEditTextUtils.check(et_psw_1, getActivity())) {
				return false;
			}
		} else {
			Toast.makeText(getActivity(), "新密码输入问题(System Error)",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// 密码强度检查
		if ("WFE".contains(String.valueOf(et_psw_1.getComplexDegree()))) {
			Toast.makeText(getActivity(), "密码强度较低，建议使用数字或字母组合",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (null != et_psw) {
			if (!SAEditTextUtils.check(et_psw, getActivity())) {
				return false;
			}
		} else {
			Toast.makeText(getActivity(), "确认密码输入问题(System Error)",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null != et_psw_1 & null != et_psw) {
			// The two new-password fields are compared by getMeasureValue, not by their visible
			// text.
			if (!et_psw.getMeasureValue().equals(
					et_psw_1.getMeasureValue())) {
				Toast.makeText(getActivity(), "两次输入新密码不一致",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		if (null == et_checkCode) {
			Toast.makeText(getActivity(), "验证码不能为空(System Error)",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null != et_checkCode) {
			if (TextUtils.isEmpty(et_checkCode.getText().toString().trim())) {
				et_checkCode.requestFocus();
				Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Each password field gets both setText("") and clear(); null fields are skipped.
	 */
	private void clearPwd() {
		if (null != et_psw_old) {
			et_psw_old.setText("");
			et_psw_old.clear();
		}
		if (null != et_psw) {
			et_psw.setText("");
			et_psw.clear();
		}
		if (null != et_psw_1) {
			et_psw_1.setText("");
			et_psw_1.clear();
		}
	}

	/**
	 * Hides the lock through callBack first, then clears all passwords whatever the result, and
	 * shows returnMessage for any result other than 1.
	 */
	@Override
	public Bundle callback(final int result, final JSONObject msg) {

		if (null != callBack) {
			Bundle args = new Bundle();
			args.putInt(Common.TYPE, Common.TYPE_Hide_Lock);
			callBack.callback(args);
		}

		if (result == 1) {
			clearPwd();
		} else if (result == 0) {
			clearPwd();
			if (msg != null && msg.has("returnMessage")) {
				try {
					Toast.makeText(getActivity(),
							msg.get("returnMessage").toString(),
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {

				}
			}
		} else {
			clearPwd();
			try {
				// msg.get throws JSONException when returnCode is absent; the catch skips only the
				// SMS-code reset, and returnMessage is still shown below.
				if (msg != null
						&& "epayorigsign.validation.ePay.managerId"
								.equalsIgnoreCase(msg.get("returnCode")
										.toString())) {
					if (et_checkCode != null) {
						et_checkCode.setText("");
						et_checkCode.requestFocus();
					}
				}
			} catch (JSONException e) {

			}
			if (msg != null && msg.has("returnMessage")) {
				try {
					Toast.makeText(getActivity(),
							msg.get("returnMessage").toString(),
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {

				}
			}

		}
		// Handling here only adds to BaseFragment's callback, whose Bundle is returned.
		return super.callback(result, msg);
	}

	@Override
	public void onBackPressed() {

		// args is non-null here because onCreate would have thrown without the form data it
		// carries; TYPE_BACK is written into this fragment's own argument Bundle before it is
		// handed to callBack.
		if (isContinue) {
			try {
				if (null != callBack) {
					args.putInt(Common.TYPE, Common.TYPE_BACK);
					callBack.callback(args);
				}
			} catch (Exception e) {

			}
		} else {
			exitConfirm();
		}

	}

	@Override
	protected void exit() {
		try {
			// Pending requests are cancelled before finishing, and the activity reports
			// Result_Cancel; any exception is only logged.
			PAVolley.cancelPendingRequests(null);
			getActivity().setResult(Common.Result_Cancel);
			getActivity().finish();
		} catch (Exception e) {
			VolleyLog.e("Back Error: %s", e.getMessage());
		}
	}

	/**
	 * Shows the lock and posts the image-code request; the image ends up as the refresh button's
	 * background, and any failure restores the text label.
	 */
	private void getImgVCode() {
		showLock();

		StringRequest request = new StringRequest(Request.Method.POST,
				Common.getCurrentUrl(Common.URL_GET_IMG_VCODE),
				new Response.Listener<String>() {

					@Override
					public void onResponse(final String response) {
						VolleyLog.v("FundVerify: ImgVCode: %s", response);
						hideLock();
						if (!TextUtils.isEmpty(response)) {

							try {
								JSONObject jsonObject = new JSONObject(response
										.trim());
								if (jsonObject.has("flag")) {
									// A success without checkCode leaves the button unchanged.
									if ("1".equalsIgnoreCase(jsonObject.get(
											"flag").toString())) {
										if (jsonObject.has("checkCode")) {
											String token = jsonObject
													.getString("checkCode");
											// checkCode is Base64 text; the decoded bytes are
											// turned into a Drawable for the button background,
											// and the text is cleared so only the image shows.
											ByteArrayInputStream bis = new ByteArrayInputStream(
													Base64.decode(token, Base64.DEFAULT));
											pa_btn_refresh.setText("");
											pa_btn_refresh
													.setBackgroundDrawable(Drawable
															.createFromStream(
																	bis,
																	"token"));
										}
									} else {
										pa_btn_refresh.setText("图片验证码");
										// Resource 0 removes the background, so the text label
										// shows again.
										pa_btn_refresh.setBackgroundResource(0);
										Toast.makeText(
												getActivity(),
												"图片验证码获取失败:"
														+ jsonObject.get(
																"remark")
																.toString(),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									pa_btn_refresh.setText("图片验证码");
									pa_btn_refresh.setBackgroundResource(0);
									Toast.makeText(getActivity(), "图片验证码获取失败",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								pa_btn_refresh.setText("图片验证码");
								pa_btn_refresh.setBackgroundResource(0);
								Toast.makeText(getActivity(), "图片验证码获取失败",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						VolleyLog.e("FundVerify: error: %s",
								VolleyErrorHelper.getMessage(error,
										getActivity()));
						hideLock();
						pa_btn_refresh.setText("图片验证码");
						pa_btn_refresh.setBackgroundResource(0);
						Toast.makeText(getActivity(), "图片验证码获取失败",
								Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = formData.getBaseParams('I');
				LogTool.printMap(params);
				return params;
			}

		};
		PAVolley.addToRequestQueue(request);
	}

	/**
	 * Resets the send button, clears both code fields and fetches a new image code, so a new image
	 * code must be typed before the next SMS send.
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

	/**
	 * Runs in onCreateView after all views are bound; after the button swap, submit again gets the
	 * confirm color and cancel the cancel color.
	 */
	private void setColor() {
		pa_btn_submit.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_send.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_refresh.setTextColor(PAFundVerify.sure_bt_font_color);
		pa_btn_cancel.setTextColor(PAFundVerify.cancel_bt_font_color);
		rootView.setBackgroundColor(PAFundVerify.main_bg_color);
		pa_phone_tip.setTextColor(PAFundVerify.title_font_color);
		title_text.setTextColor(PAFundVerify.title_font_color);
	}

	/**
	 * Maps the complexity letter to an asset: 'W' and 'F' to pwd_option_low, 'M' to
	 * pwd_option_mid, 'S' and 'H' to pwd_option_high, loaded from images/<name>.png.
	 */
	protected void updateComplexDegree(char result, ImageView iv) {
		String imgResName = "";
		switch (result) {
		case 'W':
			imgResName = "pwd_option_low";
			break;
		case 'F':
			imgResName = "pwd_option_low";
			break;
		case 'S':
			imgResName = "pwd_option_high";
			break;
		case 'H':
			imgResName = "pwd_option_high";
			break;
		case 'M':
			imgResName = "pwd_option_mid";
			break;
		case 'E':
			imgResName = "";
			break;
		default:
			break;
		}

		// 'E' and any unlisted letter leave the name empty, so the indicator is hidden.
		if (imgResName.equals("")) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(AssetImageUtil.getDrawableByName(
					getActivity(), "images/" + imgResName + ".png"));
		}
	}

}
