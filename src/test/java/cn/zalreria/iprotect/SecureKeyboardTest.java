package cn.zalreria.iprotect;

import static com.android.manyi.tms.owner.Support.idle;
import static com.android.manyi.tms.owner.Support.openKeyboard;
import static com.android.manyi.tms.owner.Support.surfaceOf;
import static com.android.manyi.tms.owner.Support.tap;
import static com.android.manyi.tms.owner.Support.typeNumbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.manyi.tms.owner.Support;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdActivity;
import cn.zalreria.iprotect.plugin.CKbdForPayActivity;
import cn.zalreria.iprotect.plugin.CKeyBoard;
import cn.zalreria.iprotect.plugin.CPayEditText;
import cn.zalreria.iprotect.plugin.CWebProxyBridge;
import cn.zalreria.iprotect.service.CKeyBoardService;
import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKbdSurfaceView;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecureKeyboardTest {
    private static KeyPair keys;
    private static String modulus;
    private Activity host;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        modulus = ((RSAPublicKey) keys.getPublic()).getModulus().toString(16).toUpperCase();
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(cipher.doFinal(HexFormat.of().parseHex(hex)));
    }

    private CEditText field(CEditTextAttrSet attr) {
        CEditText field = new CEditText(host);
        LinearLayout root = new LinearLayout(host);
        root.addView(field, 300, 80);
        host.setContentView(root);
        field.initialize(attr);
        idle();
        return field;
    }

    private void type(CEditText field, String keys) {
        tap(field, 5, 5);
        typeNumbers(surfaceOf(openKeyboard(host)), keys);
    }

    /** Presses keys on the full keyboard: rows 1234567890 / qwertyuiop / asdfghjkl_ / zxcvbnm.,- / delete done. */
    private static void typeFull(View surface, String keys) {
        String layout = "1234567890qwertyuiopasdfghjkl_zxcvbnm.,-";
        for (char c : keys.toCharArray()) {
            int i = c == '\n' ? 47 : layout.indexOf(c);
            tap(surface, (i % 10 + 0.5f) * surface.getWidth() / 10, (i / 10 + 0.5f) * surface.getHeight() / 5);
        }
    }

    @Test
    public void tappingAFieldOpensItsKeyboardAndTheTypedKeysStayNative() throws Exception {
        CEditText field = field(new CEditTextAttrSet());
        assertTrue(field.publicKeyModulus(modulus));
        tap(field, 5, 5);
        CKbdActivity keyboard = openKeyboard(host);
        typeNumbers(surfaceOf(keyboard), "2468");
        assertEquals("****", field.getText().toString());
        assertEquals(-2, field.verify());
        typeNumbers(surfaceOf(keyboard), "13\n");
        assertTrue(keyboard.isFinishing());
        assertEquals("******", field.getText().toString());
        assertEquals(0, field.verify());
        assertEquals('M', field.getComplexDegree());
        assertEquals("246813:20261213", decrypt(field.getValue(":20261213")));
        assertEquals("TS:246813", decrypt(field.getPinValue("TS")));

        CEditText same = new CEditText(host);
        same.initialize(new CEditTextAttrSet());
        same.openCKbd();
        typeNumbers(surfaceOf(openKeyboard(host)), "246813");
        assertEquals(field.getMeasureValue(), same.getMeasureValue());

        field.openCKbd();
        CKbdActivity again = openKeyboard(host);
        field.closeCKbd();
        idle();
        assertTrue(again.isFinishing());
        field.clear();
        assertEquals(0, field.getLength());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void keyboardScreenHonoursFinishModeClearOnPauseAndPopMode() {
        CEditTextAttrSet attr = new CEditTextAttrSet();
        attr.finishMode = 1;
        CEditText field = field(attr);
        field.openCKbd();
        ActivityController<CKbdActivity> screen = Robolectric.buildActivity(CKbdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        typeNumbers(surfaceOf(screen.get()), "77\n");
        assertFalse(screen.get().isFinishing());
        assertEquals("**", field.getText().toString());

        screen.pause();
        idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(0, field.getLength());

        field.openCKbd();
        CKbdActivity pop = openKeyboard(host);
        long t = android.os.SystemClock.uptimeMillis();
        pop.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_OUTSIDE, 10, 20, 0));
        assertTrue(pop.isFinishing());
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(CKbdActivity.ACTION_OUTSIDE_CLOSE, outside.getAction());
    }

    @Test
    public void verifyGradeAndLengthFollowTheRules() throws Exception {
        CEditTextAttrSet attr = new CEditTextAttrSet();
        attr.softkbdType = 1;
        attr.accepts = "[0-9]";
        attr.maxLength = 8;
        CEditText field = field(attr);
        assertEquals(-1, field.verify());
        assertEquals('E', field.getComplexDegree());
        String[][] cases = {{"123456a", "-3", "H"}, {"111111", "0", "W"}, {"121212", "0", "F"}, {"a_1b2c", "-3", "S"},
                {"1357924680", "0", "M"}};
        for (String[] c : cases) {
            field.clear();
            tap(field, 5, 5);
            typeFull(surfaceOf(openKeyboard(host)), c[0] + "\n");
            assertEquals(c[0], Short.parseShort(c[1]), field.verify());
            assertEquals(c[0], c[2].charAt(0), field.getComplexDegree());
        }
        assertEquals(8, field.getLength());
        assertNull(field.getPinValue("x"));
        assertEquals("no public key imported", field.lastError());
        assertFalse(field.publicKeyModulus("not hex"));
    }

    @Test
    public void aFieldIgnoresBroadcastsOfOtherHandles() {
        CEditText field = field(new CEditTextAttrSet());
        type(field, "12");
        CEditText other = new CEditText(host);
        other.initialize(new CEditTextAttrSet());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(host);
        field.setText("");
        lbm.sendBroadcast(new Intent(field.getReceiverAction()).putExtra("CKbdHandle", -7).putExtra("CKbdInfo", "UpdateInfo"));
        lbm.sendBroadcast(new Intent(other.getReceiverAction()).putExtra("CKbdInfo", "UpdateInfo"));
        idle();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void namedKeyboardReportsItsStatesAndPaysForAResult() {
        List<String> states = new ArrayList<>();
        CKeyBoard keyboard = new CKeyBoard(host, "pay");
        keyboard.initCSoftKeyBoard(new CEditTextAttrSet());
        keyboard.setWebViewStateFuncName("onState");
        keyboard.setStateInterface((fn, name, state, length) -> states.add(fn + "/" + name + "/" + state + "/" + length));
        keyboard.openCKbd();
        CKbdActivity screen = openKeyboard(host);
        typeNumbers(surfaceOf(screen), "90\n");
        assertEquals("[onState/pay/OpenInfo/0, onState/pay/UpdateInfo/1, onState/pay/UpdateInfo/2, onState/pay/CloseInfo/2]",
                states.toString());
        CKeyBoard sameName = new CKeyBoard(host, "pay");
        sameName.initCSoftKeyBoard(new CEditTextAttrSet());
        assertEquals(2, sameName.getLength());

        keyboard.openCkbdForPay(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        CKbdForPayActivity pay = Robolectric.buildActivity(CKbdForPayActivity.class, intent).setup().get();
        typeNumbers(surfaceOf(pay), "1\n");
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(3, shadowOf(pay).getResultIntent().getIntExtra("length", 0));
    }

    @Test
    public void webBridgeDrivesKeyboardsByNameAndCallsThePageBack() {
        WebView page = new WebView(host);
        CWebProxyBridge bridge = new CWebProxyBridge(host, page);
        assertTrue(bridge.createKeyBoard("k-1"));
        bridge.setStateInterface("k-1", "app.onState");
        bridge.openKeyBoard("k-1");
        typeNumbers(surfaceOf(openKeyboard(host)), "5");
        assertEquals("javascript:app.onState('k\\u002d1','UpdateInfo',1)", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, bridge.getLength("k-1"));

        bridge.setStateInterface("k-1", "alert(1);x");
        bridge.closeKeyBoard("k-1");
        idle();
        assertEquals("javascript:app.onState('k\\u002d1','UpdateInfo',1)", shadowOf(page).getLastLoadedUrl());

        for (int i = 2; i <= 9; i++) {
            bridge.createKeyBoard("k" + i);
        }
        assertFalse(bridge.publicKeyModulus("k-1", modulus));
        assertTrue(bridge.publicKeyModulus("k2", modulus));
        assertTrue(bridge.publicKeyModulus("k9", modulus));
        assertEquals('E', bridge.getComplexDegree("k-1"));
    }

    @Test
    public void cipherTextIsTheJsonUnderTheGivenKey() throws Exception {
        StringBuffer out = new StringBuffer();
        assertEquals(0, new CWebProxyBridge(host, new WebView(host)).getCipherText(null, modulus, "101", "T1", "{\"a\":1}", out));
        assertEquals("T1:{\"a\":1}", decrypt(out.toString()));
        assertEquals(AlgUtils.ERROR_KEY, AlgUtils.getCipherText(null, "xyz", "101", "T1", "{}", out));
        assertEquals(AlgUtils.ERROR_PARAM, AlgUtils.getCipherText(null, modulus, "101", "T1", "", out));
    }

    @Test
    public void payBoxShowsOneDotPerTypedDigit() {
        CPayEditText box = new CPayEditText(host);
        host.setContentView(box, new ViewGroup.LayoutParams(600, 100));
        box.initialize(new CEditTextAttrSet(), 0, 6, 0xFF000000, 5, 1, 0xFFCCCCCC);
        idle();
        box.openCKbd();
        typeNumbers(surfaceOf(openKeyboard(host)), "123");
        assertEquals(3, Support.dotsShown(box));
        assertEquals(3, box.getLength());
    }

    private CKbdSurfaceView inWindowKeyboard() {
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof CKbdSurfaceView ? (CKbdSurfaceView) last : null;
    }

    private void showAgain(CEditTextView field) {
        field.clearFocus();
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(inWindowKeyboard() != null);
    }

    @Test
    public void inWindowKeyboardFillsItsFieldAndClosesOnDoneBackOutsideTouchAndScreenOff() {
        CKeyBoardService service = Robolectric.setupService(CKeyBoardService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host, CKeyBoardService.class), service.onBind(null));
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFocusableInTouchMode(true);
        TextView outside = new TextView(host);
        CEditTextView field = new CEditTextView(host);
        root.addView(field, 300, 80);
        root.addView(outside, 300, 80);
        host.setContentView(root);
        List<View> finished = new ArrayList<>();
        field.initialize(new CEditTextAttrSet(), finished::add);
        idle();

        showAgain(field);
        typeNumbers(inWindowKeyboard(), "4321\n");
        assertEquals("****", field.getText().toString());
        assertEquals(4, field.getLength());
        assertEquals(List.of(field), finished);
        assertNull(inWindowKeyboard());
        assertFalse(field.hasFocus());

        showAgain(field);
        assertTrue(field.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(inWindowKeyboard());

        showAgain(field);
        tap(outside, 5, 5);
        assertNull(inWindowKeyboard());

        showAgain(field);
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(inWindowKeyboard());
        assertNotEquals(0, field.getMeasureValue().length());
    }
}
