/*
 * Shows the user a message for a synchronization error code passed in the launching intent, or
 * closes at once when the code needs no message. onCreate stores the intent and init pulls the int
 * code out of it. showSynErrorRem then sorts the code: one listed group gets its text from a
 * reflective lookup in getErrorInfoByCode, a few codes get fixed strings, the login codes open a
 * dialog leading to LoginActivity, and the rest just finish. Dialogs built by showErrorDialog
 * close the activity through their neutral button or the back key, and a Flurry session spans
 * onStart to onStop.
 */
package com.velbebex.moments.syn;

import java.lang.reflect.Field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.loginRegist.LoginActivity;
import com.velbebex.moments.util.StringUtils;

/**
 * Show the error message for Synchronize failure.
 */
public class SynErrorActivity extends Activity {
    private static final String TAG = "SynErrorActivity";
    /**
     * Intent extra key under which the caller puts the int error code.
     */
    public static final String SYN_ERROR_CODE_KEY = "error_code";
    /**
     * Launching intent, stored in onCreate before init reads the error code from it.
     */
    Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();
        init();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    	// Starts a Flurry session for this activity; onStop ends it, so the two calls stay paired
    	// across each start and stop cycle.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    private void init() {

        // Runs only when the intent carries extras; a missing key yields the default 0, which
        // showSynErrorRem treats as no error and finishes.
        if (mIntent != null && mIntent.getExtras() != null) {
            int errorCode = mIntent.getIntExtra(SYN_ERROR_CODE_KEY, 0);
            showSynErrorRem(errorCode);
        }
    }

    private void showSynErrorRem(int errorCode) {
        String title = null;
        String message = null;
        String posBtnText = null;
        String NegBtnText = null;
        String NetualBtnText = null;

        // Every non-zero code gets the login-needed title, so the plain error dialogs shown at the
        // end carry it too; code 0 leaves it null.
        if (errorCode != 0) {
            title = getString(R.string.need_login_title);
        }

        // Branches that return have dealt with the activity themselves; branches that break go on
        // to showErrorDialog with whatever texts they set.
        switch (errorCode) {
        case 0: {
            finish();
            return;
        }

        // All these codes share one handler: the message comes from the per-code string lookup,
        // with a single neutral button that closes the activity.
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 107:
        case 108:
        case 109:
        case 110:
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
        case 206:

        case 300:

        case 404: {
            message = getErrorInfoByCode(errorCode);
            NetualBtnText = getString(R.string.error_dialog_btn_netual_text);
            break;
        }
        case SynService.ERROR_DB: {
            message = getString(R.string.error_code_db_operation);
            NetualBtnText = getString(R.string.error_dialog_btn_netual_text);

            break;
        }
        case 510: {
            message = getString(R.string.error_code_file_not_exist);
            NetualBtnText = getString(R.string.error_dialog_btn_netual_text);
            break;
        }
        case 515: {
            message = getString(R.string.error_code_media_path_error);
            NetualBtnText = getString(R.string.error_dialog_btn_netual_text);
            break;
        }
        case SynService.ERROR_NEED_LOGIN:
        case 111: {

            // Records a login state through the helper before the dialog appears, whichever button
            // the user then picks.
            GetLoginInfoHelper.setLoginState(this, true);

            (new AlertDialog.Builder(this))
                .setTitle(R.string.need_login_title)
                .setMessage(R.string.need_login_message)
                .setPositiveButton(R.string.need_login_btn_text_go,
                                   new DialogInterface.OnClickListener() {

                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           Intent mIntent = new Intent(SynErrorActivity.this,
                                               LoginActivity.class);
                                           // This local mIntent hides the field of the same name;
                                           // LoginActivity receives start_type 299.
                                           mIntent.putExtra("start_type", 299);
                                           startActivity(mIntent);
                                           finish();
                                           // Build.VERSION.SDK is a string, so it is parsed before
                                           // the comparison; the slide-in animation is applied
                                           // only on ECLAIR or later.
                                           if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                                               overridePendingTransition(R.anim.down_in, 0);
                                           }
                                       }
                                   })
                .setNegativeButton(R.string.need_login_btn_text_cancel,
                                   new DialogInterface.OnClickListener() {

                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           finish();
                                       }
                                   }).create().show();
            // Returns so the shared dialog code below is skipped, since this case has already
            // shown its own dialog.
            return;
        }

            // close the auto syn dialog.
        case SynService.ERROR_NO_SPACE:
        // These codes finish and then break, so showErrorDialog still runs; for 600 the title is
        // set but message and all button texts stay null, isShow stays false and nothing appears.
        case 600: {
            Log.w(TAG, "User close the auto syn.");
            finish();
            break;
        }
            // the sdcard not exist.
        case SynService.ERROR_NO_SDCARD: {
            Log.w(TAG, "synchronize failed:sdcard not exists.");
            finish();
            break;
        }
        // Network errors and any code not listed close the activity with no message.
        case SynService.ERROR_NETWORK: {

            finish();
            return;
        }
        default: {
            finish();
            return;
        }
        }

        showErrorDialog(title, message, posBtnText, NegBtnText, NetualBtnText);

    }

    /**
     * Builds a field name from the prefix string followed by the code, for example the prefix then
     * 404, and reads that int constant from R.string by reflection. Any failure, such as no field
     * of that name, leaves errorValue at -1, and the unknown-error string is used instead.
     */
    private String getErrorInfoByCode(int errorCode) {
        Log.d(TAG, "getErrorInfoByCode:ErrorCode->" + errorCode);

        String Id_Prefix = getString(R.string.error_code_prefix);
        Class<R.string> stringClass = R.string.class;
        Field field;
        int errorValue = -1;
        try {
            // look up the string resource named prefix + error code
            field = stringClass.getField(Id_Prefix + String.valueOf(errorCode));
            Object value = field.get(null);
            // The field holds a resource id, which is read back through its string form.
            errorValue = Integer.parseInt(value.toString());
        } catch (Exception e) {
            // Do Nothing
        }
        String errorMessage;
        if (errorValue == -1) {
            errorMessage = getString(R.string.error_code_unknown);
        } else {
            errorMessage = getString(errorValue);
        }

        return errorMessage;
    }

    /**
     * Adds only the non-empty texts; the dialog is created and shown only if at least one button
     * was added.
     */
    private void showErrorDialog(String title, String message, String posBtnText,
                                 String NegBtnText, String NetualBtnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!StringUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        boolean isShow = false;
        if (!StringUtils.isEmpty(posBtnText)) {
            // Positive and negative buttons do nothing beyond the dialog's own dismissal; only the
            // neutral button closes the activity.
            builder.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            isShow = true;
        }

        if (!StringUtils.isEmpty(NegBtnText)) {
            builder.setNegativeButton(NegBtnText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            isShow = true;

        }
        if (!StringUtils.isEmpty(NetualBtnText)) {

            builder.setNeutralButton(NetualBtnText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SynErrorActivity.this.finish();
                }
            });
            isShow = true;

        }

        // The back key finishes the activity and returns true to consume the event; other keys
        // return false so default handling goes on.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    SynErrorActivity.this.finish();

                    return true;
                }

                return false;
            }
        });
        if (isShow) {
            builder.create().show();
        }

    }
}
