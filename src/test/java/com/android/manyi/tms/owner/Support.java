package com.android.manyi.tms.owner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import bankserver.BankServer;
import cn.zalreria.iprotect.plugin.CKbdActivity;
import cn.zalreria.iprotect.plugin.CPayEditText;
import cn.zalreria.iprotect.view.CircleView;
import org.robolectric.Robolectric;

/** What the tests share: the bank stand-in on the app's setting, the main looper, touches, keys. */
public final class Support {
    /**
     * One server is shared by every test in the JVM, because port 18080 can be bound only once.
     */
    private static BankServer bank;

    /**
     * Synchronized and lazy, so the first caller creates it and later callers get the same one.
     */
    public static synchronized BankServer bank() throws IOException {
        if (bank == null) {
            bank = new BankServer(18080);
        }
        return bank;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        // The 10-second deadline is wall-clock time. Going past it fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Pauses between polls so answers from other threads can arrive before the next looper
            // pass.
            SystemClock.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time. The up comes 50 ms later, so the view sees a tap rather
        // than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Presses keys on a number keyboard (rows 123 / 456 / 789 / delete 0 done): '<' deletes, '\n' is done. */
    public static void typeNumbers(View surface, String keys) {
        // Index i maps to row i / 3 and column i % 3. For example, '0' is index 10: column 1 and
        // row 3, so it is tapped at x = 1.5/3 and y = 3.5/4 of the surface. Keys must come from
        // this layout.
        String layout = "123456789<0\n";
        for (char c : keys.toCharArray()) {
            int i = layout.indexOf(c);
            tap(surface, (i % 3 + 0.5f) * surface.getWidth() / 3, (i / 3 + 0.5f) * surface.getHeight() / 4);
        }
    }

    /** Starts the keyboard screen the host asked for, as Android would. */
    public static CKbdActivity openKeyboard(Activity host) {
        Intent intent = null;
        // Drains every started intent and keeps only the last. Earlier requests are dropped.
        for (Intent next; (next = shadowOf(host).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        CKbdActivity keyboard = Robolectric.buildActivity(CKbdActivity.class, intent).setup().get();
        idle();
        return keyboard;
    }

    /** The pay box's dots that show. */
    public static int dotsShown(CPayEditText box) {
        // Assumes the dots sit in the box's second child.
        ViewGroup dots = (ViewGroup) box.getChildAt(1);
        int shown = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (dots.getChildAt(i) instanceof CircleView && dots.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown++;
            }
        }
        return shown;
    }

    public static View surfaceOf(Activity keyboard) {
        // The key surface is taken to be the keyboard screen's first content child.
        return ((ViewGroup) keyboard.findViewById(android.R.id.content)).getChildAt(0);
    }
}
