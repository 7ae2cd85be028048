/*
 * Puts three secure-input widgets on one Robolectric activity, presses keys on each and prints
 * what each reports: a pay box, a field whose keyboard is drawn inside the window, and a WebView
 * page whose keyboard is driven by name through a JavaScript bridge. The setup runs in a fixed
 * order. The keyboard service is registered for binding before any CEditTextView exists, and all
 * views are attached and the looper idled before any keyboard opens. The pay box and the bridge
 * get their keys on a separately started keyboard activity. The field gets them from the last
 * child of the window's decor view.
 */
package com.android.manyi.tms.owner;

import static com.android.manyi.tms.owner.Support.idle;
import static com.android.manyi.tms.owner.Support.openKeyboard;
import static com.android.manyi.tms.owner.Support.surfaceOf;
import static com.android.manyi.tms.owner.Support.typeNumbers;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CPayEditText;
import cn.zalreria.iprotect.plugin.CWebProxyBridge;
import cn.zalreria.iprotect.service.CKeyBoardService;
import cn.zalreria.iprotect.view.CEditTextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The secure keyboard library on one screen: a six-dot pay box, a field with the in-window
 * keyboard and a page whose script drives a named keyboard through CWebProxyBridge. A few keys are
 * typed into each and what each reports is printed.
 * Run: mvn -B -q test -Dtest=KeyboardExample
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android's part: the service a CEditTextView binds to
        CKeyBoardService service = Robolectric.setupService(CKeyBoardService.class);
        // Robolectric does not bind services on its own, so this maps the service's component to
        // the binder from onBind, and a bindService for that component receives this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, CKeyBoardService.class), service.onBind(null));
        // Makes a fresh 1024-bit RSA key pair and keeps only the public modulus, as hexadecimal
        // text, for the bridge's publicKeyModulus call further down.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String modulus = ((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus().toString(16);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFocusableInTouchMode(true);
        CPayEditText pay = new CPayEditText(activity);
        CEditTextView field = new CEditTextView(activity);
        WebView page = new WebView(activity);
        root.addView(pay, ViewGroup.LayoutParams.MATCH_PARENT, 120);
        root.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        root.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, 200);
        activity.setContentView(root);
        // The bridge is exposed to page script as CKbdBridge, and the calls further down invoke
        // its methods from Java the way script would.
        CWebProxyBridge bridge = new CWebProxyBridge(activity, page);
        page.addJavascriptInterface(bridge, "CKbdBridge");
        pay.initialize(new CEditTextAttrSet(), 0, 6, Color.BLACK, 6, 1, Color.GRAY);
        // The finish callback only prints, so its line in the output shows whether the field
        // reported finishing.
        field.initialize(new CEditTextAttrSet(), v -> System.out.println("[CEditTextView] finish callback"));
        // Runs everything posted to the main looper during setup before any keyboard is opened.
        idle();

        pay.openCKbd();
        // openKeyboard builds the last activity the host started, and surfaceOf takes the first
        // child of its content view as the key surface.
        typeNumbers(surfaceOf(openKeyboard(activity)), "1357");
        // With four keys in a box of six, the message reads verify's result against its own label,
        // -2 meaning shorter than 6.
        System.out.println("[CPayEditText] typed 1357: dots shown " + Support.dotsShown(pay) + ", length " + pay.getLength()
                + ", verify " + pay.verify() + " (-2: shorter than 6)");

        field.requestFocus();
        // Advances the main looper's clock by 300 ms, so work posted with up to that delay after
        // the focus change has run before the keys are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Here the keys are the last child of the decor view, not a new activity, and the trailing
        // '\n' presses done.
        typeNumbers(decor.getChildAt(decor.getChildCount() - 1), "246801\n");
        // The "keyboard closed" check reads the same last-child slot the keys were found in and
        // prints true once that child is no longer a CKbdSurfaceView.
        System.out.println("[CEditTextView] typed 246801 and done: text " + field.getText() + ", length " + field.getLength()
                + ", verify " + field.verify() + ", grade " + field.getComplexDegree() + ", keyboard closed "
                + !(decor.getChildAt(decor.getChildCount() - 1) instanceof cn.zalreria.iprotect.view.CKbdSurfaceView));

        // The bridge addresses keyboards by name. "amount" is created, given a script callback
        // name and the modulus, and only then opened.
        bridge.createKeyBoard("amount");
        bridge.setStateInterface("amount", "page.onKbdState");
        bridge.publicKeyModulus("amount", modulus);
        bridge.openKeyBoard("amount");
        View keys = surfaceOf(openKeyboard(activity));
        // Keys go one at a time so that what the bridge last loaded into the page can be printed
        // after each key.
        for (char c : "908\n".toCharArray()) {
            typeNumbers(keys, String.valueOf(c));
            System.out.println("[CWebProxyBridge] page called back: " + shadowOf(page).getLastLoadedUrl());
        }
        // The value is hex text, two characters per byte, so length() / 2 prints the byte count.
        // substring(0, 32) needs at least 32 characters.
        String value = bridge.getValue("amount", "20261213");
        System.out.println("[CWebProxyBridge] length " + bridge.getLength("amount") + ", value (RSA, hex) "
                + value.substring(0, 32) + "... (" + value.length() / 2 + " bytes)");
    }
}
