/*
 * A password-style EditText that takes no input from the system keyboard and hands entry to a
 * bound CKeyBoardService, which returns a CKbdJniLib that holds the real text while the field
 * shows only mask characters. Touching or focusing the field posts delayed messages: the keyboard
 * shows first, then the window content is shifted up if the field would sit under it. Losing
 * focus, BACK, hiding the field, screen-off or an outside touch hide the keyboard, restore the
 * layout and put back the views' own touch listeners. Most public getters and setters forward to
 * the native object and return a default until the service has connected.
 */
package cn.zalreria.iprotect.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CEditTextView extends EditText {
	/**
	 * A random UUID chosen at construction, so each instance has a distinct name; initialize
	 * writes it into the attribute set.
	 */
	private String			cEditTextName;
	/**
	 * A copy of the caller's attributes, null until initialize; setters that write into it must
	 * not run before initialize.
	 */
	private CEditTextAttrSet	cTextAttrSet	= null;
	private Context			cETContext;
	private CKeyBoardService	cKeyBoardService;
	private CKbdJniLib		cKbdJniLib;
	
	/**
	 * Read from the window when focus is gained and written back, with the forward-navigation flag
	 * added, when focus is lost.
	 */
	private int				softInputMode;								//软键盘默认展开方式，用于恢复
	/**
	 * Zero doubles as "not measured yet": initStatusBarHeight measures only while this is zero, so
	 * the measurements are taken once per instance.
	 */
	private int				statusBarHeight				= 0;			//状态栏高度
	private int				screenHeight				= 0;			//屏幕高度
	private int				screenWidth					= 0;			//屏幕宽度
	private int				cEditTextHeight				= 0;			//文本框底部到可见区域底部的距离
	private int				cKeyBoardHeight				= 0;			//键盘高度
	/**
	 * The shift that lifts the field's bottom edge above a keyboard taking half the visible
	 * height.
	 */
	private int				cEditTextPush				= 0;			//文本框被顶起的高度，0表示不被顶起
	private final int		HANDLE_PUSH_CEDITTEXT		= 1000;
	private final int		HANDLE_SHOW_CKEYBOARD		= 1001;
	private final int		HANDLE_CLEAR_FOCUS			= 1002;
	
	private int				delayCEditText;								//点击文本框延迟触发顶起文本框
	private int				delayCKeyBoard;								//点击文本框延迟触发显示键盘
	private boolean			hasInitialize				= false;		//是否已经初始化，初始化前不允许调用方法
	private CKeyBoardFinishCallBack						finishCallBack	= null;
	private View			rootView;
	private final String		notInitialize			= "uninitialized";
	
	private ClipData			clipData				= null;
	/**
	 * The map may hold null values for views that had no listener; it is emptied each time the
	 * keyboard hides.
	 */
	private final Map<View, OnTouchListener>	ownTouchListeners	= new HashMap<>();	// 窗口中控件原有的触摸监听，键盘关闭时恢复
	
	private final String	TAG						= "CEditTextView";
	
	public CEditTextView(Context context) {
		super(context);
		onConstruction(context);
	}
	
	public CEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onConstruction(context);
	}
	
	public CEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onConstruction(context);
	}
	
	/**
	 * Shared by all three constructors; the screen-off receiver registered here stays registered
	 * until onDestroy, so onDestroy must be called.
	 */
	private void onConstruction(Context context) {
		cETContext = context;
		UUID uuid = UUID.randomUUID();
		cEditTextName = uuid.toString();
		registerScreenStateReceiver();
		// In milliseconds: after a tap the keyboard is shown at 120 and the layout is shifted at
		// 180, so the shift comes after the keyboard.
		delayCEditText = 180;
		delayCKeyBoard = 120;
		setCustomSelectionActionModeCallback(new ActionModeCallBackInterceptor());
		setLongClickable(false);
	}
	
	public void initialize(final CEditTextAttrSet attrSet) {
		initialize(attrSet, null);
	}
	
	/**
	 * The service is bound only on the first call; a later call replaces the attributes and finish
	 * callback but does not rebind.
	 */
	public void initialize(final CEditTextAttrSet attrSet, final CKeyBoardFinishCallBack finishCallBack) {
		// The name is also set on the caller's object before it is copied.
		attrSet.name = cEditTextName;
		cTextAttrSet = new CEditTextAttrSet(attrSet);
		setSingleLine();																// 强制不换行
		setTextColor(cTextAttrSet.textColor);
		// This switchMode and softkbdType pair is mapped to softkbdType 2 before the attributes go
		// to the service.
		if (cTextAttrSet.switchMode == 1 && cTextAttrSet.softkbdType == 1)
			cTextAttrSet.softkbdType = 2;
		if (!hasInitialize) {
			Intent intent = new Intent();
			intent.setClass(cETContext, CKeyBoardService.class);
			cETContext.bindService(intent, cKeyBoardConn, Context.BIND_AUTO_CREATE);
		}
		this.finishCallBack = finishCallBack;
		hasInitialize = true;
	}
	
	public void onDestroy() {
		// The service is told only once it is connected, and unbound only if initialize bound it.
		if (cKeyBoardService != null)
			cKeyBoardService.onFinishInput(this);
		unregisterScreenStateReceiver();
		if (hasInitialize)
			cETContext.unbindService(cKeyBoardConn);
	}
	
	/**
	 * Builds one mask character per plaintext character and moves the cursor to the end, for
	 * example a length of 3 gives three mask characters with the cursor at 3; 0 empties the field.
	 */
	public void updateContent(int plaitextLen) {
		String temp = "";
		for (int i = 0; i < plaitextLen; i++) {
			temp += cTextAttrSet.maskChar;
		}
		setText(temp);
		setSelection(length());
	}
	
	public void onFinishInput() {
		hideCKeyBoardView();
		clearFocus();
	}
	
	/**
	 * Example: a visible frame with top 60 and bottom 1920 gives a keyboard height of 960; a field
	 * whose bottom is at 1500 leaves 420 below it, which is less than 960, so the push is 540.
	 */
	private void initStatusBarHeight() {
		if (statusBarHeight == 0) {
			// rootView is set only here, so hideCKeyBoardView can lay it out again only after a
			// measurement has run.
			rootView = ((ViewGroup) ((Activity) cETContext).findViewById(android.R.id.content)).getChildAt(0);
			Rect rect = new Rect();
			Window window = ((Activity) cETContext).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarHeight = rect.top;
			screenHeight = rect.bottom;
			screenWidth = rect.right;
			cKeyBoardHeight = screenHeight / 2;
			getGlobalVisibleRect(rect);
			cEditTextHeight = screenHeight - rect.bottom;
			if (cEditTextHeight < cKeyBoardHeight)
				cEditTextPush = cKeyBoardHeight - cEditTextHeight;
		}
	}
	
	private synchronized void pushCEditTextView() {
		initStatusBarHeight();
		// With a push of 540 the content is laid out from -540 to screenHeight - 540, which moves
		// it up by the push while keeping its height.
		if (cEditTextPush != 0)
			rootView.layout(0, -cEditTextPush, screenWidth, screenHeight - cEditTextPush);
	}
	
	private synchronized void showCKeyBoardView() {
		// 未初始化或键盘服务尚未连接时不显示
		if (cTextAttrSet == null || cKeyBoardService == null)
			return;
		initStatusBarHeight();
		// When outsideClose is set, every view in the window gets the touch listener, so a touch
		// outside the field closes the keyboard. The views' own listeners are kept and come back
		// when the keyboard hides.
		if (cTextAttrSet.outsideClose) {
			ViewGroup contentView = (ViewGroup) ((Activity) cETContext).getWindow().getDecorView();
			dispatchOnTouch(contentView);
		}
		// Listeners are attached before this check, so a repeated tap still reaches
		// dispatchOnTouch; its containsKey test keeps the first saved listener.
		if (cKeyBoardService.isShowCKeyBoardView(this))
			return;
		cKeyBoardService.showCKeyBoardView(this, statusBarHeight, finishCallBack);
	}
	
	public void hideCKeyBoardView() {
		// Removing the pending show and push messages stops a delayed tap message from reopening
		// the keyboard or shifting the layout after the hide.
		showHandler.removeMessages(HANDLE_PUSH_CEDITTEXT);
		showHandler.removeMessages(HANDLE_SHOW_CKEYBOARD);
		cKeyBoardService.hideCKeyBoardView();
		// The full-screen layout uses the dimensions cached at measurement, which undoes the
		// shift.
		if (cEditTextPush != 0)
			rootView.layout(0, 0, screenWidth, screenHeight);
		for (Map.Entry<View, OnTouchListener> own : ownTouchListeners.entrySet())
			own.getKey().setOnTouchListener(own.getValue());
		ownTouchListeners.clear();
	}
	
	/**
	 * One listener object is shared by every view in the window; it looks up the view's own
	 * listener by the view.
	 */
	private OnTouchListener	touchListener	= new OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
													OnTouchListener own = ownTouchListeners.get(v);
													// When this field's keyboard is not showing, the
													// view's own listener decides, or the view handles
													// the touch normally.
													if (!cKeyBoardService.isShowCKeyBoardView(CEditTextView.this))
														return own != null && own.onTouch(v, event);
													// A ViewGroup touch or a touch on any view that is
													// not an EditText closes the keyboard; a touch on an
													// EditText, this field included, leaves it open.
													if (v instanceof ViewGroup) {
														hideCKeyBoardView();
														clearFocus();
													} else if (!(v instanceof EditText)) {
														hideCKeyBoardView();
														clearFocus();
													}
													// The view's own listener, if any, gets the event
													// next; otherwise the view handles it normally.
													return own != null && own.onTouch(v, event);
												}
											};
	
	/**
	 * Walks the whole tree below the decor view depth first; the decor view itself gets no
	 * listener.
	 */
	private void dispatchOnTouch(ViewGroup viewGroup) {
		if (viewGroup == null)
			return;
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			// Keeping only the first listener seen stops a second pass from saving the shared
			// listener as a view's own, which would make it call itself on every touch.
			if (!ownTouchListeners.containsKey(view))
				ownTouchListeners.put(view, touchListenerOf(view));
			view.setOnTouchListener(touchListener);
			if (view instanceof ViewGroup)
				dispatchOnTouch((ViewGroup) view);
		}
	}
	
	/** The touch listener a view has; View offers no getter for it. */
	private static OnTouchListener touchListenerOf(View view) {
		// Reads View's private listener holder by reflection; a view without one, or any
		// reflection failure, yields null, and that view then gets no listener back on hide.
		try {
			Field info = View.class.getDeclaredField("mListenerInfo");
			info.setAccessible(true);
			Object listeners = info.get(view);
			if (listeners == null)
				return null;
			Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
			touch.setAccessible(true);
			return (OnTouchListener) touch.get(listeners);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			// Setting TYPE_NULL and then the saved type leaves the input type unchanged; the
			// system keyboard is hidden just after.
			int input = getInputType();							// backup the input type
			setInputType(InputType.TYPE_NULL);
			setInputType(input);								// restore input type
			setCursorVisible(true);
			softInputMode = ((Activity) cETContext).getWindow().getAttributes().softInputMode;
			InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			// Both must be present: cKbdJniLib exists only after the service connects, and
			// cTextAttrSet only after initialize.
			if (cKbdJniLib != null && cTextAttrSet != null) {
				// The native plaintext and the visible mask are cleared together so the length
				// shown matches the stored text.
				if (cTextAttrSet.clearWhenOpenKbd) {
					cKbdJniLib.clearPlaintext();
					updateContent(0);
				}
				showHandler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
				showHandler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
			} else
				showHandler.sendEmptyMessageDelayed(HANDLE_CLEAR_FOCUS, 100);
			ClipboardManager clipboard = (ClipboardManager) cETContext.getSystemService(Context.CLIPBOARD_SERVICE);
			// The current clip is saved and replaced with a new plain-text clip while the field
			// has focus; the saved clip is restored when focus leaves.
			clipData = clipboard.getPrimaryClip();
			ClipData clip = ClipData.newPlainText("", "");
			clipboard.setPrimaryClip(clip);
		} else {
			/* 失去焦点时隐藏系统软键盘 */
			InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			setCursorVisible(false);
			// The service can still be unbound here, for example if focus leaves before the
			// connection completes.
			if (cKeyBoardService != null)
				hideCKeyBoardView();
			((Activity) cETContext).getWindow().setSoftInputMode(softInputMode | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
			if (clipData != null) {
				ClipboardManager clipboard = (ClipboardManager) cETContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(clipData);
				clipData = null;
			}
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Only INVISIBLE is handled here, and only while the field has focus.
		if (visibility == View.INVISIBLE) {
			if (hasFocus()) {
				((Activity) cETContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
				if (cKeyBoardService != null && cKeyBoardService.isShowCKeyBoardView(this))
					hideCKeyBoardView();
				clearFocus();
			}
		}
		super.onVisibilityChanged(changedView, visibility);
	}
	
	/**
	 * Runs on the thread that created the view, so show, shift and focus clearing happen on the UI
	 * thread after their delays.
	 */
	private Handler	showHandler	= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
										case HANDLE_PUSH_CEDITTEXT:
											pushCEditTextView();
											break;
										case HANDLE_SHOW_CKEYBOARD:
											showCKeyBoardView();
											break;
										case HANDLE_CLEAR_FOCUS:
											clearFocus();
											break;
										default:
											break;
									}
								}
							};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Each ACTION_UP posts its own pair of messages; hideCKeyBoardView removes any
				// that are still pending.
				showHandler.sendEmptyMessageDelayed(HANDLE_SHOW_CKEYBOARD, delayCKeyBoard);
				showHandler.sendEmptyMessageDelayed(HANDLE_PUSH_CEDITTEXT, delayCEditText);
				break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is consumed only while this field's keyboard is showing; otherwise it goes on
			// to EditText.
			if (cKeyBoardService != null && cKeyBoardService.isShowCKeyBoardView(this)) {
				cKeyBoardService.hideCKeyBoardView();
				clearFocus();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * These helpers all return false, refusing paste, cut, copy and selection.
	 */
	boolean canPaste() {
		return false;
	}
	
	@Override
	public boolean isSuggestionsEnabled() {
		return false;
	}
	
	boolean canCut() {
		return false;
	}
	
	boolean canCopy() {
		return false;
	}
	
	boolean canSelectAllText() {
		return false;
	}
	
	boolean canSelectText() {
		return false;
	}
	
	boolean textCanBeSelected() {
		return false;
	}
	
	/**
	 * Returning false for every id makes context-menu text actions do nothing.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		return false;
	}
	
	/**
	 * Installed as the selection action-mode callback; onCreateActionMode returns false, so no
	 * selection toolbar is started.
	 */
	private class ActionModeCallBackInterceptor implements ActionMode.Callback {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
	
	private ServiceConnection	cKeyBoardConn		= new ServiceConnection() {
												@Override
												public void onServiceDisconnected(ComponentName name) {
												}// 服务断开时调用的

												@Override
												public void onServiceConnected(ComponentName name, IBinder service) {
													// The binder is cast to the service's own binder
													// type, so the service must live in this process.
													cKeyBoardService = ((CKeyBoardService.CKeyBoardBuild) service).getCKeyBoardService();
													// The attribute set as it is at connection time goes
													// to the service, so setters called earlier take
													// effect here; every forwarding method below waits
													// for this object.
													cKbdJniLib = cKeyBoardService.onInitialize(cTextAttrSet);
												}
											};
	
	/** 屏幕状态广播接收器，接收屏幕关闭的广播 */
	private final BroadcastReceiver	screenStateReceiver	= new BroadcastReceiver() {
															@Override
															public void onReceive(Context context, Intent intent) {
																final String action = intent.getAction();
																// Only screen-off is registered; a focused field
																// then hides its keyboard and drops focus.
																if (Intent.ACTION_SCREEN_OFF.equals(action)) {
																	if (!hasFocus())
																		return;
																	hideCKeyBoardView();
																	clearFocus();
																}
															}
														};
	
	/** 注册屏幕状态接收器 */
	private void registerScreenStateReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		cETContext.registerReceiver(screenStateReceiver, filter);
	}
	
	/** 注销屏幕状态接收器 */
	private void unregisterScreenStateReceiver() {
		cETContext.unregisterReceiver(screenStateReceiver);
	}
	
	public String getCEditTextName() {
		return cEditTextName;
	}
	
	/**
	 * Three outcomes: an exception before initialize, null before the service connects, and an
	 * exception carrying lastError when the native call returns null.
	 */
	public String getValue(String challengeCode) throws Exception {
		if (!hasInitialize)
			throw new Exception(notInitialize);
		if (cKbdJniLib == null)
			return null;
		String value = cKbdJniLib.getCiphertext(challengeCode);
		if (value == null)
			throw new Exception("" + lastError());
		return value;
	}
	
	/**
	 * Same outcomes as getValue, but through the native PIN ciphertext call.
	 */
	public String getPinValue(String challengeCode) throws Exception {
		if (!hasInitialize)
			throw new Exception(notInitialize);
		if (cKbdJniLib == null)
			return null;
		String value = cKbdJniLib.getPinCiphertext(challengeCode);
		if (value == null)
			throw new Exception("" + lastError());
		return value;
	}
	
	/**
	 * The public-key setters return false until the service has connected; after that the native
	 * result is returned.
	 */
	public boolean publicKeyModulus(String modulus) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyModulus(modulus);
	}
	
	public boolean publicKeyDER(String der) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyDER(der);
	}
	
	public boolean publicKeyBlob(String blob) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyBlob(blob);
	}
	
	public boolean publicKeyAppModulus(String modulus) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyAppModulus(modulus);
	}
	
	public boolean publicKeyAppDER(String der) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyAppDER(der);
	}
	
	public boolean publicKeyAppBlob(String blob) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyAppBlob(blob);
	}
	
	public boolean publicKeyECC(String pubX, String pubY) {
		if (cKbdJniLib == null)
			return false;
		
		return cKbdJniLib.publicKeyECC(pubX, pubY);
	}
	
	/**
	 * Returns -1 until the service has connected.
	 */
	public short verify() {
		if (cKbdJniLib == null)
			return -1;
		
		return cKbdJniLib.verify();
	}
	
	/****************************** common interface *************************************/
	public void clear() {
		// Nothing is cleared before the service connects, not even the visible text.
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.clearPlaintext();
		setText("");
		setSelection(0);
	}
	
	public short getLength() {
		if (cKbdJniLib == null)
			return 0;
		return cKbdJniLib.getPlaitextLen();
	}
	
	public long getVersion() {
		if (cKbdJniLib == null)
			return 0L;
		return cKbdJniLib.getVersion();
	}
	
	/**
	 * Returns 'W' until the service has connected.
	 */
	public char getComplexDegree() {
		if (cKbdJniLib == null)
			return 'W';
		return cKbdJniLib.getComplexDegree();
	}
	
	public String lastError() {
		if (cKbdJniLib == null)
			return null;
		return cKbdJniLib.lastError();
	}
	
	public void setChallengeCode(byte[] code) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setChallengeCode(code);
	}
	
	public byte[] getEncryptedPinCode() {
		if (cKbdJniLib == null)
			return null;
		return cKbdJniLib.getEncryptedPinCode();
	}
	
	public void setCalcFactor(String calcFactor) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setCalcFactor(calcFactor);
	}
	
	/**
	 * The setters from here that store into cTextAttrSet keep their value for the service
	 * connection; those that do not, such as setMode and setAlgorithmCode, have no effect before
	 * connection.
	 */
	public void setContentType(short contentType) {
		cTextAttrSet.contentType = contentType;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setContentType(contentType);
	}
	
	public void setSoftkbdType(short softkbdType) {
		cTextAttrSet.softkbdType = softkbdType;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdType(softkbdType);
	}
	
	public void setSoftkbdStype(short softkbdStype) {
		cTextAttrSet.softkbdStype = softkbdStype;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdStyle(softkbdStype);
	}
	
	public void setSoftkbdMode(short softkbdMode) {
		cTextAttrSet.softkbdMode = softkbdMode;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setKbdMode(softkbdMode);
	}
	
	public void setAccepts(String accepts) {
		cTextAttrSet.accepts = accepts;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setAccepts(accepts);
	}
	
	public void setMaxLength(short maxlength) {
		cTextAttrSet.maxLength = maxlength;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setMaxLength(maxlength);
	}
	
	public void setMinLength(short minlength) {
		cTextAttrSet.minLength = minlength;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setMinLength(minlength);
	}
	
	public void setMode(short mode) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setMode(mode);
	}
	
	public void setAlgorithmCode(String algorithmCode) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setAlgorithmCode(algorithmCode);
	}
	
	public void setHashRandom(String random) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setHashRandom(random);
	}
	
	public void setDictionaryFilter(String filter) {
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setDictionaryFilter(filter);
	}
	
	public String getMeasureValue() {
		if (cKbdJniLib == null)
			return null;
		return cKbdJniLib.getMeasureValue();
	}
	
	public void setFinishMode(short finishMode) {
		cTextAttrSet.finishMode = finishMode;
		if (cKbdJniLib == null)
			return;
		cKbdJniLib.setFinishMode(finishMode);
	}
	
	/**
	 * @param scaleX X轴上压制比例
	 * @param scaleY Y轴上压制比例
	 */
	public void setZoomOut(float scaleX, float scaleY) {
		// Only stored in the attribute set and not passed to the native object, so the values
		// reach the service only through the set handed over at connection.
		cTextAttrSet.isZoomOut = true;
		cTextAttrSet.zoomOutScaleX = scaleX;
		cTextAttrSet.zoomOutScaleY = scaleY;
	}
}
