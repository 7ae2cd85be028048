package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.zalreria.iprotect.utils.AlgUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * jsinterface class.
 * The class Interact with the JS.
 */

public class CWebProxyBridge {
    /**
     * Upper limit on live keyboards. Creating one more evicts the oldest first.
     */
    private final int KBD_MAX_NUM = 8;                /* 软键盘最大数目 */
    /**
     * cKeyBoards and saKbdName are parallel lists: index i in one matches index i in the other.
     * Every add and remove must touch both at the same index.
     */
    private List<CKeyBoard> cKeyBoards;         /* 软键盘列表 */
    private List<String> saKbdName;           /* 软键盘名称列表 */
    private WebView webView;              /* 回调所用的WebView */
    private Context context;

    /**
     * Instantiates a new c web proxy bridge.
     *
     * @param context the context
     * @param webView the web view
     */
    public CWebProxyBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.cKeyBoards = new ArrayList<CKeyBoard>();
        this.saKbdName = new ArrayList<String>();
    }

    /**
     * jsinterface creates an input object
     *
     * @param kbdName input object name
     * @return whether the successful
     */
    @JavascriptInterface
    public boolean createKeyBoard(String kbdName) {
        // A null name would never match in the lookups, which call equals on the stored name.
        // Creation refuses it instead.
        if (kbdName == null) {
            return false;
        }
        // Names are unique. A repeated name returns the existing keyboard, so the first match
        // found in every lookup is the only match.
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            String kbd = saKbdName.get(i);
            if (kbd.equals(kbdName)) {
                // 已经存在对应的输入框
                return true;
            }
        }
        // First-in, first-out eviction: index 0 holds the oldest keyboard, because new ones are
        // appended at the end.
        if (cKeyBoards.size() >= KBD_MAX_NUM) {
            // 已经达到输入框数目的最大值，删除最先创建的输入框对象
            CKeyBoard kbd = cKeyBoards.get(0);
            // Destroyed before it is removed from the lists, so its resources are released while
            // it is still reachable.
            kbd.destroy();
            cKeyBoards.remove(0);
            saKbdName.remove(0);
        }
        CKeyBoard cKeyBoard = new CKeyBoard(context, kbdName);
        /* 创建新Input，配置软键盘属性 */
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.name = kbdName;
        cKeyBoard.initCSoftKeyBoard(attrSet);
        cKeyBoards.add(cKeyBoard);
        saKbdName.add(kbdName);
        return true;
    }

    /**
     * Sets the state interface.
     *
     * @param kbdName      软键盘名称
     * @param stateFunName 回调函数,软键盘状态改变时回调
     */
    @JavascriptInterface
    public void setStateInterface(String kbdName, String stateFunName) {
        // An unknown name does nothing. Only the first match is updated, and the break stops the
        // search there.
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setWebViewStateFuncName(stateFunName);
                cKeyBoards.get(i).setStateInterface(new CKeyBoardStateInterface() {

                    @Override
                    public void receive(String functionName, String kbdname,
                                        String state, int length) {
                        // The function name comes from JavaScript and is pasted into a javascript:
                        // URL. Anything that is not a plain dotted identifier is dropped rather
                        // than run.
                        if (!isFunctionName(functionName)) {
                            return;
                        }
                        // Only escaped literals and an int are concatenated. For example,
                        // "app.onState" with name "k1", state "open" and length 3 builds
                        // javascript:app.onState('k1','open',3).
                        String jsStateCallBack = "javascript:" + functionName
                                + "(" + jsString(kbdname) + "," + jsString(state) + ","
                                + length + ")";
                        // loadUrl on a javascript: URL runs the call inside the page that owns
                        // this bridge.
                        webView.loadUrl(jsStateCallBack);
                    }
                });
                break;
            }
        }
    }

    /**
     * Accepts dotted identifier paths such as "a.b_c". It rejects empty input, a leading or
     * trailing dot, "a..b", and any character outside Java identifier rules.
     */
    private static boolean isFunctionName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        boolean segmentStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '.') {
                if (segmentStart) {
                    return false;
                }
                segmentStart = true;
                continue;
            }
            // Ignorable identifier characters are refused even though Java allows them inside
            // identifiers, so that invisible characters never reach the script.
            if (Character.isIdentifierIgnorable(c)) {
                return false;
            }
            if (segmentStart ? !Character.isJavaIdentifierStart(c)
                    : !Character.isJavaIdentifierPart(c)) {
                return false;
            }
            segmentStart = false;
        }
        // A name that ends right after a dot leaves segmentStart true and is rejected.
        return !segmentStart;
    }

    private static String jsString(String value) {
        // A null value becomes the text "null", not a JS null.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // One escape per UTF-16 unit. Surrogate pairs become two escapes, which JS rejoins
                // into one character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * jsinterface remove this input object
     *
     * @param kbdName input object name
     */
    @JavascriptInterface
    public void destroyKeyBoard(String kbdName) {
        // The lookup stops after removing, so the loop never indexes past the shortened lists.
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).destroy();
                cKeyBoards.remove(i);
                saKbdName.remove(i);
                break;
            }
        }
    }

    /**
     * jsinterface shows the keyboard to capture keyboard input
     *
     * @param kbdName input object name
     */
    @JavascriptInterface
    public void openKeyBoard(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).openCKbd();
                break;
            }
        }
    }

    /**
     * jsinterface close this input keyboard
     *
     * @param kbdName input object name
     */
    @JavascriptInterface
    public void closeKeyBoard(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).closeCKbd();
                break;
            }
        }
    }

    /**
     * jsinterface clear the input content
     *
     * @param kbdName input object name
     */
    @JavascriptInterface
    public void clearKeyBoard(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).clear();
                break;
            }
        }
    }

    /**
     * jsinterface sets the type of keyboard.
     * If the type is 0, the popupMode is set to false.
     *
     * @param kbdName input object name
     * @param kbdType the keyboard type
     */
    @JavascriptInterface
    public void setKeyBoardType(String kbdName, short kbdType) {
        // The type is applied first. Type 0 also turns popup mode off, while other types leave it
        // as it was.
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdType(kbdType);
                /* 当Type == 0 则关闭PopupMode */
                if (kbdType == 0)
                    cKeyBoards.get(i).setPopMode(false);
                break;
            }
        }
    }

    /**
     * jsinterface sets the style of the keyboard layout
     *
     * @param kbdName  input object name
     * @param kbdStyle the style
     */
    @JavascriptInterface
    public void setKeyBoardStyle(String kbdName, short kbdStyle) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdStyle(kbdStyle);
                break;
            }
        }
    }

    /**
     * jsinterface Sets the keyboard view.
     * If the view is 1, the popupMode is set to true.
     *
     * @param kbdName input object name
     * @param kbdView kbdView
     */
    @JavascriptInterface
    public void setKeyBoardView(String kbdName, short kbdView) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                // View 1 also turns popup mode on. Other values leave popup mode unchanged.
                cKeyBoards.get(i).setSoftkbdView(kbdView);
                /* 当View == 1 则开启PopupMode */
                if (kbdView == 1)
                    cKeyBoards.get(i).setPopMode(true);
                break;
            }
        }
    }

    /**
     * jsinterface sets whether the keyboard is random
     *
     * @param kbdName the kbd name
     * @param isRandom the random
     */
    @JavascriptInterface
    public void setKeyBoardRandom(String kbdName, boolean isRandom) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setSoftkbdRandom(isRandom);
                break;
            }
        }
    }

    /**
     * jsinterface sets whether the keyboard is random, 0 is not random
     *
     * @param kbdName the kbd name
     * @param isRandom the random
     */
    @JavascriptInterface
    public void setKeyBoardRandom(String kbdName, short isRandom) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                // Any non-zero value means random, matching the boolean overload.
                if(isRandom==0)
                    cKeyBoards.get(i).setSoftkbdRandom(false);
                else
                    cKeyBoards.get(i).setSoftkbdRandom(true);
                break;
            }
        }
    }

    /**
     * jsinterface to get the encrypted value in the input box.
     *
     * @param kbdName    input object name
     * @param timeStamp  the time stamp
     * @return the value
     */
    @JavascriptInterface
    public String getValue(String kbdName, String timeStamp) {
        // Stays null when no keyboard has this name, so the page receives null.
        String value = null;
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                value = cKeyBoards.get(i).getValue(timeStamp);
                break;
            }
        }
        return value;
    }

    /**
     * Gets the pin value.
     *
     * @param kbdName the kbd name
     * @param timeStamp the time stamp
     * @return the pin value
     */
    @JavascriptInterface
    public String getPinValue(String kbdName, String timeStamp) {
        String value = null;
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                value = cKeyBoards.get(i).getPinValue(timeStamp);
                break;
            }
        }
        return value;
    }

    /**
     * Sets the max length.
     *
     * @param kbdName the kbd name
     * @param maxLength the max length
     */
    @JavascriptInterface
    public void setMaxLength(String kbdName, short maxLength) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setMaxLength(maxLength);
                break;
            }
        }
    }

    /**
     * Sets the min length.
     *
     * @param kbdName the kbd name
     * @param minLength the min length
     */
    @JavascriptInterface
    public void setMinLength(String kbdName, short minLength) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setMinLength(minLength);
                break;
            }
        }
    }

    /**
     * set the input content type
     *
     * @param kbdName the kbd name
     * @param contentType the content type
     */
    @JavascriptInterface
    public void setContentType(String kbdName, int contentType) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setContentType(contentType);
                break;
            }
        }
    }

    /**
     * jsinterface sets the input object encryption public key modulus
     *
     * @param kbdName input object name
     * @param modulus modulus
     * @return the boolean
     */
    @JavascriptInterface
    public boolean publicKeyModulus(String kbdName, String modulus) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).publicKeyModulus(modulus);
            }
        }
        // False covers both an unknown name and a rejected key.
        return false;
    }


    /**
     * Public key app modulus.
     *
     * @param kbdName the kbd name
     * @param modulus the modulus
     * @return true, if successful
     */
    @JavascriptInterface
    public boolean publicKeyAppModulus(String kbdName,
                                       String modulus) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).publicKeyAppModulus(modulus);
            }
        }
        return false;
    }

    /**
     * Public key ecc.
     *
     * @param kbdName the kbd name
     * @param x the x
     * @param y the y
     * @return true, if successful
     */
    @JavascriptInterface
    public boolean publicKeyECC(String kbdName,
                                String x,
                                String y) {

        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).publicKeyECC(x, y);
            }
        }
        return false;
    }


    /**
     * jsinterface judge whether the input object password is qualified <br>
     *
     * @param kbdName input object name
     * @return the verify result, -1 if the input object is not found
     */
    @JavascriptInterface
    public short verify(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).verify();
            }
        }
        // -1 marks an unknown name, so it is distinct from whatever verify returns for a known
        // keyboard.
        return -1;
    }

    /**
     * jsinterface obtains the length in the input object.<br>
     *
     * @param kbdName input object name
     * @return the length
     */
    @JavascriptInterface
    public short getLength(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getLength();
            }
        }
        // An unknown name reads as length 0, which looks the same as an empty input.
        return 0;
    }

    /**
     * jsinterface obtains the version of the control.
     *
     * @param kbdName input object name
     * @return the version
     */
    @JavascriptInterface
    public long getVersion(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getVersion();
            }
        }
        return 0;
    }

    /**
     * method to obtain the complexity of the password
     *
     * @param kbdName input object name
     * @return the complex degree, 'E' if the input object is not found
     */
    @JavascriptInterface
    public char getComplexDegree(String kbdName) {
        // 69 is the char 'E', returned when the name is not found.
        char ret = 69;
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getComplexDegree();
            }
        }
        return ret;
    }

    /**
     * jsinterface obtain the last error message of the function call.
     *
     * @param kbdName input object name
     * @return last error string
     */
    @JavascriptInterface
    public String lastError(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).lastError();
            }
        }
        return null;
    }

    /**
     * the function define the keyboard input character accept<br>
     *
     * @param kbdName the kbd name
     * @param acceptString the accepts
     */
    @JavascriptInterface
    public void setAccepts(String kbdName, String acceptString) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setAccepts(acceptString);
                break;
            }
        }
    }

    /**
     * jsinterface dictionary filter<br>
     *
     * @param kbdName the kbd name
     * @param dict_file the dictionary filter
     */
    @JavascriptInterface
    public void setDictionaryFilter(String kbdName,
                                    String dict_file) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setDictionaryFilter(dict_file);
                break;
            }
        }

    }

    /**
     * jsinterface Gets the measure value.
     *
     * @param kbdName the kbd name
     * @return the measure value
     */
    @JavascriptInterface
    public String getMeasureValue(String kbdName) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                return cKeyBoards.get(i).getMeasureValue();
            }
        }
        return null;
    }

    /**
     * jsinterface Sets the finish mode.<br>
     *
     * @param kbdName the kbd name
     * @param mode the mode
     */
    @JavascriptInterface
    public void setFinishMode(String kbdName, short mode) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setFinishMode(mode);
                break;
            }
        }
    }


    /**
     * jsinterface set the keyboard zoomout<br>
     *
     * @param kbdName the kbd name
     * @param zoomOutX the zoom out x
     * @param zoomOutY the zoom out y
     */
    @JavascriptInterface
    public void setZoomOut(String kbdName, float zoomOutX, float zoomOutY) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setZoomOut(zoomOutX, zoomOutY);
                break;
            }
        }
    }

    /**
     * set the crypto algorithm<br>
     *
     * @param kbdName the kbd name
     * @param algorithmCode the algorithm code
     */
    @JavascriptInterface
    public void setAlgorithmCode(String kbdName, String algorithmCode) {
        for (int i = 0, len = cKeyBoards.size(); i < len; i++) {
            if (saKbdName.get(i).equals(kbdName)) {
                cKeyBoards.get(i).setAlgorithmCode(algorithmCode);
                break;
            }
        }
    }

    /**
     * Gets the cipher text.<br>
     *
     * @param appPubKey the app public key
     * @param encPubKey the encryption public key
     * @param algCode the algorithm code
     * @param timestamp the timestamp
     * @param jsonStr the json string
     * @param ciphertext the output cipher text
     * @return the result code
     */
    @JavascriptInterface
    public int getCipherText(String appPubKey, String encPubKey,
                             String algCode, String timestamp, String jsonStr,
                             StringBuffer ciphertext) {

        // This call is not tied to any keyboard; it goes straight to AlgUtils with the caller's
        // arguments.
        return AlgUtils.getCipherText(appPubKey,
                encPubKey,
                algCode,
                timestamp, jsonStr, ciphertext);

    }

    /**
     * Gets the cipher text for a page's script, which cannot pass a string buffer.<br>
     *
     * @return the cipher text, or null when getCipherText gives an error code
     */
    @JavascriptInterface
    public String getCipherText(String appPubKey, String encPubKey,
                                String algCode, String timestamp, String jsonStr) {
        StringBuffer ciphertext = new StringBuffer();
        return getCipherText(appPubKey, encPubKey, algCode, timestamp, jsonStr, ciphertext) == AlgUtils.OK
                ? ciphertext.toString() : null;
    }

}
