/*
 * A ProgressDialog made indeterminate and non-cancelable in the constructor, so back presses do
 * not close it; callers must dismiss it themselves.
 */
package com.velbebex.moments.iap;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "please wait" dialog of the pack screens: a spinner and a message that the screens change
 * as the work goes on (setMessage). The user cannot cancel it.
 */
public class ReplaceThemeDialog extends ProgressDialog {

	public ReplaceThemeDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setCancelable(false);
	}
}
