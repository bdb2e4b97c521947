/*
 * Shows an indeterminate spinner that can't be cancelled, so it stays until code dismisses it.
 */
package com.velbebex.moments.diary;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a diary loads or is being shared; the Back key doesn't close it.
 */
public class ShareWaitDialog extends ProgressDialog {

    public ShareWaitDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(false);
    }
}
