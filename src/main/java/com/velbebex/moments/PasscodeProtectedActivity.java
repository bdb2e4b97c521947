/*
 * Shows a four-box passcode screen over the app and closes itself only when the typed code matches
 * PassConstant.getAppPwd, or when ResetPassActivity returns RESULT_OK. The keypad buttons call
 * keyPadClick, which builds the code in mKey one digit at a time. Once mKey is PASSCODE_LENGTH
 * long it is checked, and the boxes are then redrawn from mKey's length. The Exit key and the
 * hardware Back key both send the whole task to the back with moveTaskToBack, so the screen
 * underneath stays covered.
 */
package com.velbebex.moments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.velbebex.moments.setting.PassConstant;
import com.velbebex.moments.setting.ResetPassActivity;

/**
 * 密码锁屏. BaseActivity.onResume opens it while protection is on; it finishes on the right
 * passcode, or once ResetPassActivity has reset a forgotten one. It is a plain Activity, so it
 * neither opens itself nor re-arms the lock.
 */
public class PasscodeProtectedActivity extends Activity {

    private static final String TAG = PasscodeProtectedActivity.class.getSimpleName();
    private static final int PASSCODE_LENGTH = 4; // 密码长度
    private static final int REQUEST_CODE_RESET_PASS = 100;
    /**
     * The index of each id is the digit its key types: the key at index 3 appends "3", so the
     * order must follow the digits.
     */
    private static final int[] KEY_IDS = { R.id.key0, R.id.key1, R.id.key2, R.id.key3,
            R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9 };

    private TextView mHint;
    /**
     * One box per digit, so the array must stay as long as PASSCODE_LENGTH; a box shows "*" once
     * its digit has been typed.
     */
    private EditText[] mPwds;
    private String mKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android refuses window features once the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        mHint = (TextView) findViewById(R.id.txtAuthHint);
        mPwds = new EditText[] { (EditText) findViewById(R.id.txtPwd1),
                (EditText) findViewById(R.id.txtPwd2), (EditText) findViewById(R.id.txtPwd3),
                (EditText) findViewById(R.id.txtPwd4) };
        View btnForgetPass = findViewById(R.id.btnForgetPass);
        btnForgetPass.setVisibility(View.VISIBLE);
        btnForgetPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mIntent = new Intent(PasscodeProtectedActivity.this, ResetPassActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_RESET_PASS);
            }
        });
    }

    /**
     * RESULT_OK: the protect question was answered and a new passcode shown, so the lock opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed reset leaves the lock up; only the reset request's OK opens it.
        if (requestCode == REQUEST_CODE_RESET_PASS && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The keypad's android:onClick in R.layout.login.
     */
    public void keyPadClick(View v) {
        int id = v.getId();
        if (id == R.id.keyExit) {
            moveTaskToBack(true);
            return;
        }
        if (id == R.id.keyBack) {
            // Back on an empty code leaves it empty instead of throwing.
            mKey = mKey.length() > 0 ? mKey.substring(0, mKey.length() - 1) : "";
        } else {
            for (int i = 0; i < KEY_IDS.length; i++) {
                // A digit past the fourth is dropped; the loop goes on after a match, but no other
                // id can match.
                if (KEY_IDS[i] == id && mKey.length() < PASSCODE_LENGTH) {
                    mKey = mKey + i;
                }
            }
        }
        if (mKey.length() == PASSCODE_LENGTH) {
            if (mKey.equals(PassConstant.getAppPwd(this))) {
                finish();
            } else {
                Log.i(TAG, "wrong passcode");
                mHint.setText(R.string.txt_login_fail);
            }
            // The code is cleared on success and on failure alike, so a wrong try starts over with
            // four empty boxes while the failure hint stays.
            mKey = "";
        }
        // The boxes are redrawn from mKey: after "12" they read "*", "*", "", "".
        for (int i = 0; i < mPwds.length; i++) {
            mPwds[i].setText(i < mKey.length() ? "*" : "");
        }
    }

    /**
     * Back leaves the app instead of uncovering the screen below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
