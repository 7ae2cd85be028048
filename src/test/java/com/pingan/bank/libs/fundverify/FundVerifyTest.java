/*
 * Robolectric tests of the fund verification flow. PAFundVerify.start checks an order map and
 * starts FundVerifyActivity, whose fragments are tagged default, setpwd, modifypwd and forgetpwd.
 * The fragments take passwords on the secure keyboard plus an image code and an SMS code, and
 * submit to a local BankServer on port 18080. That server is created once per JVM by
 * Support.bank(), and smsCode reads back the last image and SMS codes it issued. Further tests
 * cover input checks, fragment stacking, recreation, cancel, per-instance failure listeners, the
 * package integrity check, form parameters, tokens and small helpers.
 */
package com.pingan.bank.libs.fundverify;

import static com.android.manyi.tms.owner.Support.idle;
import static com.android.manyi.tms.owner.Support.idleUntil;
import static com.android.manyi.tms.owner.Support.openKeyboard;
import static com.android.manyi.tms.owner.Support.surfaceOf;
import static com.android.manyi.tms.owner.Support.tap;
import static com.android.manyi.tms.owner.Support.typeNumbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.android.manyi.tms.owner.Support;
import com.pingan.bank.libs.fundverify.fragment.DefaultFragment;
import com.pingan.bank.libs.fundverify.fragment.SetPwdFragment;
import com.pingan.bank.libs.fundverify.model.FormData;
import com.pingan.bank.libs.fundverify.util.CurrencyUtil;
import com.pingan.bank.libs.fundverify.util.TextUtil;
import com.pingan.bank.libs.fundverify.util.TimestampAndTokenUtil;
import com.pingan.bank.libs.fundverify.util.ToggleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import bankserver.BankServer;
import cn.zalreria.iprotect.plugin.CEditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FundVerifyTest {
    private Activity host;
    private BankServer bank;
    private final List<String> failures = new ArrayList<>();
    /**
     * Only failedCheck records anything. The start and finish methods are ignored by these tests.
     */
    private final FundVerifyBack back = new FundVerifyBack() {
        public void startCheck() {
        }

        public void processCheck() {
        }

        public void finishCheck() {
        }

        public void failedCheck(String info) {
            failures.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Support.bank() creates the server on first use and returns the same one afterwards, so
        // port 18080 is bound only once however many tests run.
        bank = Support.bank();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // These static fields survive from one test to the next in the same JVM, so they are put
        // back to false and null after every test.
        Common.BUTTON_LOCATION = false;
        Common.closePasswordGroup = false;
        Common.title = null;
    }

    /**
     * The six fields start requires. The mobile number ends in 1234, which the default screen's
     * phone tip shows.
     */
    private static HashMap<String, String> order() {
        HashMap<String, String> map = new HashMap<>();
        map.put("orderid", "ORD1");
        map.put("P2PCode", "P2P");
        map.put("thirdCustId", "C9");
        map.put("custAccId", "888800001");
        map.put("mobile", "13800001234");
        map.put("orig", "orig-sign");
        return map;
    }

    private PAFundVerify verify() {
        PAFundVerify fundVerify = new PAFundVerify(host, true);
        // Points the instance at the port of the BankServer from Support.bank().
        fundVerify.setDebugBaseUrl("http://127.0.0.1:18080/ltcorporbank/");
        return fundVerify;
    }

    private FundVerifyActivity open(int type) {
        verify().start(host, back, order(), type);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Builds the activity from the intent start recorded. The idle lets the fragment
        // transactions queued during creation run.
        FundVerifyActivity activity = Robolectric.buildActivity(FundVerifyActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static <T extends View> T view(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    private Fragment screen(FundVerifyActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void typeInto(FundVerifyActivity activity, CEditText field, String keys) {
        // Tapping at (5, 5) inside the field opens the keyboard activity. The keys are then
        // pressed, followed by done.
        tap(field, 5, 5);
        typeNumbers(surfaceOf(openKeyboard(activity)), keys + "\n");
        idle();
    }

    /** Fetches the image code, has the bank send the SMS code and returns it. */
    private String smsCode(Fragment screen) {
        // lastImageCode is cleared first so that the wait ends only on a newly issued code. The
        // wait also needs the refresh button's text to be empty.
        bank.lastImageCode = null;
        Button refresh = view(screen, R.id.pa_btn_refresh);
        refresh.performClick();
        idleUntil(() -> bank.lastImageCode != null && refresh.getText().length() == 0);
        ((EditText) view(screen, R.id.pa_et_checkimgcode)).setText(bank.lastImageCode);
        // lastSmsCode is cleared so the value returned belongs to this send. After the success
        // toast, the send button must show only digits.
        bank.lastSmsCode = null;
        view(screen, R.id.pa_btn_send).performClick();
        idleUntil(() -> "发送短信成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((Button) view(screen, R.id.pa_btn_send)).getText().toString().matches("\\d+"));
        return bank.lastSmsCode;
    }

    private void submit(FundVerifyActivity activity, Fragment screen, String sms) {
        ((EditText) view(screen, R.id.pa_et_checkcode)).setText(sms);
        // Toasts are reset so that an earlier toast cannot end the wait. The wait then ends on
        // finishing or on any new toast.
        ShadowToast.reset();
        view(screen, R.id.pa_btn_submit).performClick();
        idleUntil(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void verifyScreenPaysWithPasswordTypedOnSecureKeyboard() {
        FundVerifyActivity activity = open(PAFundVerify.TYPE_DEFAULT);
        Fragment screen = screen(activity, "default");
        assertEquals("您预留的手机号码后4位为：1234", ((TextView) view(screen, R.id.pa_phone_tip)).getText().toString());
        CEditText password = view(screen, R.id.pa_passwd);
        typeInto(activity, password, "135790");
        // Six typed digits display as six asterisks, not as the digits.
        assertEquals("******", password.getText().toString());

        submit(activity, screen, smsCode(screen));

        assertTrue(activity.isFinishing());
        // Success finishes the activity with code 4101 and result data whose text contains the
        // success message.
        assertEquals(4101, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("pay_result_data_back").contains("交易成功"));
    }

    @Test
    public void wrongSmsCodeKeepsVerifyScreenOpen() {
        FundVerifyActivity activity = open(PAFundVerify.TYPE_DEFAULT);
        Fragment screen = screen(activity, "default");
        typeInto(activity, view(screen, R.id.pa_passwd), "135790");
        String sms = smsCode(screen);

        // Picks a code that always differs from the issued one: if the bank's code is 000000,
        // 111111 is sent instead.
        submit(activity, screen, sms.equals("000000") ? "111111" : "000000");

        assertFalse(activity.isFinishing());
        assertEquals("失败:动态密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksRefuseEmptyPasswordAndMissingSmsCode() {
        FundVerifyActivity activity = open(PAFundVerify.TYPE_DEFAULT);
        Fragment screen = screen(activity, "default");
        // The checks run in this order: empty password, then missing SMS code, then sending
        // without an image code. Each toast is read without idling.
        view(screen, R.id.pa_btn_submit).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        typeInto(activity, view(screen, R.id.pa_passwd), "135790");
        view(screen, R.id.pa_btn_submit).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        view(screen, R.id.pa_btn_send).performClick();
        assertEquals("发送短信失败，请先填入图片验证码！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modifyAndForgetOpenOverVerifyAndBackReturnsToIt() {
        FundVerifyActivity activity = open(PAFundVerify.TYPE_DEFAULT);
        Fragment verify = screen(activity, "default");
        int[] buttons = {R.id.pa_btn_modifypsw, R.id.pa_btn_forgetpsw};
        String[] tags = {"modifypwd", "forgetpwd"};
        for (int i = 0; i < 2; i++) {
            // Each button shows its fragment over the verify screen, which is hidden rather than
            // removed. Cancel removes that fragment and shows verify again.
            view(verify, buttons[i]).performClick();
            idle();
            Fragment over = screen(activity, tags[i]);
            assertTrue(over.isVisible());
            assertTrue(verify.isHidden());

            view(over, R.id.pa_btn_cancel).performClick();
            idle();
            assertTrue(verify.isVisible());
            assertNull(screen(activity, tags[i]));
        }
    }

    /**
     * Traces the checks on two entries. "13579" is five digits, so the minimum-length toast
     * appears. Five deletes clear it, and "111111" gives the low-strength toast. Six deletes clear
     * that, then "135790" against "135791" shows the mismatch hint and toast. Finally "<0" turns
     * the second entry's last 1 into 0, the entries match, and the submit with an SMS code ends
     * with 4101.
     */
    private void passwordScreen(int type, String tag, boolean withOld) {
        FundVerifyActivity activity = open(type);
        Fragment screen = screen(activity, tag);
        if (withOld) {
            typeInto(activity, view(screen, R.id.pa_passwd_old), "246801");
        }
        CEditText first = view(screen, R.id.pa_passwd_1);
        CEditText second = view(screen, R.id.pa_passwd_2);
        typeInto(activity, first, "13579");
        typeInto(activity, second, "13579");
        view(screen, R.id.pa_btn_submit).performClick();
        assertEquals("密码小于最小长度6位", ShadowToast.getTextOfLatestToast());

        // Each typeInto edits the text already in the field, so the leading '<' keys are needed to
        // empty it first.
        typeInto(activity, first, "<<<<<111111");
        typeInto(activity, second, "<<<<<111111");
        view(screen, R.id.pa_btn_submit).performClick();
        assertEquals("密码强度较低，建议使用数字或字母组合", ShadowToast.getTextOfLatestToast());

        typeInto(activity, first, "<<<<<<135790");
        typeInto(activity, second, "<<<<<<135791");
        // The mismatch hint shows as soon as the entries differ, before any submit.
        assertEquals(View.VISIBLE, view(screen, R.id.pwd_hint_2).getVisibility());
        view(screen, R.id.pa_btn_submit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("不一致"));

        typeInto(activity, second, "<0");
        submit(activity, screen, smsCode(screen));
        assertEquals(4101, shadowOf(activity).getResultCode());
    }

    @Test
    public void setPasswordScreenChecksBothEntriesThenSets() {
        passwordScreen(PAFundVerify.TYPE_SET_PASSWORD, "setpwd", false);
    }

    @Test
    public void passwordScreensComeBackAfterTheActivityIsRecreated() {
        verify().start(host, back, order(), PAFundVerify.TYPE_SET_PASSWORD);
        ActivityController<FundVerifyActivity> controller = Robolectric.buildActivity(FundVerifyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        idle();
        // After recreation the setpwd fragment must be found again under its tag and still be a
        // SetPwdFragment.
        controller.recreate();
        idle();
        assertTrue(screen(controller.get(), "setpwd") instanceof SetPwdFragment);
    }

    @Test
    public void modifyPasswordScreenChecksEntriesThenModifies() {
        passwordScreen(PAFundVerify.TYPE_MODIFY_PASSWORD, "modifypwd", true);
    }

    @Test
    public void resetPasswordScreenChecksEntriesThenResets() {
        passwordScreen(PAFundVerify.TYPE_FORGET_PASSWORD, "forgetpwd", false);
    }

    @Test
    public void cancelAsksForConfirmationThenEndsWith4096() {
        // With this switch set, the view with the submit id cancels instead. It opens a confirm
        // dialog whose bt_cancel button confirms and finishes with Common.Result_Cancel.
        Common.BUTTON_LOCATION = true;
        FundVerifyActivity activity = open(PAFundVerify.TYPE_DEFAULT);
        Fragment screen = screen(activity, "default");
        // swapped: the view with the submit id now cancels
        view(screen, R.id.pa_btn_submit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定退出本次操作吗？", ((TextView) dialog.findViewById(R.id.pa_dialog_content)).getText().toString());
        Button sure = dialog.findViewById(R.id.bt_cancel);
        assertEquals("确定", sure.getText().toString());
        sure.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Common.Result_Cancel, shadowOf(activity).getResultCode());
    }

    @Test
    public void titleAndPasswordGroupFollowTheSettings() {
        PAFundVerify fundVerify = verify();
        // Settings made on the instance before start must show up on the default screen: the title
        // text and a hidden password group.
        fundVerify.setTitleText("付款验证");
        fundVerify.closePasswordGroup(true);
        fundVerify.start(host, back, order(), PAFundVerify.TYPE_DEFAULT);
        FundVerifyActivity activity = Robolectric.buildActivity(FundVerifyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        Fragment screen = screen(activity, "default");
        assertEquals("付款验证", ((TextView) view(screen, R.id.title_text)).getText().toString());
        assertEquals(View.GONE, view(screen, R.id.password_group).getVisibility());
        assertNotNull(((android.widget.ImageView) view(screen, R.id.pa_img_logo)).getDrawable());
    }

    @Test
    public void startAnswersEachMissingOrEmptyFieldAndMapsTheType() {
        PAFundVerify fundVerify = verify();
        String[] keys = {"orderid", "P2PCode", "thirdCustId", "custAccId", "mobile", "orig"};
        // For each of the six keys, three bad maps are tried: the key removed, a blank " " value,
        // and null. Each start reports exactly one failure. A missing key gives a message starting
        // with 未包含, and blank and null give the same message, so null is handled as blank.
        for (String key : keys) {
            HashMap<String, String> missing = order();
            missing.remove(key);
            HashMap<String, String> empty = order();
            empty.put(key, " ");
            HashMap<String, String> none = order();
            none.put(key, null);
            failures.clear();
            fundVerify.start(host, back, missing, PAFundVerify.TYPE_DEFAULT);
            fundVerify.start(host, back, empty, PAFundVerify.TYPE_DEFAULT);
            fundVerify.start(host, back, none, PAFundVerify.TYPE_DEFAULT);
            assertEquals(3, failures.size());
            assertTrue(failures.get(0), failures.get(0).startsWith("未包含"));
            assertTrue(failures.get(1), failures.get(1).contains("为空"));
            assertEquals(failures.get(1), failures.get(2));
        }
        // None of the 18 rejected starts began an activity.
        assertNull(shadowOf(host).getNextStartedActivity());

        HashMap<String, String> noOrig = order();
        noOrig.remove("orig");
        // The password types start without orig, while the unknown type 12345 is given the full
        // map and falls back to Common.TYPE_DEFAULT. Each intent carries the mapped type and the
        // instance's timeStr.
        int[][] types = {{PAFundVerify.TYPE_SET_PASSWORD, Common.TYPE_SETPWD},
                {PAFundVerify.TYPE_MODIFY_PASSWORD, Common.TYPE_MODIFYPWD},
                {PAFundVerify.TYPE_FORGET_PASSWORD, Common.TYPE_FORGETPWD}, {12345, Common.TYPE_DEFAULT}};
        for (int[] type : types) {
            fundVerify.start(host, back, type[0] == 12345 ? order() : noOrig, type[0]);
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            assertEquals(type[1], intent.getIntExtra("type", 0));
            assertEquals(fundVerify.timeStr, intent.getStringExtra("timeStr"));
        }
    }

    @Test
    public void failuresReachOnlyTheListenerOfTheirOwnInstance() {
        PAFundVerify first = verify();
        List<String> heard = new ArrayList<>();
        first.setResponseListener(heard::add);
        first.start(host, back, order(), PAFundVerify.TYPE_SET_PASSWORD);
        FundVerifyActivity mine = Robolectric.buildActivity(FundVerifyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // An activity started by this instance passes the failure to that instance's listener and
        // returns true.
        assertTrue(mine.responseFailed("{\"remark\":\"x\"}"));
        assertEquals(1, heard.size());

        // A timeStr from no instance makes responseFailed return false and finish with
        // Result_CheckFailed. An intent with no extras finishes with the same code right after
        // setup.
        Intent other = new Intent(host, FundVerifyActivity.class).putExtra("timeStr", "elsewhere");
        FundVerifyActivity unsigned = Robolectric.buildActivity(FundVerifyActivity.class, other).setup().get();
        assertFalse(unsigned.responseFailed("y"));
        assertTrue(unsigned.isFinishing());
        assertEquals(Common.Result_CheckFailed, shadowOf(unsigned).getResultCode());
        FundVerifyActivity bare = Robolectric.buildActivity(FundVerifyActivity.class).setup().get();
        assertTrue(bare.isFinishing());
        assertEquals(Common.Result_CheckFailed, shadowOf(bare).getResultCode());
    }

    @Test
    public void integrityCheckRefusesAChangedPackage() throws Exception {
        // Copies the installed package entry by entry, appending one zero byte to one asset.
        // sourceDir is then pointed at the copy, so constructing PAFundVerify must throw with a
        // message naming that entry.
        String original = host.getApplicationInfo().sourceDir;
        File changed = File.createTempFile("changed", ".apk");
        try (ZipFile zip = new ZipFile(original); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = zip.getInputStream(entry)) {
                    in.transferTo(out);
                }
                if (entry.getName().equals("assets/images/pa_logo.png")) {
                    out.write(0);
                }
            }
        }
        host.getApplicationInfo().sourceDir = changed.getPath();
        try {
            new PAFundVerify(host, true);
            fail("a changed package passed");
        } catch (RuntimeException e) {
            assertEquals("!!!CRC校验失败--文件校验失败 assets/images/pa_logo.png!!!", e.getMessage());
        } finally {
            // The application info is shared by the tests that follow, so sourceDir is restored
            // even when the assertion fails.
            host.getApplicationInfo().sourceDir = original;
        }
    }

    @Test
    public void formParamsFollowTheRequestCode() {
        FormData form = new FormData();
        form.setOrderid("O");
        form.setP2PCode("P");
        form.setThirdCustId("T");
        form.setOrig("G");
        form.setImgVCode("1234");
        form.setCheckCode("654321");
        form.setNewPassword("N");
        form.setOldPassword("D");
        // The character passed selects the request's fields. For 'V' the key order is asserted,
        // including custAccId and mobile, which were never set.
        assertEquals("[orderid, type, P2PCode, thirdCustId, custAccId, mobile, newPassword, checkCode, orig]",
                form.getBaseParams('V').keySet().toString());
        Map<String, String> modify = form.getBaseParams('C');
        assertEquals("D", modify.get("oldPassword"));
        assertEquals(6, form.getBaseParams('I').size());
        // For '1' the type is S1, and checkCode carries the image code 1234 rather than 654321.
        Map<String, String> sms = form.getBaseParams('1');
        assertEquals("S1", sms.get("type"));
        assertEquals("1234", sms.get("checkCode"));
        // The security code here is the P2P code "P" followed by the third-party customer id "T".
        assertEquals("PT", form.getSecurityCode());
    }

    @Test
    public void aTokenRequestAnswersWithTheTimestampAndTheToken() {
        // Builds a PAFundVerify pointed at the local server before the token request. The instance
        // itself is not used.
        verify();
        List<String> answers = new ArrayList<>();
        TimestampAndTokenUtil.getTimestampRandom(host, new TimestampAndTokenUtil.TimeastampAndTokenBack() {
            public void gotTimestamp(String timestamp, String token) {
                answers.add(timestamp + "/" + token);
            }

            public void gotTimestamp(String timestamp) {
                answers.add(timestamp);
            }
        }, true);
        idleUntil(() -> !answers.isEmpty());
        // The answer comes through the two-argument method as digits, a slash and a null token.
        assertTrue(answers.get(0), answers.get(0).matches("\\d+/null"));
    }

    @Test
    public void helpersKeepTheirRules() {
        // toFixedIntStr maps null to "91234" and "ab" to "310591234".
        assertEquals("91234", DefaultFragment.toFixedIntStr(null));
        assertEquals("310591234", DefaultFragment.toFixedIntStr("ab"));
        assertEquals("人民币", CurrencyUtil.getChinese("CNY"));
        // A known currency code maps to a name, and an unknown one such as KRW comes back
        // unchanged.
        assertEquals("KRW", CurrencyUtil.getChinese("KRW"));
        TextView text = new TextView(host);
        TextUtil.format(text, 0);
        // Style 0 gives a 14 sp text size, checked in pixels through scaledDensity.
        assertEquals(14 * host.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        ToggleButton toggle = new ToggleButton(host);
        // The toggle gets a parent before setStyle. Its background must then be a
        // StateListDrawable with two states.
        new LinearLayout(host).addView(toggle);
        ToggleUtil.setStyle(host, toggle);
        assertTrue(toggle.getBackground() instanceof StateListDrawable);
        assertEquals(2, ((StateListDrawable) toggle.getBackground()).getStateCount());
    }
}
