/*
 * Controls one named secure keyboard built on a CKbdJniLib session. initCSoftKeyBoard must run
 * first: it stores the attribute set, pushes it into the native session and sets the initial flag,
 * and most later calls return null, false, 0 or -1 without reaching native code until then.
 * openCKbd starts CKbdActivity with a bundle built from the attributes and registers a local
 * broadcast receiver for that handle. closeCKbd broadcasts a close command and unregisters the
 * receiver. The receiver forwards each matching message, together with the current content length,
 * to an optional state callback.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CKeyBoard {

	/**
	 * Both action names get "_" plus the native handle appended, so handle 5 gives
	 * "CKBD.ACTION_EDIT.HANDLE_5" for commands sent out and "CET.ACTION_EDIT.HANDLE_5" for
	 * messages coming back, keeping keyboards with different handles apart.
	 */
	private String CKBD_RECEIVED = "CKBD.ACTION_EDIT.HANDLE";		// 广播  CKeyBoard 发送给  CET
	private String CET_RECEIVED 	= "CET.ACTION_EDIT.HANDLE";		// 广播  CET 发送给 CKeyBoard

	private CKbdJniLib		ckbd = null;							// 本地Native代码 控制对象
	/**
	 * Kept here as well as sent to native code, because createKbdAttrSet puts this copy into the
	 * bundle.
	 */
	private boolean			popMode = true;							// 模式 是否以对话框方式展现
	private Context 		context;
	/**
	 * Stays null until initCSoftKeyBoard runs, so createKbdAttrSet, setMaskChar, getMaskChar,
	 * setVibrator and setZoomOut must only be called after a successful initialization.
	 */
	private CEditTextAttrSet attrSet;								// 设置的属性值
	private CEditTextReceiver infoReceiver = null;					// 消息接受者
	/**
	 * Set true only by a successful initCSoftKeyBoard and never cleared, even by destroy.
	 */
	private boolean			initial = false;
	private String 			cKbdName = null;						// 控件名字
	private CKeyBoardStateInterface ckbdStateInterface = null;		// 控件异步消息接口
	private String ckbdStateFuncName = null;						// 控件异步消息接口方法名

	/**
	 * The native session is created here, before any attributes exist, so the handle used in
	 * broadcast names is fixed from the start.
	 */
	public CKeyBoard(Context ctx, String cKbdName) {
		context = ctx;
		this.cKbdName = cKbdName;
		ckbd = new CKbdJniLib(cKbdName);
	}

	/*
	 * 初始化接口
	 */
	public boolean initCSoftKeyBoard(CEditTextAttrSet attr) {
		// A null attribute set leaves initial unchanged, so every guarded method stays inert.
		if(attr == null) {
			return false;
		}
		this.attrSet = attr;
		// Overwrites the caller's name field so the bundle's "cEditTextName" always equals this
		// keyboard's name.
		this.attrSet.name = this.cKbdName;
		// Pushes each keyboard setting into the native session; the individual setters below can
		// change them again afterwards.
		ckbd.setKbdType(attr.softkbdType);
		ckbd.setKbdStyle(attr.softkbdStype);
		ckbd.setAccepts(attr.accepts);
		ckbd.setMaxLength(attr.maxLength);
		ckbd.setMinLength(attr.minLength);
		ckbd.setKbdRandom(attr.kbdRandom);
		ckbd.setContentType(attr.contentType);
		ckbd.setKbdMode(attr.softkbdMode);
		ckbd.setSwitchMode(attr.switchMode);
		this.initial = true;
		return true;
	}

	/**
	 * Returns early when a receiver already exists, so repeated openCKbd calls or "OpenInfo"
	 * messages never register a second receiver.
	 */
	private void onStartActivity() {
		if(this.infoReceiver != null) {
			return;
		}
		String receivedActionPrex = CET_RECEIVED + "_" + ckbd.kbd_handle;
		this.infoReceiver = new CEditTextReceiver();

		IntentFilter iF = new IntentFilter();
		iF.addAction(receivedActionPrex);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.registerReceiver(this.infoReceiver, iF);
	}

	/**
	 * Does nothing when no receiver is registered, so closeCKbd, destroy and a "CloseInfo" message
	 * can overlap without error.
	 */
	private void onCloseActivity() {
		if(this.infoReceiver == null) {
			return;
		}

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.unregisterReceiver(this.infoReceiver);
		this.infoReceiver = null;
	}

	/*
	 * 创建设置属性
	 */
	public Bundle createKbdAttrSet() {
		Bundle bundle = new Bundle();
		bundle.putString("cEditTextName", this.attrSet.name);
		bundle.putBoolean("kbdVibrator", this.attrSet.kbdVibrator);
		// Adding an empty string turns the char into a one-character String for the bundle.
		bundle.putString("maskStr", this.attrSet.maskChar + "");
		bundle.putInt("textColor", this.attrSet.textColor);
		bundle.putShort("softkbdView", this.attrSet.softkbdView);
		bundle.putShort("softkbdType", this.attrSet.softkbdType);
		bundle.putBoolean("popMode", this.popMode);
		bundle.putBoolean("isZoomOut", this.attrSet.isZoomOut);
		bundle.putFloat("zoomOutScaleX", this.attrSet.zoomOutScaleX);
		bundle.putFloat("zoomOutScaleY", this.attrSet.zoomOutScaleY);
		return bundle;
	}

	/*
	 * 弹出软键盘弹出对话框
	 */
	public void openCKbd() {
		if(!this.initial) {
			return;
		}
		// The activity is started before the receiver is registered; both steps are skipped when
		// the keyboard is not initialized.
		Intent intent = new Intent(context, CKbdActivity.class);
		intent.putExtras(createKbdAttrSet());
		context.startActivity(intent);
		onStartActivity();
	}

	/**
	 * Unlike openCKbd, this neither checks initial nor registers a receiver; the caller gets the
	 * outcome through its own activity result under requestCode.
	 */
	public void openCkbdForPay(Activity activity, int requestCode){
		Intent intent =new Intent();
		intent.setClass(activity, CKbdForPayActivity.class);
		intent.putExtras(createKbdAttrSet());
		activity.startActivityForResult(intent,requestCode);
	}

	/*
	 * 关闭软键盘
	 */
	public void closeCKbd() {
		if(!this.initial) {
			return;
		}
		Intent intent = new Intent();
		// Builds the command action from the same handle suffix that the opened activity is
		// expected to listen on.
		String sendActionPrex = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
		intent.setAction(sendActionPrex);

		intent.putExtra("CKbdHandle", ckbd.kbd_handle);
		intent.putExtra("CKbdCommand", "close");

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(intent);
		// Unregisters only after the close command has been sent.
		onCloseActivity();
	}

	/*
	 * 销毁 软键盘
	 */
	public void destroy() {
		// The receiver of an opened keyboard is unregistered with the native session.
		onCloseActivity();
		ckbd.destroy();
	}

	/**
	 * 设置控件状态回调接口，用于传递控件状态变化
	 *
	 * @param cKeyBoardStateInterface
	 */
	public void setStateInterface(CKeyBoardStateInterface cKeyBoardStateInterface){
		// Read on each received message; while it is null, messages are handled but not forwarded.
		this.ckbdStateInterface = cKeyBoardStateInterface;
	}

	/**
	 * 设置回调时传递的方法名
	 *
	 * @param webViewStateFuncName
	 */
	public void setWebViewStateFuncName(String webViewStateFuncName){
		// Passed as the first argument of every receive callback.
		this.ckbdStateFuncName = webViewStateFuncName;
	}

	/*
	 * 读取软键盘密文
	 */
	public String getValue(String timeStamp) {
		// The guarded methods share one pattern: before initialization they return a neutral value
		// (null for strings and arrays, false for key imports, 0 for lengths and versions) instead
		// of calling native code.
		if(!this.initial) {
			return null;
		}
		return ckbd.getCiphertext(timeStamp);
	}

	/*
	 * 读取软键盘PIN密文
	 */
	public String getPinValue(String timeStamp) {
		if(!this.initial) {
			return null;
		}
		return ckbd.getPinCiphertext(timeStamp);
	}

	/*
	 * 导入公钥
	 */
	public boolean publicKeyModulus(String publicKeyModulus) {
		if(!this.initial) {
			return false;
		}
		return ckbd.publicKeyModulus(publicKeyModulus);
	}

	public boolean publicKeyDER(String publicKeyDER) {
		if(!this.initial) {
			return false;
		}
		return ckbd.publicKeyDER(publicKeyDER);
	}

	public boolean publicKeyBlob(String publicKeyBlob) {
		if(!this.initial) {
			return false;
		}
		return ckbd.publicKeyBlob(publicKeyBlob);
	}

	/*
	 * 导入应用公钥
	 */
	public boolean publicKeyAppModulus(String publicKeyModulus) {
		if(!this.initial) {
			return false;
		}
		return ckbd.publicKeyAppModulus(publicKeyModulus);
	}

	public boolean publicKeyAppDER(String publicKeyDER) {
		if(!this.initial) {
			return false;
		}
		return ckbd.publicKeyAppDER(publicKeyDER);
	}

	public boolean publicKeyAppBlob(String publicKeyBlob) {
		if(!this.initial) {
			return false;
		}
		return ckbd.publicKeyAppBlob(publicKeyBlob);
	}

	/*
	 * 导入ECC公钥
	 */
	public boolean publicKeyECC(String x_ecc, String y_ecc) {
		// This import has no initial check and reaches native code even before initCSoftKeyBoard.
		return ckbd.publicKeyECC(x_ecc, y_ecc);
	}

	public short verify() {
		if(!this.initial) {
			// Before initialization this returns -1 rather than a native verification result.
			return -1;
		}
		return ckbd.verify();
	}

	public void clear() {
		if(!this.initial) {
			return;
		}
		// The int status from the native clear is dropped.
		ckbd.clearPlaintext();
	}

	public short getLength() {
		if(!this.initial) {
			return 0;
		}
		return ckbd.getPlaitextLen();
	}

	public long getVersion() {
		if(!this.initial) {
			return 0;
		}
		return ckbd.getVersion();
	}

	public char getComplexDegree() {
		if(!this.initial) {
			return 0;
		}
		return ckbd.getComplexDegree();
	}

	/*
	 * 控件错误信息
	 */
	public String lastError() {
		if(!this.initial) {
			return null;
		}
		return ckbd.lastError();
	}

	public void setChallengeCode(byte[] challenge_code) {
		if(!this.initial) {
			return;
		}
		ckbd.setChallengeCode(challenge_code);
	}

	/*
	 * 控件获取 PIN 加密数据
	 */
	public byte[] getEncryptedPinCode() {
		if(!this.initial) {
			return null;
		}
		return ckbd.getEncryptedPinCode();
	}

	/*
	 * 控件 PIN 加密算法 系数
	 */
	public void setCalcFactor(String factor) {
		if(!this.initial) {
			return;
		}
		ckbd.setCalcFactor(factor);
	}

	/*
	 * 控件内容属性
	 */
	public void setContentType(int contentType) {
		if(!this.initial) {
			return;
		}
		ckbd.setContentType(contentType);
	}

	/*
	 * 控件软件盘类型
	 */
	public void setSoftkbdType(short softkbdType) {
		if(!this.initial) {
			return;
		}
		ckbd.setKbdType(softkbdType);
	}

	/*
	 * 软键盘显示方式
	 */
	public void setSoftkbdStyle(short softkbdStype) {
		if(!this.initial) {
			return;
		}
		ckbd.setKbdStyle(softkbdStype);
	}

	/*
	 * 软件盘显示类型
	 */
	public void setSoftkbdView(short softkbdView) {
		if(!this.initial) {
			return;
		}
		// Changes only the stored attribute, which takes effect the next time a bundle is built,
		// that is on the next open.
		this.attrSet.softkbdView = softkbdView;
	}

	/*
	 * 软键盘模式
	 */
	public void setSoftkbdMode(short softkbdMode) {
		if(!this.initial) {
			return;
		}
		ckbd.setKbdMode(softkbdMode);
	}

	/*
	 * 设置允许输入字符
	 */
	public void setAccepts(String accepts) {
		if(!this.initial) {
			return;
		}
		ckbd.setAccepts(accepts);
	}

	/*
	 * 设置允许最大输入长度
	 */
	public void setMaxLength(short maxlength) {
		if(!this.initial) {
			return;
		}
		ckbd.setMaxLength(maxlength);
	}

	/*
	 * 设置允许最小输入长度
	 */
	public void setMinLength(short minlength) {
		if(!this.initial) {
			return;
		}
		ckbd.setMinLength(minlength);
	}

	/*
	 * 控制属性
	 */
	public void setMode(short mode) {
		if(!this.initial) {
			return;
		}
		ckbd.setMode(mode);
	}

	/*
	 * 设置算法因子
	 */
	public void setAlgorithmCode(String algorithm_code) {
		// This method and the later setters for hash random, dictionary filter, pop mode, random
		// layout, finish mode and switch mode, plus getMeasureValue, have no initial check and
		// call native code at once.
		ckbd.setAlgorithmCode(algorithm_code);
	}

	public void setHashRandom(String hash_random) {
		ckbd.setHashRandom(hash_random);
	}

	public void setDictionaryFilter(String dictFilter) {
		ckbd.setDictionaryFilter(dictFilter);
	}

	/*
	 * 接受广播ID
	 */
	public String getReceiverAction() {
		// Returns exactly the action string the receiver filters on, so other components can
		// broadcast to this keyboard.
		return CET_RECEIVED + "_" + ckbd.kbd_handle;
	}

	/*
	 * 获取强度值
	 */
	public String getMeasureValue() {
		return ckbd.getMeasureValue();
	}

	/*
	 * 设置模式 对话框 或 屏幕内输入框
	 */
	public void setPopMode(boolean mode) {
		// Updates both the local copy used in the bundle and the native setting.
		this.popMode = mode;
		ckbd.setPopMode(mode);
	}

	/*
	 * 设置随机值
	 */
	public void setSoftkbdRandom(boolean isRandom) {
		ckbd.setKbdRandom(isRandom);
	}

	/*
	 * 设置输入完成控制模式
	 */
	public void setFinishMode(short mode) {
		ckbd.setFinishMode(mode);
	}

    /*
     * 设置掩码字符
     */
    public void setMaskChar(char maskChar) {
        this.attrSet.maskChar = maskChar;
    }

    public char getMaskChar() {
        return this.attrSet.maskChar;
    }

    /*
     * 设置震动
     */
    public void setVibrator(boolean flag) {
        this.attrSet.kbdVibrator = flag;
    }

    /*
     * 设置安全键盘软键盘切换模式
     */
    public void setSwitchMode(short switchMode) {
        ckbd.setSwitchMode(switchMode);
    }

	/**
	 * 设置是否需要缩放输入框
	 */
	public void setZoomOut(float scaleX, float scaleY){
		// Also switches zooming on, and nothing here switches it off again.
		this.attrSet.isZoomOut = true;
		this.attrSet.zoomOutScaleX = scaleX;
		this.attrSet.zoomOutScaleY = scaleY;
	}

	/**
	 * 消息接受者
	 */
	private class CEditTextReceiver extends BroadcastReceiver {

		/**
		 * Scratch fields overwritten on every onReceive call.
		 */
		int kbdHandle;
		String cKbdInfo;

		String receiverHandle;
		String updateInfo;
		String closeInfo;
		String openInfo;

		public CEditTextReceiver() {
			// The action is fixed when the receiver is built; a receiver is only built while the
			// handle is already set.
			this.receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;

			updateInfo = "UpdateInfo";
			closeInfo = "CloseInfo";
			openInfo = "OpenInfo";
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Drops broadcasts for other keyboards before any extra is read.
			if (!intent.getAction().equals(this.receiverHandle)) {
				return;
			}

			// A missing handle extra reads as -1, so such a message is accepted only if this
			// session's handle is itself -1.
			kbdHandle = intent.getIntExtra("CKbdHandle", -1);

			if(kbdHandle != ckbd.getNativeHandle()) {
				return;
			}

			cKbdInfo = intent.getStringExtra("CKbdInfo");
			if(cKbdInfo == null) {
				return;
			}
			// Both sides are lower-cased, so "closeinfo" and "CLOSEINFO" both match "CloseInfo".
			if(cKbdInfo.toLowerCase().compareTo(this.updateInfo.toLowerCase()) == 0) {

			}
			// Unregisters this receiver, yet the callback below still runs for this last message.
			if(cKbdInfo.toLowerCase().compareTo(this.closeInfo.toLowerCase()) == 0) {
				onCloseActivity();
			}

			if(cKbdInfo.toLowerCase().compareTo(this.openInfo.toLowerCase()) == 0) {
				onStartActivity();
			}
			// Every message that passes the checks, including ones that match none of the three
			// names, is forwarded with the current content length.
			if(ckbdStateInterface != null) {
				ckbdStateInterface.receive(ckbdStateFuncName, cKbdName, cKbdInfo, ckbd.getPlaitextLen());
			}
		}
	}
}
