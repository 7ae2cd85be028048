/*
 * Callback interface with a single method for a finished page.
 */
package com.belretra.esignsdk.h5.base;

public interface OnPageFinishListener {
    void onPageFinish();
}
