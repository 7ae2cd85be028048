/*
 * Sets up the fund-verification entry point and checks the installed package before anything else
 * runs. The constructor checks its arguments and stores the app key, the package name and the
 * upper-cased signing signature. It starts the shared HTTP client, then compares the APK's zip
 * entries with a Base64-encoded JSON manifest from the assets and throws if any listed entry is
 * missing or differs. Setters write static fields of Common, so they act across all instances.
 * start() copies and checks the caller's map, adds source, sign and appKey, and launches
 * FundVerifyActivity for a result, reporting progress through FundVerifyBack.
 */
package com.pingan.bank.libs.fundverify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pingan.bank.libs.fundverify.model.FileCRC;
import com.pingan.bank.libs.fundverify.model.FileEntry;
import com.pingan.bank.libs.fundverify.model.SerializableData;
import android.util.Base64;
import com.pingan.bank.libs.fundverify.util.EscapeUtil;
import com.pingan.bank.libs.fundverify.util.LogTool;
import com.pingan.bank.libs.fundverify.util.MD5Util;
import com.pingan.bank.libs.fundverify.util.SignUtil;
import com.pingan.bank.libs.pavolley.PAVolley;
import com.pingan.bank.libs.pavolley.toolbox.VolleyErrorHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class PAFundVerify {
    /**
     * Passed to PAVolley.init as the client user agent.
     */
    private static final String USER_AGENT = "PingAn_Bank_ANDROID FundVerify/21/1.5";
    private String source;
    private String appKey;
    private String sign;
    /**
     * Static, yet the constructor assigns it through the instance, so the most recently
     * constructed instance decides the value every caller of isDebug() sees.
     */
    private static boolean debug = true;
    public static boolean isDebug() {
        return debug;
    }
    /**
     * Construction time in milliseconds as text; it keys this instance's listener in
     * Common.responListener and is handed to the activity as the "timeStr" extra.
     */
    public String timeStr;

    /**
     * Values accepted by start(); each is mapped to a Common type extra, and any unlisted value
     * falls into the default branch, while only TYPE_DEFAULT also requires the "orig" key.
     */
    public static final int TYPE_DEFAULT = 769;
    public static final int TYPE_SET_PASSWORD = 770;
    public static final int TYPE_MODIFY_PASSWORD = 771;
    public static final int TYPE_FORGET_PASSWORD = 772;

    /**
     * Public mutable statics parsed once at class load, shared by every instance.
     */
    public static int main_bg_color = Color.parseColor("#FFFFFF");
    public static int title_font_color = Color.parseColor("#333333");
    public static int sure_bt_font_color = Color.parseColor("#00AAEE");
    public static int cancel_bt_font_color = Color.parseColor("#A5A5A5");

    public PAFundVerify(Context mContext, String appKey, boolean debug, boolean isSMSVerify) {
        this(mContext, appKey, debug);
        // Set only after the delegated constructor, integrity check included, has finished; if
        // that constructor throws, the flag keeps its previous value.
        Common.isSMSVerify = isSMSVerify;
    }

    public PAFundVerify(Context mContext, boolean debug, boolean isSMSVerify) {
        // Uses a fixed app key string instead of a caller-supplied one.
        this(mContext, "abc", debug);
        Common.isSMSVerify = isSMSVerify;
    }

    public PAFundVerify(Context mContext, boolean debug) {
        this(mContext, "abc", debug);
    }

    public PAFundVerify(Context mContext, String appKey, boolean debug) {
        this.debug = debug;
        VolleyLog.v("FundVerify", "PingAn Bank FundVerify -> Version: 21/1.5");
        if (mContext == null) {
            throw new IllegalArgumentException("FundVerify: Context is Null!");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("FundVerify: appKey is Null!");
        }
        Common.isDebug = isDebug();
        timeStr = System.currentTimeMillis() + "";
        // Clears every listener registered by earlier instances; setResponseListener recreates the
        // map on demand.
        Common.responListener = null;
        this.appKey = appKey;
        source = mContext.getPackageName();
        sign = SignUtil.getSign(mContext, source).toUpperCase();
        PAVolley.init(mContext, USER_AGENT, Common.isDebug);
        // Turns Volley debug logging off after init whatever the debug argument was.
        VolleyLog.DEBUG = false;

        //-----CRC Check-----
        String file = mContext.getApplicationInfo().sourceDir;
        byte[] orig = null;
        List<FileEntry> files = new ArrayList<>();
        // The zip is closed by try-with-resources; an IOException is swallowed and leaves the list
        // empty, so any non-empty manifest then fails with a missing-file exception.
        try (ZipFile zipFile = new ZipFile(new File(file))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry jarEntry = entries.nextElement();
                // Directories have no content to compare, so only file entries are recorded.
                if (jarEntry.isDirectory()) {
                    continue;
                }
                // Entry CRCs and names are logged only when the signature equals one fixed value,
                // compared case-insensitively.
                if ("d3514f6981ae99de5f14d2c9ba2fb4b9".equalsIgnoreCase(sign)) {
                    VolleyLog.d("Zip", "--1-->crc" + jarEntry.getCrc() + " name->" + jarEntry.getName());
                }
                FileEntry fileEntry = new FileEntry();
                fileEntry.setCrc(jarEntry.getCrc());
                fileEntry.setName(jarEntry.getName());
                files.add(fileEntry);
            }
        } catch (IOException e) {
        }
        // Indexed by entry name for lookup by manifest name; a repeated name keeps the last entry.
        HashMap<String, FileEntry> crcHashMap = new HashMap<>();
        for (FileEntry f : files) {
            crcHashMap.put(f.getName(), f);
        }
        try {
            // The asset is read fully in 1 KB chunks, then Base64-decoded and parsed by Gson into
            // a FileCRC.
            InputStream stream = mContext.getResources().getAssets().open("file");
            byte[] container = new byte[1024];
            int len;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((len = stream.read(container)) != -1) {
                outputStream.write(container, 0, len);
            }
            orig = outputStream.toByteArray();
            outputStream.close();
            stream.close();
            // Bytes are turned into text with the platform default charset.
            String content = new String(orig);
            String decode = new String(Base64.decode(content, Base64.DEFAULT));
            Gson gson = new Gson();
            FileCRC fileCRC = gson.fromJson(decode, FileCRC.class);
            // A missing object or file list fails with a NullPointerException, while an empty list
            // passes with no checks.
            if (fileCRC == null || fileCRC.getFiles() == null) {
                throw new NullPointerException("!!!CRC校验失败--未识别信息!!!");
            }
            List<FileEntry> fileEntries = fileCRC.getFiles();
            // Each manifest entry must name an APK entry; entries with an id are verified by the
            // MD5 of the matching resource, the rest by CRC equality.
            for (FileEntry fe : fileEntries) {
                //-----Check file-----
                if (TextUtils.isEmpty(fe.getName()) || !crcHashMap.containsKey(fe.getName())) {
                    throw new RuntimeException("!!!CRC校验失败--缺失文件 " + fe.getName() + "!!!");
                } else {
                    FileEntry fileEntry = crcHashMap.get(fe.getName());
                    if (!TextUtils.isEmpty(fe.getId())) {
                        // Entries with a resource id are checked by the MD5 of the raw resource
                        Resources resources = mContext.getResources();
                        // getIdentifier returns 0 when nothing matches, and openRawResource then
                        // throws Resources.NotFoundException, which is not caught here and leaves
                        // the constructor.
                        int resId = resources.getIdentifier(fe.getId(), fe.getType(), mContext.getPackageName());
                        InputStream is = resources.openRawResource(resId);
                        String s = MD5Util.getFileMD5String(is).toLowerCase();
                        // Both sides are lower-cased and the manifest value only has to contain
                        // the computed hash, so a field holding two hashes, for example
                        // "aaa…bbb…", accepts either.
                        if (TextUtils.isEmpty(fe.getMd5()) || !fe.getMd5().toLowerCase().contains(s)) {
                            throw new RuntimeException("!!!MD5校验失败--文件校验失败 " + fe.getName() + "!!!");
                        }
                    } else {
                        // Compares the CRC stored in the zip directory; ZipEntry.getCrc gives -1
                        // when unknown, which must then match the manifest value.
                        if (fileEntry == null || fe.getCrc() != fileEntry.getCrc()) {
                            throw new RuntimeException("!!!CRC校验失败--文件校验失败 " + fe.getName() + "!!!");
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException in this block, such as the asset failing to open, is rethrown as a
            // NullPointerException so construction fails.
            throw new NullPointerException("!!!CRC校验失败--未读取信息!!!");
        }
    }

    public void setLogoImage(Drawable preImage, Drawable endImage) {
        Common.mPreImage = preImage;
        Common.mEndImage = endImage;
    }

    public void closePasswordGroup(boolean closePasswordGroup) {
        Common.closePasswordGroup = closePasswordGroup;
    }

    /**
     * The URL is stored only while the debug flag is true at call time, otherwise the call does
     * nothing.
     */
    public void setDebugBaseUrl(String url) {
        if (isDebug()) {
            Common.DEBUG_URL = url;
        }
    }

    public void setButtonLocation(boolean isLeftLocation) {
        Common.BUTTON_LOCATION = isLeftLocation;
    }

    public void setTitleText(String title) {
        Common.title = title;
    }

    public void setTitleSize(int titleSize) {
        Common.titleSize = titleSize;
    }

    public void setResponseListener(ResponListener responListener) {
        // The constructor nulls the map, so it is created lazily here; a second call on the same
        // instance replaces the listener under the same timeStr key.
        if (Common.responListener == null) {
            Common.responListener = new HashMap<>();
        }
        Common.responListener.put(timeStr, responListener);
    }

    /**
     * A null mapData throws at entrySet(); entries are copied into a new map so later changes to
     * the caller's map do not reach the request data.
     */
    public void start(final Activity mContext, final FundVerifyBack mBack, HashMap<String, String> mapData, int type) {
        final SerializableData mData = new SerializableData();
        Set<Map.Entry<String, String>> entry = mapData.entrySet();
        Iterator<Map.Entry<String, String>> iter = entry.iterator();
        HashMap<String, String> map = new HashMap<>();
        while (iter.hasNext()) {
            Map.Entry<String, String> item = iter.next();
            map.put(item.getKey(), item.getValue());
        }

        //-----input data check-----
        if (map.containsKey("orderid")) {
            // Keys are checked in order orderid, P2PCode, thirdCustId, custAccId, mobile, then
            // orig; the first missing, null or whitespace-only value is reported through
            // failedCheck and nothing is launched.
            if (null == map.get("orderid") || TextUtils.isEmpty(map.get("orderid").toString().trim())) {
                if (mBack != null) {
                    mBack.failedCheck("本次交易流水号为空，不能处理该请求");
                }
                return;
            }
        } else {
            if (mBack != null) {
                mBack.failedCheck("未包含本次交易流水号，不能处理该请求");
            }
            return;
        }
        if (map.containsKey("P2PCode")) {
            if (null == map.get("P2PCode") || TextUtils.isEmpty(map.get("P2PCode").toString().trim())) {
                if (mBack != null) {
                    mBack.failedCheck("第三方平台ID为空，不能处理该请求");
                }
                return;
            }
        } else {
            if (mBack != null) {
                mBack.failedCheck("未包含第三方平台ID，不能处理该请求");
            }
            return;
        }
        if (map.containsKey("thirdCustId")) {
            if (null == map.get("thirdCustId") || TextUtils.isEmpty(map.get("thirdCustId").toString().trim())) {
                if (mBack != null) {
                    mBack.failedCheck("会员代码为空，不能处理该请求");
                }
                return;
            }
        } else {
            if (mBack != null) {
                mBack.failedCheck("未包含会员代码，不能处理该请求");
            }
            return;
        }
        if (map.containsKey("custAccId")) {
            if (null == map.get("custAccId") || TextUtils.isEmpty(map.get("custAccId").toString().trim())) {
                if (mBack != null) {
                    mBack.failedCheck("会员子账号为空，不能处理该请求");
                }
                return;
            }
        } else {
            if (mBack != null) {
                mBack.failedCheck("未包含会员子账号，不能处理该请求");
            }
            return;
        }
        if (map.containsKey("mobile")) {
            if (null == map.get("mobile") || TextUtils.isEmpty(map.get("mobile").toString().trim())) {
                if (mBack != null) {
                    mBack.failedCheck("会员手机号为空，不能处理该请求");
                }
                return;
            }
        } else {
            if (mBack != null) {
                mBack.failedCheck("未包含会员手机号，不能处理该请求");
            }
            return;
        }
        // orig is required only for TYPE_DEFAULT, so the three password types skip this check.
        if (type == TYPE_DEFAULT) {
            if (map.containsKey("orig")) {
                if (null == map.get("orig") || TextUtils.isEmpty(map.get("orig").toString().trim())) {
                    if (mBack != null) {
                        mBack.failedCheck("orig为空，不能处理该请求");
                    }
                    return;
                }
            } else {
                if (mBack != null) {
                    mBack.failedCheck("未包含orig，不能处理该请求");
                }
                return;
            }
        }
        // mData carries the checked map plus the identity values and is passed to the activity as
        // the "data" extra.
        mData.setMapData(map);
        mData.setSource(source);
        mData.setSign(sign);
        mData.setAppKey(appKey);

        // The request is built but never added to a queue
        StringRequest request = new StringRequest(Request.Method.POST, Common.getCurrentUrl(Common.URL_APP_SERVER_AGENT),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VolleyLog.v("Response: %s", response);
                        String responses = EscapeUtil.unescape(response);
                        VolleyLog.v("Response: %s", responses);
                        // The response is HTML-unescaped, then any remaining &quot; is replaced,
                        // before JSON parsing.
                        responses = responses.replaceAll("&quot;", "\"");
                        // Copies the client's cookies into the context after every successful HTTP
                        // response.
                        PAVolley.syncCookies(mContext);
                        VolleyLog.v("Response: %s", responses);
                        if (mBack != null) {
                            mBack.processCheck();
                        }
                        try {
                            // Malformed JSON makes the listener report a fixed start-failure
                            // message through failedCheck.
                            JSONObject json = new JSONObject(responses);
                            if (json.has("status")) {
                                String status = json.get("status").toString();
                                // A status other than "1" stops silently after processCheck; a
                                // response without a status key counts as success, so {"x":0}
                                // continues while {"status":"0"} does not.
                                if (! "1".equalsIgnoreCase(status)) {
                                    return;
                                }
                            }

                            if (mBack != null) {
                                mBack.finishCheck();
                            }

                            Intent dIntent = new Intent(mContext, PAFundVerify.class);
                            dIntent.putExtra("data", mData);
                            dIntent.putExtra("source", source);
                            dIntent.putExtra("sign", sign);
                            dIntent.putExtra("appkey", appKey);

                            // Same type-to-extra mapping as the launch below.
                            switch (type) {
                                case TYPE_SET_PASSWORD:
                                    dIntent.putExtra(Common.TYPE, Common.TYPE_SETPWD);
                                    break;
                                case TYPE_MODIFY_PASSWORD:
                                    dIntent.putExtra(Common.TYPE, Common.TYPE_MODIFYPWD);
                                    break;
                                case TYPE_FORGET_PASSWORD:
                                    dIntent.putExtra(Common.TYPE, Common.TYPE_FORGETPWD);
                                    break;
                                default:
                                    dIntent.putExtra(Common.TYPE, Common.TYPE_DEFAULT);
                                    break;
                            }
                            mContext.startActivityForResult(dIntent, Common.CODE_Verify);
                        } catch (JSONException e) {
                            if (mBack != null) {
                                mBack.failedCheck("启动异常");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mBack != null) {
                            mBack.failedCheck(VolleyErrorHelper.getMessage(error, mContext));
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Adds the package name, app key and signature to the parameters from the
                // superclass.
                Map<String, String> parameter = super.getParams();
                parameter.put("banderId", source);
                parameter.put("masterId", appKey);
                parameter.put("appSign", sign);
                LogTool.printMap(parameter);
                return parameter;
            }
        };
        // startCheck fires before the activity launches, finishCheck right after.
        if (mBack != null) {
            mBack.startCheck();
        }

        // Carries the same data and identity as the request, plus timeStr so the activity can find
        // this instance's listener.
        Intent intent = new Intent(mContext, FundVerifyActivity.class);
        intent.putExtra("data", mData);
        intent.putExtra("source", source);
        intent.putExtra("sign", sign);
        intent.putExtra("appkey", appKey);
        intent.putExtra("timeStr", timeStr);
        // Maps the public type constants to Common's values, with unknown types treated as the
        // default flow.
        switch (type) {
            case TYPE_SET_PASSWORD:
                intent.putExtra(Common.TYPE, Common.TYPE_SETPWD);
                break;
            case TYPE_MODIFY_PASSWORD:
                intent.putExtra(Common.TYPE, Common.TYPE_MODIFYPWD);
                break;
            case TYPE_FORGET_PASSWORD:
                intent.putExtra(Common.TYPE, Common.TYPE_FORGETPWD);
                break;
            default:
                intent.putExtra(Common.TYPE, Common.TYPE_DEFAULT);
                break;
        }

        // The request code is Common.CODE_Verify, which the caller's onActivityResult must match;
        // startActivityForResult returns at once, so finishCheck runs before verification ends.
        mContext.startActivityForResult(intent, Common.CODE_Verify);
        if (mBack != null) {
            mBack.finishCheck();
        }
    }

}
