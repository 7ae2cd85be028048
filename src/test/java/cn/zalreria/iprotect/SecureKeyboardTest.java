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
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.manyi.tms.owner.Support;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdActivity;
import cn.zalreria.iprotect.plugin.CKbdForPayActivity;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.plugin.CKeyBoard;
import cn.zalreria.iprotect.plugin.CPayEditText;
import cn.zalreria.iprotect.plugin.CWebProxyBridge;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardService;
import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKbdSurfaceView;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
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
        keys = rsa();
        modulus = ((RSAPublicKey) keys.getPublic()).getModulus().toString(16).toUpperCase();
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The caller's RSA public key as modulus (hex), DER (Base64) and CryptoAPI PUBLICKEYBLOB (Base64). */
    private static String[] forms(KeyPair pair) {
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        int size = (key.getModulus().bitLength() + 7) / 8;
        byte[] n = key.getModulus().toByteArray();
        ByteBuffer blob = ByteBuffer.allocate(20 + size).order(ByteOrder.LITTLE_ENDIAN);
        blob.put((byte) 6).put((byte) 2).putShort((short) 0).putInt(0xA400).put("RSA1".getBytes())
                .putInt(size * 8).putInt(key.getPublicExponent().intValue());
        for (int i = 1; i <= size; i++) {
            blob.put(n[n.length - i]);
        }
        Base64.Encoder base64 = Base64.getEncoder();
        return new String[] {key.getModulus().toString(16), base64.encodeToString(key.getEncoded()),
                base64.encodeToString(blob.array())};
    }

    /** Opens OpenSSL's SM2 ciphertext (DER: x, y, SM3 hash, ciphertext) with the private key. */
    private static String openSm2(AsymmetricCipherKeyPair pair, String hex) throws Exception {
        ASN1Sequence c = ASN1Sequence.getInstance(HexFormat.of().parseHex(hex));
        ECPoint c1 = GMNamedCurves.getByName("sm2p256v1").getCurve().createPoint(
                ASN1Integer.getInstance(c.getObjectAt(0)).getValue(), ASN1Integer.getInstance(c.getObjectAt(1)).getValue());
        byte[] raw = Arrays.concatenate(c1.getEncoded(false), ASN1OctetString.getInstance(c.getObjectAt(2)).getOctets(),
                ASN1OctetString.getInstance(c.getObjectAt(3)).getOctets());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, pair.getPrivate());
        return new String(engine.processBlock(raw, 0, raw.length));
    }

    /** Calls a method that every field class offers under the same name. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Object field, String name, Object... args) throws Exception {
        for (Method m : field.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return (T) m.invoke(field, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String decrypt(String hex) throws Exception {
        return decrypt(keys, HexFormat.of().parseHex(hex));
    }

    private static String decrypt(KeyPair pair, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return new String(cipher.doFinal(data));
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
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, host.getPackageManager()
                .getActivityInfo(new ComponentName(host, CKbdActivity.class), 0).launchMode);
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
    public void aTapThatFocusesTheFieldOpensOneKeyboardAndFocusListenersHearIt() {
        CEditText field = field(new CEditTextAttrSet());
        LinearLayout root = (LinearLayout) field.getParent();
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        List<Boolean> focus = new ArrayList<>();
        field.setOnFocusChangeListener((v, has) -> focus.add(has));
        while (shadowOf(host).getNextStartedActivity() != null) {
            // earlier starts
        }
        tap(field, 5, 5);
        assertTrue(field.hasFocus());
        assertEquals(List.of(true), focus);
        assertTrue(shadowOf(host).getNextStartedActivity() != null);
        assertNull(shadowOf(host).getNextStartedActivity());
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
        keyboard.setFinishMode((short) 1);
        keyboard.openCKbd();
        CKbdActivity kept = openKeyboard(host);
        typeNumbers(surfaceOf(kept), "\n");
        assertFalse(kept.isFinishing());
        assertEquals("onState/pay/CloseInfo/2", states.get(states.size() - 1));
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

        keyboard.openCKbd();
        int handle = new CKbdJniLib("pay").kbd_handle, heard = states.size();
        keyboard.destroy();
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("CET.ACTION_EDIT.HANDLE_" + handle)
                .putExtra("CKbdHandle", handle).putExtra("CKbdInfo", "UpdateInfo"));
        idle();
        assertEquals(heard, states.size());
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
    public void aNinthWebKeyboardIsHeardUnderItsOwnNameOnly() {
        List<String> calls = new ArrayList<>();
        WebView page = new WebView(host) {
            @Override
            public void loadUrl(String url) {
                calls.add(url);
            }
        };
        CWebProxyBridge bridge = new CWebProxyBridge(host, page);
        bridge.createKeyBoard("pin");
        bridge.setStateInterface("pin", "page.onKbdState");
        bridge.openKeyBoard("pin");
        openKeyboard(host);
        for (String name : List.of("k2", "k3", "k4", "k5", "k6", "k7", "k8", "amount")) {
            bridge.createKeyBoard(name);
        }
        bridge.setStateInterface("amount", "page.onKbdState");
        bridge.openKeyBoard("amount");
        typeNumbers(surfaceOf(openKeyboard(host)), "1");
        assertEquals(List.of("javascript:page.onKbdState('pin','OpenInfo',0)",
                "javascript:page.onKbdState('amount','OpenInfo',0)",
                "javascript:page.onKbdState('amount','UpdateInfo',1)"), calls);
    }

    @Test
    public void everyFieldEncryptsUnderTheCallersKeysInEachFormAndThePinCodeUnderTheAppKey() throws Exception {
        KeyPair app = rsa();
        String[] server = forms(keys), appForms = forms(app);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")),
                new SecureRandom()));
        AsymmetricCipherKeyPair sm2 = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) sm2.getPublic()).getQ().normalize();
        String x = q.getAffineXCoord().toBigInteger().toString(16), y = q.getAffineYCoord().toBigInteger().toString(16);

        CKeyBoard named = new CKeyBoard(host, "pin-code");
        named.initCSoftKeyBoard(new CEditTextAttrSet());
        assertNull(named.getEncryptedPinCode());
        assertEquals("no challenge code", named.lastError());
        named.setChallengeCode("C1".getBytes());
        assertNull(named.getEncryptedPinCode());
        assertEquals("no public key imported", named.lastError());
        assertTrue(named.publicKeyModulus(modulus));
        assertNull(named.getEncryptedPinCode());
        assertEquals("empty content", named.lastError());
        named.openCKbd();
        typeNumbers(surfaceOf(openKeyboard(host)), "135790");
        assertEquals("C1135790", decrypt(keys, named.getEncryptedPinCode()));

        CEditText text = field(new CEditTextAttrSet());
        type(text, "135790");
        CPayEditText box = payBox();
        box.openCKbd();
        typeNumbers(surfaceOf(openKeyboard(host)), "135790");
        CEditTextView view = inWindowField(null);
        showAgain(view);
        typeNumbers(inWindowKeyboard(), "135790");
        String[] forms = {"Modulus", "DER", "Blob"};
        for (Object field : List.of(named, text, box, view)) {
            for (int i = 0; i < forms.length; i++) {
                assertTrue(call(field, "publicKey" + forms[i], server[i]));
                assertEquals("135790:T", decrypt(call(field, "getValue", ":T")));
                assertTrue(call(field, "publicKeyApp" + forms[i], appForms[i]));
                call(field, "setChallengeCode", ("C" + i).getBytes());
                assertEquals("C" + i + "135790", decrypt(app, call(field, "getEncryptedPinCode")));
            }
            assertTrue(call(field, "publicKeyECC", x, y));
            assertEquals("T:135790", openSm2(sm2, call(field, "getPinValue", "T")));
            assertFalse(call(field, "publicKeyBlob", server[1]));
            assertEquals("invalid public key", call(field, "lastError"));
            assertFalse(call(field, "publicKeyECC", x, x));
        }
    }

    @Test
    public void cipherTextIsTheJsonUnderTheGivenKey() throws Exception {
        StringBuffer out = new StringBuffer();
        CWebProxyBridge bridge = new CWebProxyBridge(host, new WebView(host));
        assertEquals(0, bridge.getCipherText(null, modulus, "101", "T1", "{\"a\":1}", out));
        assertEquals("T1:{\"a\":1}", decrypt(out.toString()));
        assertEquals("T2:{}", decrypt(bridge.getCipherText(null, modulus, "101", "T2", "{}")));
        assertNull(bridge.getCipherText(null, "xyz", "101", "T2", "{}"));
        assertEquals(AlgUtils.ERROR_KEY, AlgUtils.getCipherText(null, "xyz", "101", "T1", "{}", out));
        assertEquals(AlgUtils.ERROR_PARAM, AlgUtils.getCipherText(null, modulus, "101", "T1", "", out));
    }

    private CPayEditText payBox() {
        return payBox(6);
    }

    private CPayEditText payBox(int digits) {
        CPayEditText box = new CPayEditText(host);
        host.setContentView(box, new ViewGroup.LayoutParams(600, 100));
        box.initialize(new CEditTextAttrSet(), 0, digits, 0xFF000000, 5, 1, 0xFFCCCCCC);
        idle();
        return box;
    }

    @Test
    public void payBoxShowsOneDotPerTypedDigit() {
        CPayEditText box = payBox();
        box.openCKbd();
        typeNumbers(surfaceOf(openKeyboard(host)), "123");
        assertEquals(3, Support.dotsShown(box));
        assertEquals(3, box.getLength());

        CPayEditText four = payBox(4);
        four.openCKbd();
        typeNumbers(surfaceOf(openKeyboard(host)), "12345");
        assertEquals(4, four.getLength());
        assertEquals(4, Support.dotsShown(four));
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

    /** A field with the in-window keyboard, above a plain view, in a root that takes focus. */
    private CEditTextView inWindowField(CKeyBoardFinishCallBack finished) {
        CKeyBoardService service = Robolectric.setupService(CKeyBoardService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host, CKeyBoardService.class), service.onBind(null));
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFocusableInTouchMode(true);
        CEditTextView field = new CEditTextView(host);
        root.addView(field, 300, 80);
        root.addView(new TextView(host), 300, 80);
        host.setContentView(root);
        field.initialize(new CEditTextAttrSet(), finished);
        idle();
        return field;
    }

    @Test
    public void inWindowKeyboardFillsItsFieldAndClosesOnDoneBackOutsideTouchAndScreenOff() {
        List<View> finished = new ArrayList<>();
        CEditTextView field = inWindowField(finished::add);
        View outside = ((ViewGroup) field.getParent()).getChildAt(1);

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

        List<Integer> ownTouches = new ArrayList<>();
        outside.setOnTouchListener((v, e) -> ownTouches.add(e.getAction()) && false);
        List<Boolean> focus = new ArrayList<>();
        field.setOnFocusChangeListener((v, has) -> focus.add(has));
        showAgain(field);
        tap(outside, 5, 5);
        assertNull(inWindowKeyboard());
        assertEquals(List.of(true, false), focus);
        tap(outside, 5, 5);
        assertEquals(4, ownTouches.size());

        showAgain(field);
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(inWindowKeyboard());
        assertNotEquals(0, field.getMeasureValue().length());
    }

    @Test
    public void anInWindowFieldWithoutItsServiceTakesBackAndDestroy() {
        CEditTextView field = new CEditTextView(host);
        assertFalse(field.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        field.onDestroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == CEditTextView.class));
    }
}
