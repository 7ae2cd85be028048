/*
 * Wraps one native keyboard session behind an integer handle. The constructor creates the session
 * and stores the handle, and nearly every public method passes that handle to a private native
 * method, returning its result unchanged. The methods fall into groups: drawing-surface lifecycle
 * calls for the main, pop, pop-top and input surfaces; touch forwarding; public-key import; input
 * rules; and reading the encrypted or measured content. Two methods use no handle:
 * getStringMessages and the static isRoot check, which starts a su process.
 */
package cn.zalreria.iprotect.plugin;

import java.io.DataOutputStream;

public class CKbdJniLib {
	static {
		// Runs once at class initialization, so every native method below binds to this library;
		// if it cannot be loaded, initializing the class throws UnsatisfiedLinkError and no
		// instance can be built.
		System.loadLibrary("iProtectPAB");
	}
	
	/**
	 * The int returned here becomes kbd_handle, and every other native call except
	 * getNativeMessages takes it back as its first argument.
	 */
	private native int createNativeSession(String cKbdName);					// 创建软键盘
	private native void destroyNativeSession(int handle);					// 销毁软键盘
	private native void setNativeSurfaceCreated(int handle);				// onSurfaceCreated
	private native void setNativeDrawFrame(int handle);						// onDrawFrame
	private native void setNativeSurfaceChanged(int handle, int width, int height, int rotation);	// onSurfaceChanged
	private native void setNativeSurfaceClose(int handle);					// 控件关闭时，释放资源
	
	private native void setNativePopSurfaceCreated(int handle);		
	private native void setNativePopDrawFrame(int handle, boolean isShow);	
	private native void setNativePopSurfaceChanged(int handle, int width, int height);
	private native void setNativePopTopSurfaceCreated(int handle);		
	private native void setNativePopTopDrawFrame(int handle);	
	private native void setNativePopTopSurfaceChanged(int handle, int width, int height);	
	
	private native void setNativeInputSurfaceCreated(int handle);	
	private native void setNativeInputDrawFrame(int handle);	
	private native void setNativeInputSurfaceChanged(int handle, int width, int height);	

	/**
	 * Its int result is the return value of touchEvent, unchanged.
	 */
	private native int setNativeTouchPos(int handle, int touchType, float x, float y);	// onTouch

	/**
	 * Each key import reports success as a boolean, and the public wrappers hand that boolean
	 * straight back to the caller.
	 */
	private native boolean setNativePublicKeyAppModulus(int handle, String keyModulus);				//导入应用公钥Modulus
	private native boolean setNativePublicKeyAppDER(int handle, String keyDer);						//导入应用公钥DER
	private native boolean setNativePublicKeyAppBlob(int handle, String keyBlob);					//导入应用公钥Blob
	private native boolean setNativePublicKeyModulus(int handle, String keyModulus);				//导入服务器端公钥Modulus
	private native boolean setNativePublicKeyDER(int handle, String keyDer);						//导入服务器端公钥DER
	private native boolean setNativePublicKeyBlob(int handle, String keyBlob);
	private native boolean setNativePublicKeyECC(int handle, String x_ecc, String y_ecc);			//导入公钥ECC
	private native void setNativeAccepts(int handle, String accepts);								// 设置控件输入规则
	private native void setNativeMaxLength(int handle, short maxlength);							// 设置控件输入内容最大长度
	private native void setNativeMinLength(int handle, short minlength);							// 设置控件输入内容最小长度
	private native void setNativeKbdRandom(int handle, boolean isRandom);							// 设置是否需要随机功能
	private native void setNativeKbdVibrator(int handle, boolean kbdVibrator);						// 设置按键震动属性
	private native boolean getNativeKbdVibrator(int handle);							// 获取按键震动设置属性


	private native short getNativeContentLen(int handle); 										// 获取控件内容长度
	private native String getNativeContent(int handle, String timeStamp);							// 提交控件内容getValue
	private native String getNativePinContent(int handle, String timeStamp);						// 提交控件内容getPinValue
	private native int	clearNativePlaintext(int handle); 										// 清空用户输入值
	private native char getNativeDegree(int handle);												// 获取控件复杂度
	private native long getNativeVersion(int handle);												// 获取控件版本号
	private native short getNativeVerify(int handle);												// 控件校验
	private native void setNativeContentType(int handle, int contentType);						// 设置控件内容属性
	private native void setNativeKbdType(int handle, short type);									// 设置控件软键盘类型
	private native void setNativeKbdStyle(int handle, short type);									// 设置控件软键盘风格
	private native void setNativeKbdMode(int handle, short mode);									// 设置控件软键盘模式
	private native String getNativeLastError(int handle);											// 获取错误信息
	private native void setNativeChallengeCode(int handle, byte[] challenge_code);				// 设置挑战码
	private native byte[] getNativeEncryptedPinCode(int handle);									// 获取安全键盘PIN密文
	private native void setNativeKbdFactor(int handle, String factor);							// 安全键盘设置PIN密文算法系数
	private native String getNativeMeasureValue(int handle); 										// 获取控件强度检测值
	/**
	 * The only native call with no handle, so its messages are not tied to this instance's
	 * session.
	 */
	private native String[] getNativeMessages();													// 获取控件异步消息
	private native void setNativeMode(int handle, short mode);									// 设置控件属性
	private native void setNativeAlgorithmCode(int handle, String algorithmcode);					//设置控件算法因子
	private native void setNativeHashRandom(int handle, String hashRandom);						//设置哈希随机数
	private native void setNativeDictionaryFilter(int handle, String dictfilter);					//配置字典验证规则
	private native void setNativePopMode(int handle, boolean mode);									// 设置软键盘弹窗模式
	private native void setNativeSwitchMode(int handle, short mode);									// 设置安全键盘软键盘切换模式
	private native void setNativeFinishMode(int handle, short mode);									//设置输入完成控制模式

	/**
	 * Holds -1 only until the constructor stores the result of createNativeSession. CKeyBoard
	 * reads this field directly to build its broadcast action names, so changing it later would
	 * break the match between sender and receiver.
	 */
	public int 			kbd_handle = -1;
	/**
	 * Set from the constructor argument; none of the native calls read this copy.
	 */
	public String 			kbd_name = null;
	/**
	 * Only setSurfaceCreated sets this flag, and nothing in this class clears it again, not even
	 * destroy or setSurfaceClose.
	 */
	public boolean			isInitialized = false;

	/**
	 * Creates the native session before recording the name, so the handle exists as soon as the
	 * object does.
	 */
	public CKbdJniLib(String cKbdName) {
		kbd_handle = createNativeSession(cKbdName);
		this.kbd_name = cKbdName;
	}
	
	/**
	 * Releases the native session but leaves kbd_handle holding the old value.
	 */
	public void destroy() {
		destroyNativeSession(kbd_handle);
	}
	
	/**
	 * The flag is raised before the native call, so it is already true while the native surface
	 * setup runs.
	 */
	public void setSurfaceCreated() {
		isInitialized = true;
		setNativeSurfaceCreated(kbd_handle);
	}
	
	public void setDrawFrame() {
		setNativeDrawFrame(kbd_handle);
	}

	public void setSurfaceChanged(int width, int height, int rotation) {
		setNativeSurfaceChanged(kbd_handle, width, height, rotation);
	}

	public void setSurfaceClose() {
		setNativeSurfaceClose(kbd_handle);
	}

	public void setPopSurfaceCreated() {
		setNativePopSurfaceCreated(kbd_handle);
	}

	/**
	 * The boolean passes through unchanged as the native isShow argument.
	 */
	public void setPopDrawFrame(boolean isOutRange) {
		setNativePopDrawFrame(kbd_handle, isOutRange);
	}

	public void setPopSurfaceChanged(int width, int height) {
		setNativePopSurfaceChanged(kbd_handle, width, height);
	}

	public void setPopTopSurfaceCreated() {
		setNativePopTopSurfaceCreated(kbd_handle);
	}

	public void setPopTopDrawFrame() {
		setNativePopTopDrawFrame(kbd_handle);
	}

	public void setPopTopSurfaceChanged(int width, int height) {
		setNativePopTopSurfaceChanged(kbd_handle, width, height);
	}

	public void setInputSurfaceCreated() {
		setNativeInputSurfaceCreated(kbd_handle);
	}

	public void setInputDrawFrame() {
		setNativeInputDrawFrame(kbd_handle);
	}

	public void setInputSurfaceChanged(int width, int height) {
		setNativeInputSurfaceChanged(kbd_handle, width, height);
	}

	/**
	 * Forwards the event type and coordinates as given, with no scaling or checks on this side.
	 */
	public int touchEvent(int eventType, float x, float y) {
		return setNativeTouchPos(kbd_handle, eventType, x, y);
	}

	public boolean publicKeyAppModulus(String publicKeyModulus) {
		return setNativePublicKeyAppModulus(kbd_handle, publicKeyModulus);
	}

	public boolean publicKeyAppDER(String publicKeyDER) {
		return setNativePublicKeyAppDER(kbd_handle, publicKeyDER);
	}

	public boolean publicKeyAppBlob(String publicKeyBlob) {
		return setNativePublicKeyAppBlob(kbd_handle, publicKeyBlob);
	}

	public boolean publicKeyModulus(String publicKeyModulus) {
		return setNativePublicKeyModulus(kbd_handle, publicKeyModulus);
	}

	public boolean publicKeyDER(String publicKeyDER) {
		return setNativePublicKeyDER(kbd_handle, publicKeyDER);
	}

	public boolean publicKeyBlob(String publicKeyBlob) {
		return setNativePublicKeyBlob(kbd_handle, publicKeyBlob);
	}

	public boolean publicKeyECC(String x_ecc, String y_ecc) {
		return setNativePublicKeyECC(kbd_handle, x_ecc, y_ecc);
	}

	public void setAccepts(String accepts) {
		setNativeAccepts(kbd_handle, accepts);
	}

	public void setMinLength(short minlength) {
		setNativeMinLength(kbd_handle, minlength);
	}

	public void setMaxLength(short maxlength) {
		setNativeMaxLength(kbd_handle, maxlength);
	}

	public void setKbdRandom(boolean isRandom) {
		setNativeKbdRandom(kbd_handle, isRandom);
	}

	public void setKbdVibrator(boolean kbdVibrator) {
		setNativeKbdVibrator(kbd_handle, kbdVibrator);
	}
	
	public boolean getKbdVibrator() {
		return getNativeKbdVibrator(kbd_handle);
	}

	/**
	 * Returns the native content length, which CKeyBoard also attaches to every message it
	 * forwards to its state callback.
	 */
	public short getPlaitextLen() {
		return getNativeContentLen(kbd_handle);
	}

	/**
	 * The caller's timeStamp goes to the native call together with the handle, and the returned
	 * string is passed back as is.
	 */
	public String getCiphertext(String timeStamp) {
		return getNativeContent(kbd_handle, timeStamp);
	}

	public String getPinCiphertext(String timeStamp) {
		return getNativePinContent(kbd_handle, timeStamp);
	}

	public int clearPlaintext() {
		return clearNativePlaintext(kbd_handle);
	}

	public char getComplexDegree() {
		return getNativeDegree(kbd_handle);
	}

	public long getVersion() {
		return getNativeVersion(kbd_handle);
	}

	/**
	 * Returns the same value as the public kbd_handle field; CKeyBoard's receiver compares
	 * incoming handles against it.
	 */
	public int getNativeHandle() {
		return kbd_handle;
	}

	public short verify() {
		return this.getNativeVerify(this.kbd_handle);
	}

	public void setContentType(int contentType) {
		setNativeContentType(kbd_handle, contentType);
	}

	public void setKbdType(short kbdType) {
		setNativeKbdType(kbd_handle, kbdType);
	}

	public void setKbdStyle(short type) {
		setNativeKbdStyle(kbd_handle, type);
	}

	public void setKbdMode(short mode) {
		setNativeKbdMode(this.kbd_handle, mode);
	}

	public String lastError() {
		return this.getNativeLastError(this.kbd_handle);
	}

	/**
	 * The byte array goes to native code as given, with no copy or length check here.
	 */
	public void setChallengeCode(byte[] challenge_code) {
		this.setNativeChallengeCode(this.kbd_handle, challenge_code);
	}

	public void setCalcFactor(String factor) {
		setNativeKbdFactor(this.kbd_handle, factor);
	}

	public byte[] getEncryptedPinCode() {
		return this.getNativeEncryptedPinCode(this.kbd_handle);
	}

	public String getMeasureValue() {
		return this.getNativeMeasureValue(this.kbd_handle);
	}

	/**
	 * Ignores kbd_handle, so every instance reaches the same native message call.
	 */
	public String[] getStringMessages() {
		return this.getNativeMessages();
	}

	public void setMode(short mode) {
		setNativeMode(this.kbd_handle, mode);
	}

	public void setAlgorithmCode(String algorithm_code) {
		setNativeAlgorithmCode(this.kbd_handle, algorithm_code);
	}
	
	public void setHashRandom(String hash_random) {
		setNativeHashRandom(this.kbd_handle, hash_random);
	}
	
	public void setDictionaryFilter(String dictFilter) {
		setNativeDictionaryFilter(this.kbd_handle, dictFilter);
	}

	public void setPopMode(boolean popFlag) {
		setNativePopMode(this.kbd_handle, popFlag);
	}

	public void setSwitchMode(short modeFlag) {
		setNativeSwitchMode(this.kbd_handle, modeFlag);
	}

	public void setFinishMode(short modeFlag) {
		setNativeFinishMode(this.kbd_handle, modeFlag);
	}

	/**
	 * Public entry to the root probe; it needs no session and no loaded handle.
	 */
	public static boolean isRoot() {
		return checkRoot();
	}

	/**
	 * Runs su, writes "exit" to its input and waits, returning true only when the process exits
	 * with code 0. Because the method is static and synchronized, concurrent checks run one at a
	 * time on the class lock. Any exception, such as an IOException when su cannot be started or
	 * an interrupted wait, gives false.
	 */
	private synchronized static boolean checkRoot() {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// The newline-terminated exit command makes the shell end, so the waitFor below can
			// return.
			os.writeBytes("exit\n");
			os.flush();
			// Blocks the calling thread until su terminates.
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
