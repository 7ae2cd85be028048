/*
 * Base activity holding an optional dialog, mDialog, used as a busy lock. Subclasses create the
 * dialog and handle callbacks. showLock and hideLock act only when the dialog exists and its
 * showing state would change.
 */
package com.pingan.bank.libs.fundverify;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity implements CallBack{
	protected Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Bundle callback(Bundle data) {
		return null;
	}

	public void showLock() {
		if (mDialog != null && !mDialog.isShowing()) {
			// Show and dismiss failures are caught and logged, so a lock request never throws to
			// its caller.
			try {
				mDialog.show();
			} catch (Exception e) {
				Log.e("Dialog", "Show error: " + e.getMessage());
			}
		}
	}

	public void hideLock() {
		if (mDialog != null && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				Log.e("Dialog", "Hide error: " + e.getMessage());
			}
		}
	}
}
