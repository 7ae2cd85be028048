/*
 * A singleton holds the app credentials and one result callback, and decides whether the license
 * check passes. checkOnline(Context, ResultCallback) stores the callback and runs appSecret
 * through LicenseCipher with appKey. It parses the output as LocalData and compares its feature
 * and bundle id with appKey and the package name. A cached pituLicense file is checked by
 * verifyLicense; without one, checkOnline(Context, boolean) signs a request, posts it through
 * RetrofitManager and handles the reply on the main thread. Results go out through notifySuccess
 * and notifyFail, and init must run before any check.
 */
package com.belretra.esignsdk;

import facesdk.core.license.util.SignUtil;
import facesdk.core.license.util.LicenseCipher;
import facesdk.core.license.util.DigestUtil;
import facesdk.core.license.util.DeviceUtil;
import facesdk.core.license.util.FileUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belretra.base.net.RetrofitManager;
import com.belretra.base.net.request.CheckRequest;
import com.belretra.esignsdk.data.CheckResult;
import com.belretra.esignsdk.data.CloseEvent;
import com.belretra.esignsdk.data.LocalData;
import com.belretra.esignsdk.h5.H5Activity;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * eSign face verify sdk main class.
 */
public class EsignSdk {


    /**
     * Static, so it is shared by every instance; checkOnline sets it to the pituLicense path under
     * the app's external files directory before anything reads it.
     */
    public static String licensePath = "";

    /**
     * Request code passed to startActivityForResult by startH5Activity; 0x11 is 17, and the
     * caller's onActivityResult must compare against this value.
     */
    public static int REQUEST_CODE_H5 = 0x11;

    /**
     * Replaced on each checkOnline call and emptied by clearCallback; while it is null,
     * notifySuccess and notifyFail do nothing.
     */
    public ResultCallback callback = null;

    /**
     * Set by init; besides being compared with the parsed feature, it keys every
     * LicenseCipher.decrypt call and is appended to licensePath when a license is saved.
     */
    public String appKey = null;

    public String appSecret = null;

    /**
     * volatile so that a thread reading a non-null value from the unsynchronized outer check sees
     * a fully constructed object.
     */
    public static volatile EsignSdk instance = null;

    /**
     * Filled in by checkOnline(Context, ResultCallback); the boolean overload reads license,
     * bundle id, platform and url from it, so it must be set first.
     */
    public LocalData localData;

    /**
     * Both schemes start with the same value and change only through their setters; this class
     * reads them only in the getters.
     */
    public String realScheme = "esign://facesdk";
    public String signScheme = "esign://facesdk";


    /**
     * get sdk instance
     *
     * @return instance of sdk
     */
    public static EsignSdk getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (EsignSdk.class) {
                if (instance == null) {
                    instance = new EsignSdk();
                }
            }
        }
        return instance;
    }

    /**
     * init sdk with feature and secret
     *
     * @param feature feature
     * @param secret  secret
     */
    public void init(String feature, String secret) {
        this.appKey = feature;
        this.appSecret = secret;
    }

    public String getRealScheme() {
        return realScheme;
    }

    public void setSignScheme(String scheme) {
        signScheme = scheme;
    }

    public String getSignScheme() {
        return signScheme;
    }

    public void setRealScheme(String scheme) {
        realScheme = scheme;
    }

    /**
     * a easy way to check online
     *
     * @param context  context
     * @param callback callback
     */
    public void checkOnline(Context context, ResultCallback callback) {
        this.callback = callback;
        // Either credential missing reports failure, but execution carries on to the steps below.
        if (appKey == null || appSecret == null) {
            notifyFail();
        }
        this.callback = callback;

        // The app-specific external directory is created if absent, so the license path below has
        // a parent directory.
        File file1 = context.getExternalFilesDir(null);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        licensePath = file1 + "/pituLicense";
        File licenseFile = new File(licensePath);


        String pituLocalData = null;
        try {
            // If LicenseCipher throws, failure is reported and pituLocalData stays null, which
            // skips the LocalData checks below.
            pituLocalData = LicenseCipher.getInstance()
                    .decrypt(appKey, appSecret);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFail();
        }
        if (pituLocalData != null) {
            localData = new Gson().fromJson(pituLocalData, LocalData.class);
            // Gson yields null for empty input, and missing app data also counts as failure; this
            // is one of the paths that return at once.
            if (localData == null || localData.getAppDate() == null) {
                notifyFail();
                return;
            }
            // Both must match: the feature must equal appKey and the bundle id must equal the
            // running package name.
            if (!appKey.equals(localData.getAppDate().getFeature()) || !localData.getAppDate().getBundleId().equals(context.getPackageName())) {
                notifyFail();
            }
        }

        // A cached license is verified offline, and any exception it throws becomes a failure;
        // without a cache, the online check runs only when LocalData was parsed.
        if (licenseFile.exists()) {
            String localLicense = readFile(licenseFile.getAbsolutePath());
            try {
                verifyLicense(context, localLicense, false);
            } catch (Exception e) {
                e.printStackTrace();
                notifyFail();
            }
        } else {
            if (localData != null) {
                checkOnline(context, true);
            } else {
                //非法
                notifyFail();
            }
        }
    }

    /**
     * read license from local file
     *
     * @param fileName file path
     * @return local license
     */
    public String readFile(String fileName) {
        File file = new File(fileName);
        String fileContent = "";
        // A directory or a read error yields an empty string; each line gets a trailing newline,
        // so a file holding lines a and b returns "a\nb\n".
        if (!file.isDirectory())//检查此路径名的文件是否是一个目录(文件夹)
        {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bf = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bf.readLine()) != null) {
                    fileContent += line + "\n";
                }
                inputStream.close();
                //关闭输入流
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return fileContent;
    }


    /**
     * offline license verify.
     * recall online if failed.
     *
     * @param context   context
     * @param license   license
     * @param recursion not used
     * @throws Exception exception
     */
    public void verifyLicense(Context context, String license, boolean recursion) throws Exception {

        // The license text goes through LicenseCipher.decrypt with appKey and is then read by Gson
        // as a CheckResult.
        String mchCode = LicenseCipher.getInstance()
                .decrypt(appKey, license);

        CheckResult result = new Gson().fromJson(mchCode, CheckResult.class);


        if (result == null) {
            notifyFail();
        }

        long current = System.currentTimeMillis();

        // Status 1 succeeds at once. For any other status, a result whose expiry (milliseconds,
        // compared with the current time) is still ahead starts the online check, and notifyFail
        // at the end runs in both branches.
        if (result.getStatus() == 1) {
            notifySuccess();
        } else {
            if (current < result.getExpiredTime()) {
                checkOnline(context, true);
            } else {
                notifyFail();
            }
            notifyFail();
        }

    }


    public final void checkOnline(Context context, boolean isLocal) {

        // Dereferences localData without a check, so callers reach this only after localData has
        // been set.
        String localLicense = localData.getPituLicense();

        String uuid = localData.getAppDate().getBundleId();

        String platfrom = localData.getAppDate().getPlatform();

        String deviceId = DeviceUtil.getDeviceId(context);

        long timestamp = System.currentTimeMillis();
        // The signed text joins license, bundle id, platform, timestamp and device id in that
        // order; for example L, app, android, 1000 and D give Lappandroid1000D. That text is
        // digested and signed.
        String signLicense = localLicense + uuid + platfrom + timestamp + deviceId;

        String content = DigestUtil.digest(signLicense.getBytes());

        String sign = SignUtil.sign(content);

        // The timestamp is sent as a decimal string so it matches the digits inside the signed
        // text.
        CheckRequest checkRequest = new CheckRequest(localLicense, uuid, platfrom, timestamp + "", deviceId, sign);

        String url = localData.getAppDate().getUrl();
        if (url == null) {
            notifyFail();
            return;
        }
        URL url1 = null;
        try {
            url1 = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url1 == null) {
            notifyFail();
            return;
        }
        String host = url1.getHost();
        // The base keeps only the protocol and host, dropping any port and path; the full url is
        // still passed to checkLicense.
        String base = url1.getProtocol() + "://" + host;
        RetrofitManager.INSTANCE.init(context, base);
        // The request runs on the io scheduler and the consumers run on the main thread, so
        // callbacks fire on the UI thread.
        RetrofitManager.INSTANCE.getService().checkLicense(localData.getAppDate().getUrl(), checkRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        // RxJava routes an exception thrown here to the error consumer, which
                        // reports failure. Status 1 writes the raw response to licensePath plus
                        // appKey and reports success.
                        String mchCode = LicenseCipher.getInstance().decrypt(appKey, response);
                        CheckResult result = new Gson().fromJson(mchCode, CheckResult.class);
                        if (result == null
                                || result.getStatus() != 1) {
                            notifyFail();
                        } else {
                            FileUtil.writeFile(licensePath + appKey, response.toString());
                            notifySuccess();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        notifyFail();
                    }
                });

    }


    /**
     * do a callback when success
     */
    public void notifySuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * do a callback when failed
     */
    public void notifyFail() {
        if (callback != null) {
            callback.onFail();
        }
    }


    /**
     * clear all callback when finished
     */
    public void clearCallback() {
        // After this, results of checks still in flight are dropped.
        this.callback = null;
    }


    /**
     * finish h5Activity
     */
    public void finishH5Activity() {
        // Any EventBus subscriber registered for CloseEvent on the default bus receives it.
        CloseEvent event = new CloseEvent();
        EventBus.getDefault().post(event);
    }


    /**
     * init h5 page for sdk implement
     *
     * @param activity activity
     * @param url      page url
     */
    public void startH5Activity(Activity activity, String url) {
        // The page url travels as the "url" extra.
        Intent intent = new Intent();
        intent.setClass(activity, H5Activity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, REQUEST_CODE_H5);
    }


    /**
     * callback interface
     */
    public interface ResultCallback {
        void onSuccess();

        void onFail();
    }
}
