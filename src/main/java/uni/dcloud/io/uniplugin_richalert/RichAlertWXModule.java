/*
 * Connects JavaScript calls from a Weex/uni-app page to native Android features. These cover the
 * app channel, an optional or forced APK update dialog with download and install, AES encryption
 * and decryption, the signing, payment and customer-service screens, and registering a chat user
 * to read the unread-message count. Most results go back through getJson as a JSON object with
 * type, code and message. Payment spans two calls: toNavite stores the callback and sets
 * requestCode before starting PayActivity, and onActivityResume later reports the static message
 * and clears both. downloadApk's callbacks change the same static CustomDialogUpdate views that
 * showCustUpdate sets up.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.RequestCallback;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.AnalyticsConfig;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.File;
import java.util.List;

import uni.dcloud.io.uniplugin_richalert.Info.UserInfo;
import uni.dcloud.io.uniplugin_richalert.activity.PayActivity;
import uni.dcloud.io.uniplugin_richalert.esign.MainActivity;
import uni.dcloud.io.utils.AESOperator;
import uni.dcloud.io.utils.AutoInstall;
import uni.dcloud.io.utils.SharePreferenceUtils;
import uni.dcloud.io.weight.CustomDialogUpdate;

/**
 * Registered as a destroyable module, so the Weex engine routes JS method calls and the host
 * activity's resume and result events to this object.
 */
public class RichAlertWXModule extends WXSDKEngine.DestroyableModule  {

     public static  int defColor= Color.parseColor("#000000");
     /**
      * Payment outcome read by onActivityResume: an empty string means success, and any other text
      * is reported as the failure message.
      */
     public static String message;
    public  static UserInfo userInfo;
      RichAlert alert;
      /**
       * Callback kept from a PINGANPAY call so the payment result can be reported after the user
       * returns to the page; it is set to null on every resume.
       */
      JSCallback g_jsCallback;
     /**
      * Created again on each setChatUserInfo call, on the thread that runs that call.
      */
     protected Handler mHandler;
    /**
     * Holds "pinganCallBack" only between starting a PINGANPAY payment and the next resume;
     * otherwise it is empty.
     */
    private String requestCode = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("manyi", resultCode+"设置完权限回来了");


    }

    //获取渠道信息
    @JSMethod(uiThread = true)
    public void getChannel(JSCallback jsCallback){
        // Reads the channel through Umeng's AnalyticsConfig using the page's context and always
        // reports code 0.
        String channle = AnalyticsConfig.getChannel(mWXSDKInstance.getContext());
        jsCallback.invoke(getJson("channel",0,channle));
    }

    //更新方法实现
    @JSMethod(uiThread = true)
    public void updateApp(JSONObject options, final JSCallback jsCallback){

        // options must provide "url", "content" and "length"; passing false makes the dialog
        // optional, so the user can cancel it.
        Log.i("manyi",options.toJSONString());
        //显示更新
        showCustUpdate(mWXSDKInstance.getContext(), options.getString("url"),options.getString("content"), options.getInteger("length"),false);
        // Invoked as soon as the dialog is shown, so code 0 only means the dialog opened, not that
        // the update finished.
        jsCallback.invoke(getJson("updateApp",0,"成功唤起本地更新"));
    }
    //回到页面时继续安装更新，并回传支付结果
    @Override
    public void onActivityResume() {
        super.onActivityResume();

        // Retries installation on every resume while AutoInstall.tempUpdate is set.
        if (AutoInstall.tempUpdate) {
            AutoInstall.install(mWXSDKInstance.getContext());
        }

        // For example, an empty message gives {type:"PINGANPAY", code:0, message:"success"}, while
        // the message "timeout" gives code -1 with "timeout" as the message.
        if ("pinganCallBack".equals(requestCode)) {
            if (message.length()>0) {
                g_jsCallback.invoke(getJson("PINGANPAY",-1, message));
            }else {
                g_jsCallback.invoke(getJson("PINGANPAY",0,"success" ));
            }
        }
        // Clearing the marker and the callback keeps a later unrelated resume from reporting the
        // payment a second time.
        requestCode = "";
        g_jsCallback=null;
    }

    @JSMethod(uiThread = false)
    @RequiresApi(api = Build.VERSION_CODES.M)
    public JSONObject toNaviteSync(JSONObject options) {
        // Only "encrypt" and "decrypt" are handled; any other nativeType returns null to the
        // caller.
        String type = options.getString("nativeType");
        if ("encrypt".equals(type)) {
            try {
                // The content is parsed and serialized again, so fastjson's form of the JSON is
                // encrypted, not the raw input; invalid JSON goes to the catch and returns code
                // -1.
                JSONObject jsonObject = JSONObject.parseObject(options.getString("content"));
                String outString = AESOperator.getInstance().encrypt(jsonObject.toJSONString());

                // Both branches label the result "decrypt"; callers tell success apart by code 0
                // or -1.
                return getJson("decrypt",0,  outString);
            } catch (Exception e) {
                e.printStackTrace();
                return getJson("decrypt",-1,  String.valueOf(e.getMessage()));
            }
        }else if ("decrypt".equals(type)) {
            try {
                String outString = options.getString("content");
                //去掉首尾字符
                outString = outString.substring(1, outString.length() - 1);
                outString = AESOperator.getInstance().decrypt(outString);

                return getJson("decrypt",0,  outString);
            } catch (Exception e) {
                e.printStackTrace();
                return getJson("decrypt",-1,  String.valueOf(e.getMessage()));
            }
        }

        return null;
    }

    @JSMethod(uiThread = true)
    public void toNavite(JSONObject options, final JSCallback jsCallback) {

        String type = options.getString("type");
        Bundle bundle = new Bundle();
        // Every option is copied into the bundle as a string, so the PayActivity variants receive
        // all fields the page sent.
        for (String key : options.keySet()) bundle.putString(key, options.getString(key));
        // Signing needs storage read and write permissions. On denial the app's system settings
        // page opens. On grant MainActivity starts with the given url.
        if ("sign".equals(type)) {

            //权限
            AndPermission.with(mWXSDKInstance.getContext())
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                    .onDenied(new Action() {
                        @Override
                        public void onAction(List<String> data) {
                            openPermission(mWXSDKInstance.getContext());
                        }
                    })
                    .onGranted(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Intent intent = new Intent(mUniSDKInstance.getContext(), MainActivity.class);
                            intent.putExtra("url",options.getString("url"));
                            mUniSDKInstance.getContext().startActivity(intent);
                        }
                    })
                    .start();

        }
        else if("chat" .equals(type)){
            String title = "客服咨询";
            // The consult source uses fixed values; only the title and context vary by call.
            ConsultSource source = new ConsultSource("sourceUrl", "货主", "custom information string");
            Unicorn.openServiceActivity(mWXSDKInstance.getContext(), title, source);

        }else if("unReadCount" .equals(type)) {

            // realName and username become setChatUserInfo's userName and mobile; username also
            // serves as the chat user id.
            setChatUserInfo(options.getString("realName"), options.getString("username"), jsCallback);


        }else if("PINGANPAY" .equals(type)) {
            // orderId is the only field checked here; a missing key among the others is stored as
            // a null extra.
            if (options.containsKey("orderId")) {
                // Setting both fields before startActivity lets onActivityResume recognize the
                // return from PayActivity and answer this callback.
                requestCode = "pinganCallBack";
                g_jsCallback = jsCallback;
                bundle.putString("orderId", options.getString("orderId"));
                bundle.putString("custAccId", options.getString("custAccId"));
                bundle.putString("mobile", options.getString("mobile"));
                bundle.putString("thirdCustId", options.getString("thirdCustId"));
                bundle.putString("p2pCode", options.getString("p2pCode"));
                bundle.putString("orig", options.getString("orig"));
                bundle.putString("enviroment", options.getString("enviroment"));
                mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), PayActivity.class).putExtras(bundle));
            }else {
                // When orderId is missing, only a toast is shown and the JS callback is never
                // invoked.
                Toast.makeText(mWXSDKInstance.getContext(),"缺少支付参数",Toast.LENGTH_LONG).show();

            }
        }
        else if("PINGANPAY_TYPE_MODIFY_PASSWORD" .equals(type)) {
            // The password variants start PayActivity with the copied bundle but keep no callback,
            // so no result is reported on resume.
            mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), PayActivity.class).putExtras(bundle));
        }
        else if("PINGANPAY_TYPE_FORGET_PASSWORD" .equals(type)) {
            mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), PayActivity.class).putExtras(bundle));
        }
        else if("PINGANPAY_TYPE_SET_PASSWORD" .equals(type)) {

            mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), PayActivity.class).putExtras(bundle));
        }
        else if("initUmengSDK" .equals(type)) {

            // Requests phone and storage permissions, and every handler is empty, so granting or
            // denying has no further effect and no callback is invoked.
            AndPermission.with(mWXSDKInstance.getContext()).permission(Manifest.permission.READ_PHONE_STATE
                    , Manifest.permission.CALL_PHONE
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.READ_EXTERNAL_STORAGE)
                    .rationale(new Rationale() {
                        @Override
                        public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {

                        }
                    })
                    .onDenied(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                        }
                    })
                    .onGranted(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {

                        }
                    }).start();
        }else if ("openQywxKf".equals(type)){
            // The "appId" option is used as the WeChat app key when creating the API object.
            String appKey = options.getString("appId");
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(mUniSDKInstance.getContext(), appKey);
            int wxSdkVersion = iwxapi.getWXAppSupportAPI();
            // The request is sent only when the installed WeChat supports opening customer-service
            // chat; otherwise nothing happens and no callback is invoked.
            if (wxSdkVersion >= com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {  //判断微信版本是否支持跳转客服
                // 拉起客服
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                // corpId and url select the enterprise and the customer-service account to open.
                req.corpId = options.getString("corpId");
                req.url = options.getString("url");
                iwxapi.sendReq(req);
            }

        }
    }

    @Override
    public void destroy() {

    }


    /**
     * Builds the common reply shape {type, code, message}; callers use 0 or 1 for success and -1
     * for failure.
     */
    private JSONObject getJson(String type,int code,String message){

        JSONObject returnJson = new JSONObject();
        returnJson.put("type",type);
        returnJson.put("code",code);
        returnJson.put("message",message);
        return returnJson;
    }

    //自定义在线更新弹窗  isUpdate 为 true 时强制更新
    private void showCustUpdate(final Context context,  final String path, final String description, final long length, boolean isUpdate) {
        // Each "&" in the description becomes a line break in the body, so "fix bugs&faster" shows
        // on two lines; the title keeps the raw text.
        final CustomDialogUpdate dialog = new CustomDialogUpdate(context, description.replace("&","\n"));
        dialog.setTitle(description);
        // Optional update: shows the cancel and confirm pair and hides the forced-update layout.
        if (isUpdate == false) {

            CustomDialogUpdate.txt_ship.setVisibility(View.GONE);
            CustomDialogUpdate.nomustlayout.setVisibility(View.VISIBLE);
            CustomDialogUpdate.mustlayout.setVisibility(View.GONE);
            final long startTime = System.currentTimeMillis();
            CustomDialogUpdate.btn_cancle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            CustomDialogUpdate.btn_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // After a download starts, this button dismisses the dialog whenever its label
                    // reads the cancel text instead of starting another download.
                    if ("取消".equals(((Button) v).getText().toString())) {
                        dialog.dismiss();
                    } else {
                        //权限
                        AndPermission.with(context)
                                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                                .onDenied(new Action() {
                                    @Override
                                    public void onAction(List<String> data) {
                                        // A denied storage request sends the user to the app's
                                        // settings page instead of downloading.
                                        openPermission(context);
                                    }
                                })
                                .onGranted(new Action() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        downloadApk(context, path, description, length, dialog);
                                    }
                                })
                                .start();

                    }
                }
            });

        } else {

            // Forced update: only the mustUpdate button is wired, so this branch gives no cancel
            // path.
            CustomDialogUpdate.nomustlayout.setVisibility(View.GONE);
            CustomDialogUpdate.mustlayout.setVisibility(View.VISIBLE);
            CustomDialogUpdate.mustUpdate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //权限
                    AndPermission.with(context)
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                            .onDenied(new Action() {
                                @Override
                                public void onAction(List<String> data) {
                                    openPermission(context);
                                }
                            })
                            .onGranted(new Action() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    downloadApk(context, path, description, length, dialog);
                                }
                            })
                            .start();
                }
            });

        }
        // Shown only after the layouts and listeners are configured, so the first draw already
        // reflects the chosen mode.
        dialog.show();
    }

    /**
     * Opens the system page for this app so the user can grant permissions by hand.
     */
    public void openPermission(Context context) {
        Intent intent = new Intent();
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // GINGERBREAD and later use the app-details settings action. Only FROYO and earlier use
        // the older InstalledAppDetails component with the package extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(intent);
    }

    private void downloadApk(final Context context, final String path, final String description, final long length, final CustomDialogUpdate dialog) {

        // A timestamp in the file name gives each download a distinct APK name.
        String vname = "driverapp" + System.currentTimeMillis();

        // Creates the base "manyi" folder first, so the per-version directory below it can be
        // created for the download.
        createFile();
        // Removes any existing path of the same name before the download starts.
        String downloadDir = getDownloadDir(path);
        OkGo.<File>get(path).execute(new FileCallback(downloadDir, vname + ".apk") {
            @Override
            public void onSuccess(Response<File> response) {
                Log.i("randomcode", "下载成功1 " + response.body());

               // Closes the dialog, records the downloaded file's absolute path in AutoInstall,
               // and then starts installation.
               dialog.dismiss();
                AutoInstall.setUrl(response.body().getAbsolutePath());
                AutoInstall.install(mWXSDKInstance.getContext());

            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                Log.i("manyi", "下载------- " + progress);
                try {

                    // Percent equals bytes received times 100 divided by the length from the page.
                    // For example, 5,000,000 of 20,000,000 gives 25. Any exception here, such as a
                    // zero length, is ignored and the bar stays as it was.
                    CustomDialogUpdate.progressbar.setProgress((int) (progress.currentSize * 100 / length));
                } catch (Exception e) {

                }
            }
            @Override
            public void onStart(Request<File, ? extends Request> request) {
                super.onStart(request);
                // Swaps the description for the progress bar, hides both start buttons, and
                // relabels the cancel button with the cancel text on a grey background.
                CustomDialogUpdate.scroll_content.setVisibility(View.GONE);
                CustomDialogUpdate.progressbar.setVisibility(View.VISIBLE);
                CustomDialogUpdate.btn_ok.setVisibility(View.GONE);
                CustomDialogUpdate.mustUpdate.setVisibility(View.GONE);
                CustomDialogUpdate.btn_cancle.setText("取消");
                dialog.setTitleText("更新中...");
                CustomDialogUpdate.btn_cancle.setBackgroundColor(Color.parseColor("#BFBFBF"));

            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                Log.i("randomcode", "下载失败1 " + response.body());
                // On failure the dialog closes and a toast reports that the download failed; the
                // JS side is not told.
                dialog.dismiss();
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * The folder is named after the URL's last path segment without ".apk", so
     * ".../files/app2.apk" maps to <external storage>/manyi/app2.
     */
    private String getDownloadDir(String url) {
        String[] urlParts = url.split("/");
        String downloadDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "manyi/" + urlParts[urlParts.length - 1].replace(".apk","");
        File file = new File(downloadDir);
        if (file.exists()) {
            file.delete();
        }
        return downloadDir;
    }
    //创建文件
    private void createFile() {
        // mkdirs also creates missing parent directories.
        File destDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "manyi/");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

    }

    /**
     * A stored "qiyuUserId" different from mobile means another user is now active. The new id is
     * saved and the Unicorn session is logged out before the new user info is set.
     */
    private void setChatUserInfo(String userName , final  String mobile , final  JSCallback jsCallback){

        mHandler = new Handler();

        final String qiyuUserId = SharePreferenceUtils.getInstance(mWXSDKInstance.getContext()).readConfig("qiyuUserId", "");
        if (qiyuUserId.equals(mobile) == false) {
            SharePreferenceUtils.getInstance(mWXSDKInstance.getContext()).writeConfig("qiyuUserId", mobile);
            Unicorn.logout();
        }

        // Waits 1500 ms, then sets the user info on the thread that created mHandler; the callback
        // fires only after Unicorn answers.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YSFUserInfo userInfo = new YSFUserInfo();
                userInfo.userId = mobile;
                // Only the name and mobile come from the caller; authentication status, source and
                // role are fixed, and the other fields are empty strings.
                userInfo.data = userInfoData(userName, mobile, "", "已认证", "", "", "安卓货主APP", "货主").toJSONString();

                Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        int unreadCount = Unicorn.getUnreadCount();
                        // Success here reports code 1 with the unread count as a string, for
                        // example "3".
                        jsCallback.invoke(getJson("unReadCount", 1, String.valueOf(unreadCount)));
                    }

                    @Override
                    public void onFailed(int code) {
                        System.out.println(code);
                        // Failures report code -1 with Unicorn's error code or the exception text
                        // as the message.
                        jsCallback.invoke(getJson("unReadCount", -1, String.valueOf(code)));
                    }

                    @Override
                    public void onException(Throwable exception) {
                        System.out.println("throwable");
                        jsCallback.invoke(getJson("unReadCount", -1, String.valueOf(exception)));
                    }
                });
            }

        },1500);
    }
    /**
     * Builds one user-info entry. hidden is added only when true, index only when 0 or more, and
     * label and href only when non-empty, so the -1 and null arguments leave those keys out.
     */
    private JSONObject userInfoDataItem(String key,Object value,boolean hidden,int index,String label,String href) {
        JSONObject item = new JSONObject();
        item.put("key",key);
        item.put("value",value);
        if (hidden) {
            item.put("hidden",true);
        }

        if (index >= 0) {
            item.put("index",index);
        }
        if (!TextUtils.isEmpty(label)) {
            item.put("label",label);
        }
        if (!TextUtils.isEmpty(href)) {
            item.put("href",href);
        }
        return item;
    }
    /**
     * Builds the eight fields in a fixed order. The first three have no index or label; the last
     * five get indexes 0 to 4 and display labels.
     */
    private JSONArray userInfoData(String userName,String mobile,String emila,String isapp,String bandCardCount,
                                  String recentOrder,String source,String type){
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(userInfoDataItem("real_name",userName,false,-1,null,null));
        jsonArray.add(userInfoDataItem("mobile_phone",mobile,false,-1,null,null));
        jsonArray.add(userInfoDataItem("email",emila,false,-1,null,null));
        jsonArray.add(userInfoDataItem("real_name_auth",isapp,false,0,"实名认证",null));
        jsonArray.add(userInfoDataItem("bound_bank_card",bandCardCount,false,1,"绑定银行卡",null));
        jsonArray.add(userInfoDataItem("recent_order",recentOrder,false,2,"最近订单",null));
        jsonArray.add(userInfoDataItem("source",source,false,3,"来源",null));
        jsonArray.add(userInfoDataItem("marketType",type,false,4,"身份",null));
        return jsonArray;
    }
    /**
     * Builds a minimal {key, value} object.
     */
    private JSONObject getJSON(String key,String value){
        JSONObject json = new JSONObject();
        json.put("key",key);json.put("value",value);
        return json;
    }
    /**
     * Same as the two-argument form, with an "index" key added.
     */
    private JSONObject getJSON(int index,String key,String value){
        JSONObject json = new JSONObject();
        json.put("index",index);
        json.put("key",key);
        json.put("value",value);
        return json;
    }
}
