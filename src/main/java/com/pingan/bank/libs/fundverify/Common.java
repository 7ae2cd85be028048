/*
 * Process-wide constants and mutable static settings for the library. They cover header images and
 * UI flags read by the fragments, server bases with endpoint suffixes, and codes passed between
 * the activity and its fragments. Bundle keys and the listener registry keyed by timeStr also live
 * here. Debug and production values are selected through PAFundVerify.isDebug().
 */
package com.pingan.bank.libs.fundverify;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class Common {
    //前景图ImageView
    public static Drawable mPreImage;
    //后景图ImageView
    public static Drawable mEndImage;
    public static boolean closePasswordGroup = false;
    public static String title;
    public static int titleSize;

    static final String versionName = "1.5";
    static final int versionCode = 21;
    /**
     * This flag, not PAFundVerify.isDebug(), decides FLAG_SECURE: while it is true,
     * FundVerifyActivity leaves screenshots of its window allowed.
     */
    static boolean isDebug = true;
    static boolean isSMSVerify = true;
    public static boolean isSMSVerify() {
        return isSMSVerify;
    }

    // 地址参数
    // For test
    public static String DEBUG_URL = "https://uat.bank.example/ltcorporbank/";
    // For pro
    public static String PRO_URL = "https://ebank.bank.example/corporbank/";
    /**
     * Url_Base keeps the value chosen when the class is initialized, whereas getCurrentUrl reads
     * PAFundVerify.isDebug() on every call.
     */
    public static String Url_Base = PAFundVerify.isDebug() ? DEBUG_URL : PRO_URL;
    public static final String URL_APP_SERVER_AGENT = "KH0007.do";
    public static final String URL_VERIFY_DEFAULT = "nonpartyVerify_sdk_V.do";//加密平台验证
    public static final String URL_VERIFY_SET_PWD = "nonpartyVerify_sdk_S.do";//设置密码
    public static String URL_VERIFY_MODIFY_PWD = "nonpartyVerify_sdk_C.do";//修改密码
    public static final String URL_VERIFY_FORGET_PWD = "nonpartyVerify_sdk_R.do";//重置密码
    public static String URL_VERIFY_OTP = "nonpartyVerify_sdk_T.do";//OTP
    public static String URL_GET_IMG_VCODE = "nonpartyVerify_sdk_I.do";//图形验证码
    public static final String URL_Xieyi = "file:///android_asset/xieyi.html";
    private static final String test_encryptionPlatform = "C979990C2EB208766DD25E450F1ADBEBDAB9F1BD77D6EAFCC6CE801DED11AE37C0C90C93FCE2D0ADC04CB006FFC4EF561DE00B7CB24487861CB835304AADDEB5C6AF2FCBDD829EDFB9F822CFC2D8042F7179E2D96075F42B3787C864983B16B06C7A0085FE319B52877CEEB82A3EEDAF362319698B6E203BD4A4F41E253DA7C3";
    private static final String real_encryptionPlatform = "D34E8935D58322F7D26F9F234F32367C4ABE364DFA0476D1711FD46DF7326FA86B94D728858377AA967CC2C1778AA2ED738F1F9FB91B0E7E8CD02671B033204330FB074C6E32F41B8AC6AE8EE0F0BCFDCBC820982BB477D4DF43C18B5005BFE8770A5353075C357107535ACB39AF95156349D6F705E770181A0034B1D2393F1B";
    /**
     * Chooses one of the two fixed hex strings by the same debug flag, also fixed at class
     * initialization.
     */
    public static final String encryptionPlatform = PAFundVerify.isDebug() ? test_encryptionPlatform : real_encryptionPlatform;

    /**
     * Appends an endpoint suffix to the base for the current mode. For example,
     * getCurrentUrl(URL_VERIFY_OTP) yields PRO_URL followed by nonpartyVerify_sdk_T.do when
     * isDebug() is false.
     */
    public static String getCurrentUrl(String suffix) {
        String url;
        if (PAFundVerify.isDebug()) {
            url = DEBUG_URL + suffix;
        } else {
            url = PRO_URL + suffix;
        }
        return url;
    }

    public static final String FORM = "form_data";

    public static final int CODE_Verify = 256;

    /**
     * Screen and lock codes travel in a Bundle under the TYPE key and are dispatched by
     * FundVerifyActivity.callback; TYPE_UNDEFINE is the value read when the key is absent.
     */
    public static final int TYPE_UNDEFINE = -1;
    public static final int TYPE_FORGETPWD = 515;//重置
    public static final int TYPE_SETPWD = 513;//设置
    public static final int TYPE_MODIFYPWD = 514;//修改
    public static final int TYPE_DEFAULT = 512;//默认，设置，修改，重置按钮
    public static final int TYPE_BACK = 516;//返回
    public static final int TYPE_Hide_Lock = 408;//隐藏锁屏
    public static final int TYPE_Show_Lock = 409;//显示锁屏

    /**
     * Result codes are passed to setResult; FundVerifyActivity uses Result_CheckFailed when it
     * shows no screen.
     */
    public static final int Result_Cancel = 0x1000;//取消
    public static final int Result_Failed = 0x1001;//验证交易失败，返回错误信息
    public static final int Result_CheckFailed = 0x1002;//验证参数错误
    public static final int Result_Order_CheckFailed = 0x1003;//验证预订单失败
    public static final int Result_Failed_Other = 0x1004;//其他错误
    public static final int Result_OK = 0x1005;//交易成功

    public static final String PAYRESULT = "pay_result_data";//支付结果
    public static final String PAY_RESULT_BACK = "pay_result_data_back";//支付结果
    public static final String TYPE = "type";//弹框类型
    public static final String TYPE_FROM = "type_from";//弹框类型
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAILED = "2";
    public static final String STATUS_UNKOWN = "3";
    public static final String STATUS = "status";
    public static final String REMARK = "remark";
    //支付回调监听，按timeStr存取
    public static HashMap<String, ResponListener> responListener = new HashMap<>();


    //按钮位置，true时交换确定与取消按钮
    public static boolean BUTTON_LOCATION = false;

}
