/*
 * Configures the third-party CEditText secure password field and checks what the user typed. Each
 * static init call builds a new attribute set, stores it in the shared attrSet field, gives the
 * field a unique name and applies the set. It then sets the public key from
 * Common.encryptionPlatform and the algorithm code. check reads the field's verify result and
 * shows a toast for each failure code. MIN_LENGTH feeds both the field's minimum length and the
 * toast text, so changing it keeps the two in step.
 */
package com.pingan.bank.libs.fundverify.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CEditTextAttrSet;

import com.pingan.bank.libs.fundverify.Common;

public class SAEditTextUtils {

    /**
     * 密码文本框属性
     */
    public static CEditTextAttrSet attrSet;

    /**
     * 密码框唯一键值种子
     */
    public static int EditTextNameSeq = 0;

    /**
     * 开户SA控件
     */
    public static String Account_Mode = "100";

    /**
     * 资金验证SA控件
     */
    public static String FundVerify_Mode = "101";

    public static short MIN_LENGTH = 6;

    /**
     * Init SA EditText For Account
     */
    public static CEditText initSAEditTextForAccount(CEditText password) {
        // Differs from the fund-verify setup in using softkbdView 1 and setting softkbdMode 1.
        attrSet = new CEditTextAttrSet();
        attrSet.name = getEditTextName();
        attrSet.contentType = 0;
        attrSet.softkbdType = 0;
        attrSet.softkbdView = 1;
        attrSet.clearWhenOpenKbd = true;
        attrSet.minLength = MIN_LENGTH;
        attrSet.maxLength = 20;
        attrSet.kbdVibrator = true;
        attrSet.kbdRandom = false;
        attrSet.clearWhenOpenKbd = false;
        attrSet.softkbdMode = 1;
        password.initialize(attrSet);
        password.publicKeyModulus(Common.encryptionPlatform);
        password.setAlgorithmCode(FundVerify_Mode);
        return password;
    }

    /**
     * Init SA EditText For FundVerify
     */
    public static CEditText initSAEditTextForFundVerify(CEditText password) {
        attrSet = new CEditTextAttrSet();
        attrSet.name = getEditTextName();
        attrSet.contentType = 0;
        attrSet.softkbdType = 0;
        attrSet.softkbdView = 0;
        attrSet.clearWhenOpenKbd = false;
        attrSet.minLength = MIN_LENGTH;
        attrSet.maxLength = 20;
        attrSet.kbdVibrator = true;
        attrSet.kbdRandom = false;
        password.initialize(attrSet);
        password.publicKeyModulus(Common.encryptionPlatform);
        password.setAlgorithmCode(FundVerify_Mode);
        return password;
    }

    private static String getEditTextName() {
        // The counter makes names differ even when two fields are created in the same millisecond.
        // The name hashes a fixed prefix, the current time and the counter through MD5Util.
        EditTextNameSeq++;
        return MD5Util.getMD5String("FniancialMall" + System.currentTimeMillis() + Math.round(99) + EditTextNameSeq);
    }

    /**
     * @return true通过,false失败
     */
    public static boolean check(CEditText password, Context context) {
        // Results -1, -2 and -3 each show their own toast and fail the check. Any other result
        // passes, including positive values.
        int code = password.verify();

        if (code == -1) {
            Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (code == -2) {
            Toast.makeText(context, "密码小于最小长度" + MIN_LENGTH + "位", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (code == -3) {
            Toast.makeText(context, "密码字符不可接受", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    protected void initSAEditText(CEditText input_passwd) {
        // 初始化EditText属性
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        // Names the field after the caller's runtime class, so all fields set up through one class
        // share a name. The static setups instead give each field a unique name.
        attrSet.name = this.getClass().getSimpleName();
        attrSet.contentType = 0;// 密码输入型
        attrSet.softkbdType = 0;// 数字软键盘
        attrSet.softkbdView = 1;
        attrSet.textColor = Color.parseColor("#000000"); // 设置输入文本颜色
        attrSet.maxLength = 20; // 最长输入20
        attrSet.minLength = MIN_LENGTH; // 最短输入长度
        attrSet.clearWhenOpenKbd = true;// 打开键盘时清空内容
        attrSet.kbdRandom = false;// 键盘不随机排列
        attrSet.kbdVibrator = true;// 按键振动
        input_passwd.initialize(attrSet); // 初始化
        input_passwd.publicKeyModulus(Common.encryptionPlatform); // 设置加密因子
        input_passwd.setAlgorithmCode(FundVerify_Mode);// 设置算法

    }

}
