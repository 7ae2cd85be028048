package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.view.CircleView;

/**
 * CPayEditText <br/>
 * <p>function description：</p>
 * <pre>
 * 自定义一个密码输入框
 * 内部使用CEditText做输入
 * 上层以圆点显示已输入的位数
 * </pre>
 */
public class CPayEditText extends RelativeLayout {

	/**
	 * Kept only to build child views; each init step creates its views from this context.
	 */
	private Context context;
	/* 显示输入圆点的LinearLayout */
	private LinearLayout linearLayout;
	/* 圆点数组 */
	private CircleView circleViews[];
	/* 输入框 */
	private CEditText cEditText;
	/* default is six input*/
	private int inputNumber = 6;

	/**
	 * Instantiates a new C pay edit text.
	 *
	 * @param context the context
	 */
	public CPayEditText(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new C pay edit text.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public CPayEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Instantiates a new C pay edit text.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public CPayEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Initialize.
	 *
	 * @param pSettings the settings(attribute set)
	 * @param backgroundDrawable  the background drawable of the input and the circle layout
	 * @param passLength the pass length
	 * @param passColor the pass color(the input circle)
	 * @param passCircleRadius the pass circle radius
	 * @param splitLineWidth the split line width
	 * @param splitLineColor the split line color
	 * @return true
	 */
	public boolean initialize(CEditTextAttrSet pSettings,
							  int backgroundDrawable,
							  int passLength,
							  int passColor,
							  int passCircleRadius,
							  float splitLineWidth,
							  int splitLineColor
			) {

		// 初始化edittext
		initEdit(pSettings,backgroundDrawable);

        // 初始化样式
		initStyle(backgroundDrawable, passLength,
				passColor,passCircleRadius,splitLineWidth,splitLineColor);

		// Always true; failures in the inner edit box are not reported here.
		return true;
	}

	/**
	 * 初始化样式.
	 */
	private void initStyle(int backgroundDrawable,
						   int passLength,
						   int passColor,
						   int passCircleRadius,
						   float splitLineWidth,
						   int splitLineColor) {
		// The dot count and the edit box's max length both follow passLength.
		inputNumber = passLength;
		cEditText.setMaxLength((short)passLength);
		initShowInput(backgroundDrawable,passColor,
				passCircleRadius,splitLineWidth,splitLineColor);
	}

	/**
	 * 初始化edittext.
	 */
	private void initEdit(CEditTextAttrSet attrSet,int backgroundDrawable) {

		// Added first, so the dot layer added later in initShowInput is drawn above it and covers
		// the typed text.
		cEditText = new CEditText(context);
		cEditText.initialize(attrSet);
		cEditText.setMaxLength((short)inputNumber);
		cEditText.setBackgroundResource(backgroundDrawable);
		// Zero text size keeps typed characters from being drawn; the dots show only how many
		// there are.
		cEditText.setTextSize(0);
		cEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the dots always follow the current text length.
				initDatas(s);
			}
		});

		LayoutParams editTextParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		editTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(cEditText, editTextParams);
	}

	/**
	 * 初始化显示圆点部分.
	 */
	private void initShowInput(int backgroundDrawable,
							   int passColor,
							   int passCircleRadius,
							   float splitLineWidth,
							   int splitLineColor) {

		linearLayout = new LinearLayout(context);
	    // Uses the same background as the edit box so the covering dot layer matches it.
	    linearLayout.setBackgroundResource(backgroundDrawable);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(lp);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(linearLayout);

		// 初始化圆点数组
		circleViews = new CircleView[inputNumber];

		LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Zero width plus weight 1 gives every dot cell an equal share of the row, whatever its
		// width.
		tempParams.weight = 1;
		tempParams.gravity = Gravity.CENTER;
		LinearLayout.LayoutParams viewSplitParams = new LinearLayout.LayoutParams(
				dip2px(context, splitLineWidth),
				LinearLayout.LayoutParams.MATCH_PARENT);
		int radius = dip2px(context, passCircleRadius);
		
		// For n dots there are n - 1 separators, one between each pair of cells. For example, 6
		// dots give 5 lines.
		for (int i = 0; i < circleViews.length; i++) {
			// This layout is never added to the view tree.
			LinearLayout down = new LinearLayout(context);
			down.setLayoutParams(lp);
			CircleView circleView = new CircleView(context);
			circleView.setCircleRadius(radius);
			circleView.setCirCleColor(passColor);
			// Starts hidden; initDatas shows the dots as characters arrive.
			circleView.setVisibility(View.INVISIBLE);
			circleViews[i] = circleView;

			linearLayout.addView(circleView, tempParams);
			if (i < circleViews.length - 1) {
				View view = new View(context);
				view.setBackgroundColor(splitLineColor);
				linearLayout.addView(view, viewSplitParams);
			}
		}
	}

	/**
	 * 处理输入的圆点,显示隐藏.
	 *
	 * @param s the input text
	 */

	public void initDatas(Editable s) {

		// Empty text hides every dot, the same result as the general loop below with num 0.
		if (s.length() == 0) {
			for (int i = 0; i < inputNumber; i++)
				circleViews[i].setVisibility(View.INVISIBLE);
			return;
		}

		int num = s.length();
		// Only the first inputNumber characters can show. A longer text lights every dot and
		// nothing more.
		for (int i = 0; i < inputNumber; i++) {
			if (i < num) {
				circleViews[i].setVisibility(View.VISIBLE);
			} else {
				circleViews[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 将dp转化为px.
	 *
	 * @param context the context
	 * @param dpValue the dp value
	 * @return the int
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 2.5 dp at
		// density 3.0 gives 7.5 + 0.5 = 8 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 密码模式
	 * @param timeStamp the time stamp
	 * @return the value
	 */
	public String getValue(String timeStamp){
		// All the methods below pass straight through to the inner CEditText. They need initialize
		// to have run first, because cEditText is created there.
		return cEditText.getValue(timeStamp);
	}
	
	/**
	 * pin模式
	 * @param timeStamp the time stamp
	 * @return the pin value
	 */
	public String getPinValue(String timeStamp){
		return cEditText.getPinValue(timeStamp);
	}
	
	/**
	 * Public key modulus.
	 *
	 * @param keyModulus the key modulus
	 * @return true, if successful
	 */
	public boolean publicKeyModulus(String keyModulus) {
		return cEditText.publicKeyModulus(keyModulus);
	}
	
	/**
	 * Public key der.
	 *
	 * @param keyDer the key der
	 * @return true, if successful
	 */
	public boolean publicKeyDER(String keyDer) {
		return cEditText.publicKeyDER(keyDer);
	}
	
	/**
	 * Public key blob.
	 *
	 * @param keyBlob the key blob
	 * @return true, if successful
	 */
	public boolean publicKeyBlob(String keyBlob) {
		return cEditText.publicKeyBlob(keyBlob);
	}
	
	/**
	 * Public key app modulus.
	 *
	 * @param keyModulus the key modulus
	 * @return true, if successful
	 */
	public boolean publicKeyAppModulus(String keyModulus) {
		return cEditText.publicKeyAppModulus(keyModulus);
	}
	
	/**
	 * Public key app der.
	 *
	 * @param keyDer the key der
	 * @return true, if successful
	 */
	public boolean publicKeyAppDER(String keyDer) {
		return cEditText.publicKeyAppDER(keyDer);
	}
	
	/**
	 * Public key app blob.
	 *
	 * @param keyBlob the key blob
	 * @return true, if successful
	 */
	public boolean publicKeyAppBlob(String keyBlob) {
		return cEditText.publicKeyAppBlob(keyBlob);
	}
	
	/**
	 * Public key ecc.
	 *
	 * @param x the x
	 * @param y the y
	 * @return true, if successful
	 */
	public boolean publicKeyECC(String x, String y) {
		return cEditText.publicKeyECC(x, y);
	}
	
	/**
	 * Verify.
	 *
	 * @return the short
	 */
	public short verify() {
		return cEditText.verify();		
	}

	/**
	 * clear
	 */
	public void clear() {
		cEditText.clear();
	}
	
	/**
	 * Gets the 长度.
	 *
	 * @return the 长度
	 */
	public short getLength() {
		return cEditText.getLength();
	}
	
	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public long getVersion() {
		return cEditText.getVersion();
	}
	
	/**
	 * Gets the complex degree.
	 *
	 * @return the complex degree
	 */
	public char getComplexDegree() {
		return cEditText.getComplexDegree();
	}
	
	/**
	 * Last error.
	 *
	 * @return the string
	 */
	public String lastError() {
		return cEditText.lastError();
	}
	
	/**
	 * open our keyboard
	 */
	public void openCKbd() {
		cEditText.openCKbd();
	}
	
	/**
	 * close our keyboard
	 */
	public void closeCKbd() {
		cEditText.closeCKbd();
	}

	/**
	 * Sets the challenge code.
	 *
	 * @param code the new challenge code
	 */
	public void setChallengeCode(byte[] code) {
		cEditText.setChallengeCode(code);
	}
	
	/**
	 * Gets the encrypted pin code.
	 *
	 * @return the encrypted pin code
	 */
	public byte[] getEncryptedPinCode() {
		return cEditText.getEncryptedPinCode();
	}
	
	/**
	 * 设置计算因子
	 * @param factor the calc factor
	 */
	public void setCalcFactor(String factor) {
		cEditText.setCalcFactor(factor);
	}
	/**
	 * 内容的密码类型
	 * @param contentType the content type
	 */
	public void setContentType(int contentType) {
		cEditText.setContentType(contentType);
	}
	
	/**
	 * 软键盘样式
	 * @param softkbdType
	 */
	public void setSoftkbdType(short softkbdType) {
		cEditText.setSoftkbdType(softkbdType);
	}
	/**
     * 软键盘布局类型键值
	 * @param softkbdStype
	 */
	public void setSoftkbdStype(short softkbdStype) {
		cEditText.setSoftkbdStype(softkbdStype);
	}
	/**
	 * 软键盘模式
	 *
	 * @param softkbdMode the softkbd mode
	 */
	public void setSoftkbdMode(short softkbdMode) {
		cEditText.setSoftkbdMode(softkbdMode);
	}

	/**
	 * 设置可接受的键值
	 * @param accepts the accepts
	 */
	public void setAccepts(String accepts) {
		cEditText.setAccepts(accepts);
	}
	
	/**
	 * 设置输入最大长度
	 * @param maxlength max length
	 */
	public void setMaxLength(short maxlength) {
		// This changes only the edit box. The number of dots stays as set in initialize.
		cEditText.setMaxLength(maxlength);
	}
	
	/**
	 * 密码最小长度限制
	 * @param minlength  min length
	 */
	public void setMinLength(short minlength) {
		cEditText.setMinLength(minlength);
	}
	
	/**
	 * 设置编辑框框中的内容以何种形式显示
	 * @param mode the mode
	 */
	public void setMode(short mode) {
		cEditText.setMode(mode);
	}
	
	/**
	 * 设置算法代码
	 *
	 * @param algorithmCode the algorithm code
	 */
	public void setAlgorithmCode(String algorithmCode) {
		cEditText.setAlgorithmCode(algorithmCode);
	}
	
	/**
	 * 设置Hash随机数
	 *
	 * @param salt the salt
	 */
	public void setHashRandom(String salt) {
		cEditText.setHashRandom(salt);
	}
	
	/**
	 * 词典过滤
	 *
	 * @param dict_file the dictionary filter
	 */
	public void setDictionaryFilter(String dict_file) {
		cEditText.setDictionaryFilter(dict_file);
	}
	
	/**
	 * Gets the receiver action.
	 *
	 * @return the receiver action
	 */
	public String getReceiverAction() {
		return cEditText.getReceiverAction();
	}
	
	/**
	 * Gets the measure value.
	 *
	 * @return the measure value
	 */
	public String getMeasureValue() {
		return cEditText.getMeasureValue();
	}

	/**
	 * 软键盘完成按钮后事件
	 *
	 * @param finishMode
	 */
	public void setFinishMode(short finishMode) {
		cEditText.setFinishMode(finishMode);
	}


}
