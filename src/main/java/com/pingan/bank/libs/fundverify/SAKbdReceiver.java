/*
 * A broadcast receiver that reacts only to intents whose action equals ACTION, ignoring case. It
 * reads two float extras as coordinates, each defaulting to 0, and passes them with the
 * constructor's flag to an optional close listener.
 */
package com.pingan.bank.libs.fundverify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SAKbdReceiver extends BroadcastReceiver {
    public static interface OnColseListener {
        void onClose(int flag, float xClose, float yClose);
    }

    public final static String ACTION = "cn.zalreria.iprotect.plugin.ckbd";

    private OnColseListener onCloseListener;
    private int flag;

    public SAKbdReceiver(int flag) {
        this.flag = flag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields an empty action, so it never matches and nothing fires.
        String st = ((intent != null)
                ? intent.getAction()
                : "");
        if (ACTION.equalsIgnoreCase(st)) {
            float x = intent.getFloatExtra("CKbdEventX", 0);
            float y = intent.getFloatExtra("CKbdEventY", 0);
            if (onCloseListener != null) {
                onCloseListener.onClose(flag, x, y);
            }
        }
    }

    /**
     * May be set after registration; null turns callbacks off.
     */
    public void setOnCloseListener(OnColseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }
}
