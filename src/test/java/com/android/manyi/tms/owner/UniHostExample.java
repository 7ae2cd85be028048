/*
 * Acts as the host runtime for a native plugin module under Robolectric. It reads the first plugin
 * entry from the app's dcloud_uniplugins.json asset, instantiates that class and points both of
 * its instance fields at one WXSDKInstance built on a plain activity. It then invokes each public
 * @JSMethod whose name matches the "call" system property. Each parameter gets the JSON options
 * unless its type is JSCallback, which gets a printing callback. runScreens then builds every
 * activity the module starts, unwinds finished ones by handing their results to the activity
 * below, and calls onActivityResume when the page is on top again, printing dialogs and toasts as
 * they appear.
 */
package com.android.manyi.tms.owner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bankserver.BankServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The uni-app runtime's part, and no more: finds the module registered in dcloud_uniplugins.json,
 * attaches it to the page's activity, calls one @JSMethod with JSON options and prints what comes
 * back. Android (Robolectric) starts the screens the module asks for and hands their results back.
 * Run: mvn -B -q test -Dtest=UniHostExample -Dcall=toNavite -Doptions='{"type":"chat"}'
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    /**
     * Holds the dialogs already printed. getShownDialogs keeps listing a dialog, so set membership
     * makes each one print once.
     */
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    /**
     * Holds the toast count already printed. A higher count means new toasts, but only the latest
     * text is printed, so two toasts within one pass show as one.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        String call = System.getProperty("call", "getChannel");
        // Without the property, "{}" parses to an empty object, so options is never null.
        JSONObject options = JSONObject.parseObject(System.getProperty("options", "{}"));
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        String url = page.getString(R.string.pa_debug_base_url);
        // A local BankServer is started on the URL's port only when the debug base URL's host is
        // 127.0.0.1. For any other host nothing is started.
        if (Uri.parse(url).getHost().equals("127.0.0.1")) {
            BankServer bank = new BankServer(Uri.parse(url).getPort());
            System.out.println("[host] bank stand-in on 127.0.0.1:" + bank.getPort());
        }
        PackageInfo info = page.getPackageManager().getPackageInfo(page.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the package requests, so the module's permission checks pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        System.out.println("[host] the user allows the app's permissions");

        JSONObject registry;
        try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
            registry = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the first plugin of the first nativePlugins entry is used, and any further entries
        // are ignored.
        JSONObject plugin = registry.getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        // The class must extend DestroyableModule and have a no-argument constructor, otherwise
        // the cast or getDeclaredConstructor throws.
        WXSDKEngine.DestroyableModule module = (WXSDKEngine.DestroyableModule) Class.forName(plugin.getString("class"))
                .getDeclaredConstructor().newInstance();
        // Both fields point at one instance wrapping the page activity, so whichever field the
        // module reads, its context is that page.
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.mUniSDKInstance = module.mWXSDKInstance;
        System.out.println("[host] module " + plugin.getString("name") + " = " + plugin.getString("class"));

        JSCallback callback = data -> System.out.println("[callback] " + data);
        // getMethods includes inherited public methods. Every overload with the matching name and
        // annotation is invoked in turn, and a name with no match invokes nothing.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(call) && m.isAnnotationPresent(JSMethod.class)) {
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    // For example, a method taking (JSONObject, JSCallback) receives {options,
                    // callback}. Any other parameter receives options whatever its declared type.
                    args[i] = m.getParameterTypes()[i] == JSCallback.class ? callback : options;
                }
                System.out.println("[host] " + call + "(" + options + ")");
                Object result = m.invoke(module, args);
                // Void methods print no return line, while a method that returns null prints
                // "[return] null".
                if (m.getReturnType() != void.class) {
                    System.out.println("[return] " + result);
                }
            }
        }
        runScreens(page, module);
    }

    /** Android's part: starts this app's screens, hands results back, resumes the page when it is on top again. */
    private void runScreens(Activity page, WXSDKEngine.DestroyableModule module) {
        // The stack mirrors the back stack, with the page at the bottom. Each step settles, then
        // either handles one newly started activity or unwinds one finished top activity. 50 steps
        // is the upper bound.
        Deque<Activity> stack = new ArrayDeque<>();
        stack.push(page);
        for (int step = 0; step < 50; step++) {
            settle();
            // Reads started intents from the application's shadow rather than from any one
            // activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("[activity] " + describe(next));
                Class<? extends Activity> screen = appActivity(next);
                // Intents naming no class loadable here, such as implicit actions, are only
                // printed. The continue skips the finish check, so all queued starts are handled
                // before anything is unwound.
                if (screen != null) {
                    stack.push(Robolectric.buildActivity(screen, next).setup().get());
                }
                continue;
            }
            Activity top = stack.peek();
            // The loop ends when nothing new was started and the top is either the page or a
            // screen still running, which would be waiting for a user.
            if (top == page || !top.isFinishing()) {
                break;
            }
            stack.pop();
            ShadowActivity shadow = shadowOf(top);
            System.out.println("[finished] " + top.getClass().getName() + " result " + shadow.getResultCode()
                    + (shadow.getResultIntent() == null ? "" : " " + extras(shadow.getResultIntent().getExtras())));
            // Delivers the finished screen's result code and possibly null result intent to the
            // activity now on top, passing the intent that started the finished screen.
            shadowOf(stack.peek()).receiveResult(top.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            // onActivityResume is called only when the page itself is uncovered, not when one
            // pushed screen returns to another.
            if (stack.peek() == page) {
                System.out.println("[host] page resumed");
                module.onActivityResume();
            }
        }
        settle();
        // Reached after a running screen stops the loop or after 50 steps. Whatever is still on
        // top is named.
        if (stack.peek() != page) {
            System.out.println("[host] on screen, waiting for the user: " + stack.peek().getClass().getName());
        }
    }

    /**
     * Returns null for intents without an explicit component and for class names that cannot be
     * loaded here. The cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Takes about 3 s of wall time. Each pass advances the main looper by 100 ms of looper time
     * and sleeps 20 ms of real time, so other threads can post work back, then reports.
     */
    private void settle() {
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 3000; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(20);
            report();
        }
    }

    private void report() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs) {
            if (dialogsSeen.add(d)) {
                System.out.println("[dialog] " + d.getClass().getName() + " " + texts(d.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Collects the quoted texts of shown, non-empty TextViews depth-first, treating a TextView
     * (buttons included) as a leaf. For example, a visible title "A" and a hidden button "B" give
     * "\"A\" ".
     */
    private static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            return v.isShown() && t.length() > 0 ? "\"" + t + "\" " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Gives the explicit class name if there is one, else the action, then the data URI if
     * present, then the extras.
     */
    private static String describe(Intent intent) {
        return (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())
                + (intent.getData() != null ? " " + intent.getData() : "") + " " + extras(intent.getExtras());
    }

    /**
     * Prints a Bundle as {k=v, k2=v2}. sb.length() > 1 tells whether an entry already follows the
     * "{", and a null Bundle gives "{}".
     */
    private static String extras(Bundle b) {
        if (b == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String k : b.keySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(b.get(k));
        }
        return sb.append('}').toString();
    }
}
