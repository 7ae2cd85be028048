/*
 * Service bound by secure fields that keeps one native session per field name and shows at most
 * one keyboard at a time, added to the decor view of the field's activity. onInitialize sets a
 * field up and stores its session; showCKeyBoardView replaces any shown keyboard with one for the
 * given field and routes key results to the field and the done callback; onFinishInput removes
 * that field's keyboard if it is shown and destroys its session. shownView and keyboardView are
 * set and cleared together.
 */
package cn.zalreria.iprotect.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.plugin.CKeyBoard;
import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKbdSurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound by each CEditTextView: holds the fields' native sessions and shows one keyboard at a time
 * at the bottom of the field's own window.
 */
public class CKeyBoardService extends Service {
    /**
     * Local binder through which clients in the same process get the service object itself.
     */
    private final CKeyBoardBuild binder = new CKeyBoardBuild();
    /**
     * Keyed by field name; a second onInitialize with the same name replaces the entry.
     */
    private final Map<String, CKbdJniLib> sessions = new HashMap<>();
    private CEditTextView shownView;
    private CKbdSurfaceView keyboardView;

    public class CKeyBoardBuild extends Binder {
        public CKeyBoardService getCKeyBoardService() {
            return CKeyBoardService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Opens the field's session with its attributes applied (a keyboard of the same name shares it). */
    public CKbdJniLib onInitialize(CEditTextAttrSet attr) {
        // Applies the attributes through CKeyBoard before the session object is made, then sets
        // finish mode and vibration on the session directly.
        new CKeyBoard(this, attr.name).initCSoftKeyBoard(attr);
        CKbdJniLib ckbd = new CKbdJniLib(attr.name);
        ckbd.setFinishMode(attr.finishMode);
        ckbd.setKbdVibrator(attr.kbdVibrator);
        sessions.put(attr.name, ckbd);
        return ckbd;
    }

    public void showCKeyBoardView(final CEditTextView view, int statusBarHeight, final CKeyBoardFinishCallBack finishCallBack) {
        // Hides first, so the old keyboard is gone even when the field has no session and nothing
        // new is shown.
        hideCKeyBoardView();
        final CKbdJniLib ckbd = sessions.get(view.getCEditTextName());
        if (ckbd == null) {
            return;
        }
        shownView = view;
        keyboardView = new CKbdSurfaceView(view.getContext(), ckbd, new CKbdSurfaceView.OnKeyListener() {
            @Override
            public void onKey(int result) {
                if (result == 1) {
                    view.updateContent(ckbd.getPlaitextLen());
                } else if (result >= 2) {
                    // Results of 2 or more end the input on the field, then call the optional
                    // callback.
                    view.onFinishInput();
                    if (finishCallBack != null) {
                        finishCallBack.onFinish(view);
                    }
                }
            }
        });
        // The field's context must be an Activity whose decor view is a FrameLayout, or these
        // casts throw.
        FrameLayout decor = (FrameLayout) ((Activity) view.getContext()).getWindow().getDecorView();
        // Half of the height left below the status bar, e.g. (1920 - 72) / 2 = 924 px, pinned to
        // the bottom.
        int height = (view.getResources().getDisplayMetrics().heightPixels - statusBarHeight) / 2;
        decor.addView(keyboardView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
    }

    public void hideCKeyBoardView() {
        // Removes the view from the parent that showCKeyBoardView added it to.
        if (keyboardView != null) {
            ((ViewGroup) keyboardView.getParent()).removeView(keyboardView);
        }
        keyboardView = null;
        shownView = null;
    }

    public boolean isShowCKeyBoardView(CEditTextView view) {
        // Compares identity, so this is true only for the field the keyboard was shown for.
        return keyboardView != null && shownView == view;
    }

    /** The field is done with its keyboard for good: its keyboard closes and its session ends. */
    public void onFinishInput(CEditTextView view) {
        // A keyboard shown for another field is left in place.
        if (shownView == view) {
            hideCKeyBoardView();
        }
        CKbdJniLib ckbd = sessions.remove(view.getCEditTextName());
        if (ckbd != null) {
            ckbd.destroy();
        }
    }
}
