package cn.zalreria.iprotect.service;

import android.view.View;

/**
 * Called when the user presses done on the in-window keyboard of a field.
 */
public interface CKeyBoardFinishCallBack {
    /**
     * Runs after the field's own onFinishInput, with that field as view.
     */
    void onFinish(View view);
}
