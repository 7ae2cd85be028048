/*
 * CEditText is an EditText that shows only a mask string, never the typed characters. The
 * plaintext is held by a CKbdJniLib instance that initialize creates, named by a random UUID. A
 * tap or focus gain starts CKbdActivity with a Bundle of display settings. It then registers a
 * LocalBroadcastManager receiver on CET_RECEIVED plus "_" plus the keyboard handle. That receiver
 * redraws the mask on update or close notices and unregisters itself on close when finishMode is
 * 0. initialize must run first: the guarded delegating methods return null, false, 0 or -1 until
 * then, and onDestroy unregisters the receiver and destroys the native keyboard.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

public class CEditText extends EditText
{

    /**
     * Saved when the field gains focus and written back, with the forward-navigation flag added,
     * when it loses focus.
     */
    private int    softInputMode;
    /**
     * Both prefixes get "_" plus ckbd.kbd_handle appended: CKBD_RECEIVED addresses commands to the
     * keyboard activity, and CET_RECEIVED is the action this field listens on, so each field pairs
     * only with its own keyboard.
     */
    private String CKBD_RECEIVED              = "CKBD.ACTION_EDIT.HANDLE";
    private String CET_RECEIVED               = "CET.ACTION_EDIT.HANDLE";
    /**
     * Non-null exactly while registered: onStartActivity sets it on registering, and
     * onCloseActivity and onDestroy null it after unregistering.
     */
    private CEditTextReceiver    infoReceiver = null;
    private CKbdJniLib           ckbd         = null;
    private String               cEditTextName= null;
    /**
     * Repeated once per plaintext character by onSetContentWithMask; initialize rebuilds it from
     * attr.maskChar.
     */
    private String               maskStr = "*";
    private int                  textColor = Color.BLACK;
    private boolean              vibrator = false;
    private boolean              initial = false;
    private short                softkbdView = 0;
    private short                softkbdType = 0;
    private boolean              clearWhenOpenKbd = true;
    private boolean              clearWhenOnPause = true;
    /**
     * When 0, a CloseInfo notice also unregisters the receiver; it is also sent to the keyboard in
     * the Bundle.
     */
    private short                finishMode      = 0x00;
    /**
     * Set false only when initialize sees softkbdMode 2.
     */
    private boolean              popMode         = true;
    private boolean              isZoomOut       = false;
    /**
     * Sent with isZoomOut in the Bundle; setZoomOut replaces both scales.
     */
    private float                zoomOutScaleX   = 0.6666667F;
    private float                zoomOutScaleY   = 0.6666667F;
    /**
     * Cast to Activity in onFocusChanged and onVisibilityChanged, so the field must be built with
     * an Activity context.
     */
    private Context cETContext;
    
    public CEditText(Context context)
    {
        super(context);
        cETContext = context;
    }


    public CEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cETContext = context;
    }
    
    public CEditText(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        cETContext = context;
    }
    
    /**
     * For each touch the input type is set to TYPE_NULL, the event is handled, then the type is
     * restored. Returning true stops the view from calling onTouchEvent a second time for the same
     * event.
     */
    private  void hideSystemInput()
    {  
       // 触摸时临时屏蔽输入类型，避免弹出系统输入法
       setOnTouchListener(new OnTouchListener()
       {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
             int inType = getInputType();
             setInputType(InputType.TYPE_NULL);
             onTouchEvent(event);
             setInputType(inType);
             return true;
         }
       });
                 
    } 
    
    /**
     * A null attr returns false, and a second call returns true without creating another native
     * keyboard. initial is set last, so the guarded methods stay closed until all settings are
     * applied.
     */
    public boolean initialize(CEditTextAttrSet attr)
    {
        if (attr == null)
            return false;
        
        if (initial)
            return true;
        
        UUID uuid = UUID.randomUUID();
        cEditTextName = uuid.toString();
        ckbd = new CKbdJniLib(cEditTextName);
        
        setSingleLine();
        setTextColor(attr.textColor);
        
        // For example, switchMode 1 with softkbdType 1 becomes softkbdType 2. This also changes
        // the caller's attr object, and the adjusted value is what gets stored and sent in the
        // Bundle.
        if (attr.switchMode == 1 && attr.softkbdType == 1)
            attr.softkbdType = 2; // 切换模式下，不能使用全键盘
        
        ckbd.setKbdType(attr.softkbdType);
        ckbd.setKbdStyle(attr.softkbdStype);
        ckbd.setAccepts(attr.accepts);
        ckbd.setMaxLength(attr.maxLength);
        ckbd.setMinLength(attr.minLength);
        ckbd.setKbdRandom(attr.kbdRandom);
        ckbd.setContentType(attr.contentType);
        // Any other mode is passed to the native side unchanged, and popMode keeps its current
        // value.
        if(attr.softkbdMode == 2)
        {
            popMode = false;
            ckbd.setKbdMode((short) 0);// 传入的改成普通模式
        }
        else
            ckbd.setKbdMode(attr.softkbdMode);
        
        ckbd.setSwitchMode(attr.switchMode);
        ckbd.setFinishMode(attr.finishMode);
        textColor = attr.textColor;
        vibrator = attr.kbdVibrator;
        softkbdView = attr.softkbdView;
        softkbdType = attr.softkbdType;
        clearWhenOpenKbd = attr.clearWhenOpenKbd;
        clearWhenOnPause = attr.clearWhenOnPause;
        finishMode       = attr.finishMode;
        // For example, maskChar '*' gives maskStr "*".
        maskStr = String.format("%c", attr.maskChar);
        isZoomOut = attr.isZoomOut;
        zoomOutScaleX = attr.zoomOutScaleX;
        zoomOutScaleY = attr.zoomOutScaleY;
        // Draws any plaintext the new native keyboard already reports, before the touch listener
        // is installed.
        onSetContentWithMask();
        hideSystemInput();
        initial = true;
        return true;
    }
    
    /**
     * The receiver is unregistered before the native keyboard is destroyed. Clearing initial lets
     * a later initialize build a new keyboard under a new UUID.
     */
    public void onDestroy()
    {
        if (infoReceiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext); 
            lbm.unregisterReceiver(infoReceiver);
        }
        infoReceiver = null;
        
        ckbd.destroy();
        initial =false;
    }
    
    /**
     * Registers at most one receiver; repeated opens are no-ops while one is registered.
     */
    private void onStartActivity()
    {
        if (infoReceiver != null)
            return;
        
        String receiverHandle = CET_RECEIVED + "_" + ckbd.kbd_handle;
        
        infoReceiver = new CEditTextReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(receiverHandle);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext); 
        lbm.registerReceiver(infoReceiver, filter);
    }
    
    private void onCloseActivity()
    {
        if (infoReceiver == null)
            return;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext);
        lbm.unregisterReceiver(infoReceiver);
        infoReceiver = null;
        
    }
    
    @Override
    public void setHighlightColor(int color)
    {
        super.setHighlightColor(color);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreateContextMenu(ContextMenu menu)
    {
        // 禁止选中文字后弹出菜单
    }
    
    /**
     * Back, home, menu and search return false so the activity can handle them. Every other key is
     * consumed here and never reaches EditText, so hardware keys cannot type into the field.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 禁止返回键 menu键 主页键 搜索键
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_MENU)
                || (keyCode == KeyEvent.KEYCODE_SEARCH))
            return false;
        return true;
    }
    
    @Override
    public void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        if (hasFocus)
        {
            // Saved before anything else so the loss-of-focus branch can restore the window's
            // soft-input mode.
            softInputMode = ((Activity)cETContext).getWindow().getAttributes().softInputMode;
            InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            
            this.setCursorVisible(true);
            requestFocus();
            Intent intent = new Intent(cETContext,CKbdActivity.class);  
            Bundle bundle = createKbdAttrSet();
           intent.putExtras(bundle); 
            cETContext.startActivity(intent);  
            
            // startActivity only queues the launch, so the clear and the mask redraw below run
            // first. With 4 stored characters and clearWhenOpenKbd true, the field redraws as
            // empty.
            if (clearWhenOpenKbd)
                ckbd.clearPlaintext();
            
            onSetContentWithMask();
            onStartActivity();
            
            // Keeps the caret after the last mask character.
            setSelection(length());
        }
        else
        {
            InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
            // Hides the cursor, then restores the saved soft-input mode with
            // SOFT_INPUT_IS_FORWARD_NAVIGATION added.
            this.setCursorVisible(false);
            ((Activity)cETContext).getWindow().setSoftInputMode(this.softInputMode | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
        }
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        // If the field becomes INVISIBLE while focused, the window's soft-input state is set to
        // SOFT_INPUT_STATE_UNCHANGED.
        if (visibility == INVISIBLE)
        {   
            if (hasFocus())
               ((Activity)cETContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
        super.onVisibilityChanged(changedView, visibility);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Before initialize, every touch is consumed and nothing else happens.
        if (!initial)
            return true;
        
        // The keyboard opens on ACTION_UP only, so a single tap starts CKbdActivity once and not
        // on each move. A tap that gives the field focus leaves the opening to onFocusChanged.
        if (event.getAction() == MotionEvent.ACTION_UP && (hasFocus() || !requestFocus()))
        {
            // Because of the short-circuit, requestFocus runs only when the field is unfocused. If
            // that request fails, the keyboard is still opened here.
            Intent intent = new Intent(cETContext, CKbdActivity.class);
            Bundle bundle = createKbdAttrSet();
            intent.putExtras(bundle);
            cETContext.startActivity(intent);

            if (clearWhenOpenKbd)
                ckbd.clearPlaintext();
            
            onSetContentWithMask();
            onStartActivity();
        }
        
        // The EditText still gets the event for its own touch handling, then the caret is forced
        // to the end.
        super.onTouchEvent(event);
        setSelection(length());
        return true;
    }
    
    /**
     * The string keys here form the contract with CKbdActivity. cEditTextName is the same UUID
     * given to CKbdJniLib, and the values come from fields, not from the native keyboard.
     */
    private Bundle createKbdAttrSet()
    {
    	Bundle bundle  = new Bundle();
    	bundle.putString("cEditTextName", cEditTextName);
    	bundle.putBoolean("kbdVibrator", vibrator);
    	bundle.putString("maskStr", maskStr);
    	bundle.putInt("textColor", textColor);
    	bundle.putShort("softkbdView", softkbdView);
    	bundle.putShort("softkbdType", softkbdType);
        bundle.putShort("finishMode", finishMode);
    	bundle.putBoolean("popMode", popMode);
        bundle.putBoolean("isZoomOut", isZoomOut);
        bundle.putFloat("zoomOutScaleX", zoomOutScaleX);
        bundle.putFloat("zoomOutScaleY", zoomOutScaleY);
        bundle.putBoolean("clearWhenOnPause", clearWhenOnPause);
    	return bundle;
    }
    
    /**
     * The display is rebuilt from the native length alone. For example, length 3 with maskStr "*"
     * sets the text "***".
     */
    private void onSetContentWithMask()
    {
    	String str = "";
        for (int i = 0; i < ckbd.getPlaitextLen(); i++)
            str += maskStr;

        setText(str);
        setSelection(length());
    }
    
    /**
     * Accepts a notice only if its action matches and its CKbdHandle equals
     * ckbd.getNativeHandle(); a missing extra reads as -1 and is dropped. CKbdInfo is then
     * compared ignoring case.
     */
    private class CEditTextReceiver  extends BroadcastReceiver
    {
        /**
         * Built when the receiver is created, so it equals the action onStartActivity registered.
         */
        String        receiverHandle   = CET_RECEIVED + "_" + ckbd.kbd_handle; 
        String        updateInfo       = "UpdateInfo";
        String        closeInfo        = "CloseInfo";
        String        openInfo         = "OpenInfo";
        String        cKbdInfo;
        int           kbdHandle;
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!action.equals(receiverHandle))
            {
                return;
            }
            
            kbdHandle = intent.getIntExtra("CKbdHandle", -1);
            if (kbdHandle != ckbd.getNativeHandle())
            {
                return;
            }
            
            cKbdInfo = intent.getStringExtra("CKbdInfo");
            if (cKbdInfo == null)
            {
                return;
            }
            
            if (cKbdInfo.toLowerCase().compareTo(updateInfo.toLowerCase()) == 0)
            {
                onSetContentWithMask();
            }
            if (cKbdInfo.toLowerCase().compareTo(closeInfo.toLowerCase()) == 0)
            {
                onSetContentWithMask();
                // For any other finishMode the receiver stays registered and keeps redrawing on
                // later notices.
                if (finishMode == 0x00)//只在模式为0时处理
                	onCloseActivity();
            }
            // OpenInfo is accepted but causes no change.
            if (cKbdInfo.toLowerCase().compareTo(openInfo.toLowerCase()) == 0)
            {
                return;
            } 
        }   
    } 
    
    /**
     * The timestamp goes straight to the native keyboard, which returns the ciphertext.
     */
    public String getValue(String timeStamp)
    {
        if (!initial)
            return null;
        
        return ckbd.getCiphertext(timeStamp);
    }
    
    private void openSystemSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) cETContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
        this.requestFocus();
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }
    
    /*PIN接口*/
    public String getPinValue(String timeStamp)
    {
        if (!initial)
            return null;
        
        return ckbd.getPinCiphertext(timeStamp);
    }
    
    /**
     * Each public-key setter returns false before initialize; otherwise it returns the native
     * result.
     */
    public boolean publicKeyModulus(String keyModulus)
    {
        if (!initial)
            return false;
        
        return ckbd.publicKeyModulus(keyModulus);
    }
    
    public boolean publicKeyDER(String keyDer)
    {
        if (!initial)
            return false;
        
        return ckbd.publicKeyDER(keyDer);
    }
    
    public boolean publicKeyBlob(String keyBlob)
    {
        if (!initial)
            return false;
        
        return ckbd.publicKeyBlob(keyBlob);
    }

    public boolean publicKeyAppModulus(String keyModulus)
    {
        if (!initial)
            return false;

        return ckbd.publicKeyAppModulus(keyModulus);
    }

    public boolean publicKeyAppDER(String keyDer)
    {
        if (!initial)
            return false;

        return ckbd.publicKeyAppDER(keyDer);
    }

    public boolean publicKeyAppBlob(String keyBlob)
    {
        if (!initial)
            return false;

        return ckbd.publicKeyAppBlob(keyBlob);
    }

    public boolean publicKeyECC(String x, String y)
    {
        return ckbd.publicKeyECC(x, y);
    }
    
    /**
     * Returns -1 before initialize, otherwise the native result.
     */
    public short verify()
    {
        if (!initial)
            return -1;
        
        return ckbd.verify();
    }
    
    // 添加clear接口
    public void clear()
    {
        if (!initial)
            return;
        
        ckbd.clearPlaintext();
        setText("");
    }
    
    /**
     * Returns the native plaintext length, which matches the number of mask repeats after a
     * redraw.
     */
    public short getLength()
    {
        if (!initial)
            return 0;
        
        return ckbd.getPlaitextLen();
    }
    
    public long getVersion()
    {
        if (!initial)
            return 0;
        
        return ckbd.getVersion();
    }

    // 密码强度测试
    public char getComplexDegree()
    {
        if (!initial)
            return 0;
        
        return ckbd.getComplexDegree();
    }
    
    public String lastError()
    {
        if (!initial)
            return null;
        
        return ckbd.lastError();
    }

    /**
     * Opens the keyboard the same way a tap does, but without the clearWhenOpenKbd clear, so
     * existing input is kept.
     */
    public void openCKbd()
    {
        if (!initial)
        {
            Log.e("DEBUG_INFO", "not initialize!");
            return;
        }

        Intent intent = new Intent(cETContext, CKbdActivity.class);
        Bundle bundle = createKbdAttrSet();
        intent.putExtras(bundle);

        cETContext.startActivity(intent);

        onSetContentWithMask();
        onStartActivity();
    }

    /**
     * Sends "close" on CKBD_RECEIVED plus "_" plus the handle, then unregisters this field's
     * receiver whatever finishMode is. Any CloseInfo sent back afterwards is therefore not
     * received.
     */
    public void closeCKbd()
    {
        if (!initial)
            return;

        Intent intent = new Intent();
        String receiverHandle = CKBD_RECEIVED + "_" + ckbd.kbd_handle;
        intent.setAction(receiverHandle);
        intent.putExtra("CKbdHandle", ckbd.kbd_handle);
        intent.putExtra("CKbdCommand", "close");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(cETContext);
        lbm.sendBroadcast(intent);

        onCloseActivity();
    }
    
    /**
     * setChallengeCode, getEncryptedPinCode and setCalcFactor do nothing, or return null, before
     * initialize.
     */
    public void setChallengeCode(byte[] code) {
		if (!initial)
			return;
		ckbd.setChallengeCode(code);
	}

	public byte[] getEncryptedPinCode() {
		if (!initial)
			return null;
		return ckbd.getEncryptedPinCode();
	}
	
	public void setCalcFactor(String srvCalcFactor) {
		if (!initial)
			return;
		ckbd.setCalcFactor(srvCalcFactor);
	}
    /**
     * These runtime setters change only the native keyboard. Fields such as softkbdType keep their
     * initialize values, so the next Bundle still carries those, and the switch-mode adjustment is
     * not applied here.
     */
    public void setContentType(int type)
    {
        if (!initial)
        {
        	return;
        }
        ckbd.setContentType(type);
    }

	public void setSoftkbdType(short softkbdType) {
        if (!initial)
        {
        	return;
        }
        ckbd.setKbdType(softkbdType);
	}

	public void setSoftkbdStype(short softkbdStype) {
        if (!initial)
        {
        	return;
        }
        ckbd.setKbdStyle(softkbdStype);
	}

	public void setSoftkbdMode(short softkbdMode) {
        if (!initial)
        {
        	return;
        }
        ckbd.setKbdMode(softkbdMode);
	}

	public void setAccepts(String accepts) {
        if (!initial)
        {
        	return;
        }
        ckbd.setAccepts(accepts);
	}

	public void setMaxLength(short maxlength) {
        if (!initial)
        {
        	return;
        }
        ckbd.setMaxLength(maxlength);
	}

	public void setMinLength(short minlength) {
        if (!initial)
        {
        	return;
        }
        ckbd.setMinLength(minlength);
	}


	public void setMode(short mode) {
        if (!initial)
        {
        	return;
        }
        ckbd.setMode(mode);
	}
		
    public void setAlgorithmCode(String algorithmCode) {
        ckbd.setAlgorithmCode(algorithmCode);
    }
    
    public void setHashRandom(String salt) {
        ckbd.setHashRandom(salt);
    }
    
    public void setDictionaryFilter(String dictFilter)
    {
        ckbd.setDictionaryFilter(dictFilter);
    }
    /**
     * Returns the same action string that this field's receiver filters on.
     */
    public String getReceiverAction()
    {
        return CET_RECEIVED + "_" + ckbd.kbd_handle;
    }

    public String getMeasureValue()
    {
        return ckbd.getMeasureValue();
    }

    /**
     * Updates both the field, which the receiver and the Bundle read, and the native setting.
     */
    public void setFinishMode(short finishMode)
    {
        this.finishMode = finishMode;
        ckbd.setFinishMode(finishMode);
    }

    /**
     * Only changes fields, so the new scale reaches the keyboard at the next opening.
     */
    public void setZoomOut(float x, float y)
    {
        this.isZoomOut = true;
        this.zoomOutScaleX = x;
        this.zoomOutScaleY = y;
    }
}
