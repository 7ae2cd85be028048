/*
 * Runs the keyboard of one secure field as its own activity over the bottom half of the screen.
 * onCreate opens the native session named by the cEditTextName extra, shows a CKbdSurfaceView that
 * feeds touches to it, registers for commands and announces OpenInfo; key results then become
 * UpdateInfo broadcasts or a done handled by onInputDone. A close command, back, an outside touch
 * in pop mode and onPause with clearWhenOnPause each go through close, which sends CloseInfo once
 * and finishes; onDestroy then unregisters and closes the surface.
 */
package cn.zalreria.iprotect.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.zalreria.iprotect.view.CKbdSurfaceView;

/**
 * The keyboard screen of a secure field: it opens the field's native session by name, hands the
 * surface and the touches to it, and reports OpenInfo, UpdateInfo and CloseInfo on
 * "CET.ACTION_EDIT.HANDLE_" + handle; it closes on the "close" command sent to
 * "CKBD.ACTION_EDIT.HANDLE_" + handle.
 */
public class CKbdActivity extends Activity {
    /** Sent when a touch outside the keyboard closes it (pop mode), with CKbdEventX and CKbdEventY. */
    public static final String ACTION_OUTSIDE_CLOSE = "cn.zalreria.iprotect.plugin.ckbd";

    /**
     * Null only when onCreate finished early for lack of a name, which is why onPause and
     * onDestroy check it.
     */
    protected CKbdJniLib ckbd;
    private boolean vibrator;
    private boolean popMode;
    private boolean clearWhenOnPause;
    /**
     * Set by the first close, so later calls, such as a second close command, do not send
     * CloseInfo again.
     */
    private boolean closing = false;
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filters on the handle extra as well as the action, and ignores any command other
            // than close.
            if (intent.getIntExtra("CKbdHandle", -1) == ckbd.kbd_handle
                    && "close".equals(intent.getStringExtra("CKbdCommand"))) {
                close();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getString("cEditTextName") == null) {
            finish();
            return;
        }
        ckbd = new CKbdJniLib(extras.getString("cEditTextName"));
        vibrator = extras.getBoolean("kbdVibrator", false);
        // Pop mode defaults to on; its window flags let touches outside the window pass to what
        // lies behind and also report them here as ACTION_OUTSIDE.
        popMode = extras.getBoolean("popMode", true);
        clearWhenOnPause = extras.getBoolean("clearWhenOnPause", false);

        getWindow().setGravity(Gravity.BOTTOM);
        // Full width and half the screen height in pixels, e.g. a 1920 px tall display gives a 960
        // px keyboard.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
        if (popMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        setContentView(new CKbdSurfaceView(this, ckbd, new CKbdSurfaceView.OnKeyListener() {
            @Override
            public void onKey(int result) {
                // 1 means the content changed, 2 or more means done, and 3 asks to keep the
                // keyboard open; 0 never arrives because the surface view drops it.
                if (result == 1) {
                    if (vibrator) {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
                    }
                    send("UpdateInfo");
                } else if (result >= 2) {
                    onInputDone(result == 3);
                }
            }
        }));
        // Commands come on a local action built from this session's handle, so each keyboard only
        // hears its own; onDestroy unregisters under the same ckbd null check.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("CKBD.ACTION_EDIT.HANDLE_" + ckbd.kbd_handle));
        send("OpenInfo");
    }

    private void send(String info) {
        // Reports use the CET prefix while commands use CKBD, so the activity does not receive its
        // own reports.
        Intent intent = new Intent("CET.ACTION_EDIT.HANDLE_" + ckbd.kbd_handle);
        intent.putExtra("CKbdHandle", ckbd.kbd_handle);
        intent.putExtra("CKbdInfo", info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Done was pressed; the session's finish mode 0 closes the keyboard, other modes keep it open. */
    protected void onInputDone(boolean keepOpen) {
        // Keeping the window open still reports CloseInfo, so the listener sees the input end.
        if (keepOpen) {
            send("CloseInfo");
        } else {
            close();
        }
    }

    protected void close() {
        if (closing) {
            return;
        }
        closing = true;
        send("CloseInfo");
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popMode && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // A global broadcast, unlike the local reports, carrying the raw screen position of
            // the touch.
            sendBroadcast(new Intent(ACTION_OUTSIDE_CLOSE).putExtra("CKbdEventX", event.getRawX())
                    .putExtra("CKbdEventY", event.getRawY()));
            close();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discards the typed text before closing. This is skipped once closing is set, because the
        // finish inside close itself leads to onPause.
        if (clearWhenOnPause && !closing && ckbd != null) {
            ckbd.clearPlaintext();
            close();
        }
    }

    @Override
    protected void onDestroy() {
        if (ckbd != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            // Releases the native drawing surface; the session is not destroyed here.
            ckbd.setSurfaceClose();
        }
        super.onDestroy();
    }
}
