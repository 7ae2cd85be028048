/*
 * Drives RichAlertWXModule under Robolectric the way its host page would: each test binds a fresh
 * module to a plain activity, passes fastjson options in, and gathers every callback answer into a
 * list. Screens the module starts are read back from the page's shadow as intents. Where a test
 * follows a screen, it builds that intent into a live activity and feeds the activity's result
 * back by hand. Some answers only arrive on the module's onActivityResume, so tests call it
 * explicitly to play the return to the page. Downloads go to a JDK HttpServer on the loopback
 * address.
 */
package uni.dcloud.io.uniplugin_richalert;

import static com.android.manyi.tms.owner.Support.idle;
import static com.android.manyi.tms.owner.Support.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.android.manyi.tms.owner.Support;
import com.belretra.esignsdk.EsignSdk;
import com.belretra.esignsdk.h5.H5Activity;
import com.pingan.bank.libs.fundverify.FundVerifyActivity;
import com.pingan.bank.libs.fundverify.R;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import uni.dcloud.io.uniplugin_richalert.activity.PayActivity;
import uni.dcloud.io.uniplugin_richalert.esign.MainActivity;
import uni.dcloud.io.utils.SharePreferenceUtils;
import uni.dcloud.io.weight.CustomDialogUpdate;

/** Calls the module as the uni-app runtime does: instance over the page's activity, JSON in, JSON back. */
@RunWith(RobolectricTestRunner.class)
public class RichAlertWXModuleTest {
    private Activity page;
    private RichAlertWXModule module;
    /**
     * JUnit makes a new test object per test method, so this list starts empty each time.
     * Callbacks append in call order, which makes answers.get(0) the first answer.
     */
    private final List<JSONObject> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Support.bank();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new RichAlertWXModule();
        // Both SDK instance fields share one WXSDKInstance over the page, so the module sees the
        // same activity context whichever field it reads.
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.mUniSDKInstance = module.mWXSDKInstance;
    }

    @After
    public void tearDown() {
        // message is static and outlives the module object, so it is cleared after each test to
        // stop one test's value leaking into the next.
        RichAlertWXModule.message = null;
    }

    private void grantStorage() {
        // Robolectric starts with these permissions ungranted, so only the tests that call this
        // run with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private JSONObject options(String json) {
        return JSONObject.parseObject(json);
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns: successive calls walk the queue of
        // started screens and give null once it is empty, which drain relies on.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void getChannelAnswersTheManifestChannel() {
        module.getChannel(o -> answers.add((JSONObject) o));
        assertEquals(JSONObject.parseObject("{\"type\":\"channel\",\"code\":0,\"message\":\"guangxi\"}"), answers.get(0));
    }

    @Test
    public void updateDownloadsWithProgressThenInstallsOnceAllowed() throws Exception {
        grantStorage();
        // The 50000-byte body matches the length given in the options, so a complete download
        // should leave the progress bar at 100.
        byte[] apk = new byte[50000];
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        files.start();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/owner-1.0.2.apk";
            module.updateApp(options("{\"url\":\"" + url + "\",\"content\":\"修复问题&提升速度\",\"length\":50000}"),
                    o -> answers.add((JSONObject) o));
            assertEquals("成功唤起本地更新", answers.get(0).getString("message"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof CustomDialogUpdate && dialog.isShowing());

            // Confirming switches the dialog into download mode: the cancel button's text changes
            // and the progress bar becomes visible.
            CustomDialogUpdate.btn_ok.performClick();
            assertEquals("取消", CustomDialogUpdate.btn_cancle.getText().toString());
            assertEquals(View.VISIBLE, CustomDialogUpdate.progressbar.getVisibility());
            // The download is waited for, not run inline, so the test idles until a screen start
            // appears, then checks full progress, a closed dialog and the unknown-sources settings
            // screen.
            idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
            assertEquals(100, CustomDialogUpdate.progressbar.getProgress());
            assertTrue(!dialog.isShowing());
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());

            // With package installs now allowed, the next resume starts the installer view intent,
            // typed as an APK and pointing at a content URI.
            shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);
            module.onActivityResume();
            Intent install = started();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
            // A second resume starts nothing, showing the pending install is used up by the first
            // one.
            module.onActivityResume();
            assertNull(started());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void aFailedUpdateDownloadStopsAndSaysSo() throws Exception {
        grantStorage();
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        files.start();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/gone.apk";
            module.updateApp(options("{\"url\":\"" + url + "\",\"content\":\"x\",\"length\":10}"), o -> answers.add((JSONObject) o));
            Dialog dialog = ShadowDialog.getLatestDialog();
            CustomDialogUpdate.btn_ok.performClick();
            // After the failure toast, the pause and extra idle leave room for any repeat request,
            // so asked still being 1 shows the URL was fetched once.
            idleUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
            Thread.sleep(300);
            idle();
            assertEquals(1, asked.get());
            assertTrue(!dialog.isShowing());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void syncEncryptionRoundTrips() {
        // The content is itself a JSON string; on success code is 0 and the ciphertext comes back
        // in message.
        JSONObject encrypted = module.toNaviteSync(options("{\"nativeType\":\"encrypt\",\"content\":\"{\\\"orderId\\\":\\\"A1\\\"}\"}"));
        assertEquals(0, encrypted.getIntValue("code"));
        JSONObject back = new JSONObject();
        back.put("nativeType", "decrypt");
        // The ciphertext goes back wrapped in quotes, and decrypting it yields the original JSON
        // text.
        back.put("content", "\"" + encrypted.getString("message") + "\"");
        assertEquals("{\"orderId\":\"A1\"}", module.toNaviteSync(back).getString("message"));
        // An unrecognised nativeType gives null rather than an error answer.
        assertNull(module.toNaviteSync(options("{\"nativeType\":\"other\"}")));
    }

    @Test
    public void signOpensTheSigningPageAndClosesWithIt() {
        grantStorage();
        module.toNavite(options("{\"type\":\"sign\",\"url\":\"https://sign.example.org/c/1\"}"), o -> answers.add((JSONObject) o));
        Intent opened = started();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity sign = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The sign screen hands the URL on by startActivityForResult, so the H5 page is built from
        // that pending intent and its url extra checked.
        ShadowActivity.IntentForResult h5 = shadowOf(sign).getNextStartedActivityForResult();
        H5Activity pageScreen = Robolectric.buildActivity(H5Activity.class, h5.intent).setup().get();
        assertEquals("https://sign.example.org/c/1", h5.intent.getStringExtra("url"));

        // Closing through the SDK finishes the H5 page, but the sign screen finishes only after
        // RESULT_OK is delivered to it by hand.
        EsignSdk.getInstance().finishH5Activity();
        idle();
        assertTrue(pageScreen.isFinishing());
        shadowOf(sign).receiveResult(h5.intent, Activity.RESULT_OK, null);
        assertTrue(sign.isFinishing());
    }

    @Test
    public void chatOpensTheServiceAndUnreadCountKeepsTheUser() {
        module.toNavite(options("{\"type\":\"chat\"}"), o -> answers.add((JSONObject) o));
        // The chat type starts its screen at once with the title extra set.
        assertEquals("客服咨询", started().getStringExtra("title"));

        module.toNavite(options("{\"type\":\"unReadCount\",\"realName\":\"张三\",\"username\":\"13800001234\"}"),
                o -> answers.add((JSONObject) o));
        // The username is stored under the preference key before any answer is sent.
        assertEquals("13800001234", SharePreferenceUtils.getInstance(page).readConfig("qiyuUserId", ""));
        assertTrue(answers.isEmpty());
        // No answer arrives synchronously; advancing the main looper by 1500 ms delivers code 1
        // with an unread count of "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(JSONObject.parseObject("{\"type\":\"unReadCount\",\"code\":1,\"message\":\"0\"}"), answers.get(0));
    }

    /**
     * The order fields have no braces, so tests can splice them into an object, or cut the mobile
     * pair out with a plain string replace.
     */
    private static final String ORDER = "\"orderId\":\"ORD1\",\"custAccId\":\"888800001\",\"mobile\":\"13800001234\","
            + "\"thirdCustId\":\"C9\",\"p2pCode\":\"P2P\",\"orig\":\"o\",\"enviroment\":\"test\"";

    private void drain() {
        // Each call consumes one queued start; the empty body is intentional.
        while (started() != null) {
            // earlier screens' starts
        }
    }

    private PayActivity pay(String json) {
        // Clearing earlier starts first makes the following started() return the PayActivity
        // intent that the module just queued.
        drain();
        module.toNavite(options(json), o -> answers.add((JSONObject) o));
        return Robolectric.buildActivity(PayActivity.class, started()).setup().get();
    }

    @Test
    public void payRunsTheVerifyScreenAndAnswersOnResume() {
        PayActivity pay = pay("{\"type\":\"PINGANPAY\"," + ORDER + "}");
        // PayActivity opens the verify screen for a result at once, so its intent can be checked
        // without building it.
        ShadowActivity.IntentForResult verify = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(FundVerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
        assertEquals(512, verify.intent.getIntExtra("type", 0));
        // Result code 4101 with flag "1" in the returned data makes PayActivity finish. The
        // success answer is held until the module's next resume, and a second resume adds nothing.
        shadowOf(pay).receiveResult(verify.intent, 4101, new Intent().putExtra("pay_result_data_back", "{\"flag\":\"1\"}"));
        assertTrue(pay.isFinishing());
        module.onActivityResume();
        assertEquals(JSONObject.parseObject("{\"type\":\"PINGANPAY\",\"code\":0,\"message\":\"success\"}"), answers.get(0));

        module.onActivityResume();
        assertEquals(1, answers.size());
    }

    @Test
    public void cancelledOrRefusedPayAnswersTheReason() {
        PayActivity pay = pay("{\"type\":\"PINGANPAY\"," + ORDER + "}");
        FundVerifyActivity verify = Robolectric.buildActivity(FundVerifyActivity.class,
                shadowOf(pay).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // Backing out raises a confirm dialog, and its bt_sure button sets the verify screen's
        // result code. Robolectric does not pass results between activities, so that code is
        // handed to PayActivity here.
        verify.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_sure).performClick();
        shadowOf(pay).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), null);
        module.onActivityResume();
        assertEquals(JSONObject.parseObject("{\"type\":\"PINGANPAY\",\"code\":-1,\"message\":\"用户取消\"}"), answers.get(0));

        // Without mobile, the pay screen still starts, but the answer on resume is the
        // missing-phone refusal.
        pay("{\"type\":\"PINGANPAY\"," + ORDER.replace("\"mobile\":\"13800001234\",", "") + "}");
        module.onActivityResume();
        assertEquals("未包含会员手机号，不能处理该请求", answers.get(1).getString("message"));

        drain();
        // With no order fields at all, the module only shows a toast and starts no screen.
        module.toNavite(options("{\"type\":\"PINGANPAY\"}"), o -> answers.add((JSONObject) o));
        assertEquals("缺少支付参数", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void passwordTypesOpenTheirScreens() {
        // Each pair holds a pay type and the tag of the fragment the verify screen must show for
        // it.
        String[][] types = {{"PINGANPAY_TYPE_SET_PASSWORD", "setpwd"}, {"PINGANPAY_TYPE_MODIFY_PASSWORD", "modifypwd"},
                {"PINGANPAY_TYPE_FORGET_PASSWORD", "forgetpwd"}};
        for (String[] type : types) {
            PayActivity pay = pay("{\"type\":\"" + type[0] + "\"," + ORDER + "}");
            FundVerifyActivity verify = Robolectric.buildActivity(FundVerifyActivity.class,
                    shadowOf(pay).getNextStartedActivityForResult().intent).setup().get();
            idle();
            // The idle lets the verify screen's fragment transaction run before its visibility is
            // checked.
            assertTrue(type[0], verify.getSupportFragmentManager().findFragmentByTag(type[1]).isVisible());
        }
    }

    @Test
    public void umengInitAsksForItsPermissionsAndWechatNeedsItsApp() {
        module.toNavite(options("{\"type\":\"initUmengSDK\"}"), o -> answers.add((JSONObject) o));
        // Permission requests go through an activity, which the idle lets be started before it is
        // read.
        idle();
        Intent asked = started();
        assertEquals("com.yanzhenjie.permission.PermissionActivity", asked.getComponent().getClassName());

        drain();
        module.toNavite(options("{\"type\":\"openQywxKf\",\"appId\":\"wx1\",\"corpId\":\"ww1\",\"url\":\"https://work.example.org/kf\"}"),
                o -> answers.add((JSONObject) o));
        // In this test environment the call neither starts a screen nor sends an answer.
        idle();
        assertNull(started());
        assertTrue(answers.isEmpty());
    }
}
