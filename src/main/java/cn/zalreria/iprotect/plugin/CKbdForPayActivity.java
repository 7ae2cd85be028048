package cn.zalreria.iprotect.plugin;

import android.content.Intent;

/**
 * The keyboard started for a result by CKeyBoard.openCkbdForPay: done finishes it with RESULT_OK,
 * the keyboard's name and the typed length; back or close leave RESULT_CANCELED.
 */
public class CKbdForPayActivity extends CKbdActivity {

    /**
     * keepOpen is ignored here. Done always finishes, with the result set just before.
     */
    @Override
    protected void onInputDone(boolean keepOpen) {
        setResult(RESULT_OK, new Intent().putExtra("cEditTextName", ckbd.kbd_name)
                .putExtra("length", (int) ckbd.getPlaitextLen()));
        close();
    }
}
