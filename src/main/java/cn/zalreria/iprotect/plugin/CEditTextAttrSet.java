/*
 * Holds the settings of one secure field or keyboard as public fields with defaults, plus a copy
 * constructor that copies each field; CKeyBoardService.onInitialize reads name, finishMode and
 * kbdVibrator from it and passes the whole set to CKeyBoard.initCSoftKeyBoard.
 */
package cn.zalreria.iprotect.plugin;

import android.graphics.Color;

/**
 * Settings of one secure field or keyboard, applied by initialize.
 */
public class CEditTextAttrSet {
    /**
     * Key of the native session: CKbdJniLib is opened by it, and CKeyBoardService's session map is
     * keyed by it.
     */
    public String name;
    public int contentType = 0;
    public short softkbdType = 0;
    public short softkbdStype = 0;
    public short softkbdView = 0;
    public short softkbdMode = 0;
    public short switchMode = 0;
    public short finishMode = 0;
    /** A POSIX bracket expression each character must match, e.g. [0-9]; null accepts all. */
    public String accepts = null;
    /**
     * With minLength, the defaults allow 6 to 20 characters.
     */
    public short maxLength = 20;
    public short minLength = 6;
    public boolean kbdRandom = false;
    public boolean kbdVibrator = false;
    public boolean clearWhenOpenKbd = true;
    public boolean clearWhenOnPause = true;
    public boolean outsideClose = true;
    public int textColor = Color.BLACK;
    public char maskChar = '*';
    public boolean isZoomOut = false;
    /**
     * Both scales default to two thirds of full size.
     */
    public float zoomOutScaleX = 0.6666667F;
    public float zoomOutScaleY = 0.6666667F;

    public CEditTextAttrSet() {
    }

    /**
     * Copy constructor; o must not be null. name and accepts end up referring to the same String
     * objects, which makes no difference because strings are immutable.
     */
    public CEditTextAttrSet(CEditTextAttrSet o) {
        name = o.name;
        contentType = o.contentType;
        softkbdType = o.softkbdType;
        softkbdStype = o.softkbdStype;
        softkbdView = o.softkbdView;
        softkbdMode = o.softkbdMode;
        switchMode = o.switchMode;
        finishMode = o.finishMode;
        accepts = o.accepts;
        maxLength = o.maxLength;
        minLength = o.minLength;
        kbdRandom = o.kbdRandom;
        kbdVibrator = o.kbdVibrator;
        clearWhenOpenKbd = o.clearWhenOpenKbd;
        clearWhenOnPause = o.clearWhenOnPause;
        outsideClose = o.outsideClose;
        textColor = o.textColor;
        maskChar = o.maskChar;
        isZoomOut = o.isZoomOut;
        zoomOutScaleX = o.zoomOutScaleX;
        zoomOutScaleY = o.zoomOutScaleY;
    }
}
