/*
 * Runs the four-digit keypad flow that turns a passcode on, changes it, or turns it off, and the
 * start type picks the first step. keyPadClick collects digits into mKey, and at four digits hands
 * them to onPasscodeEntered. That method moves step from old to new to confirm, and saves through
 * PassConstant once the entries agree. A wrong current passcode or a confirm mismatch keeps the
 * screen open with a new hint, and only the exit key cancels.
 */
package com.velbebex.moments.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;

/**
 * 开启、修改、关闭密码. Started by SettingPasscodeActivity with START_TYPE_KEY:
 * START_FOR_INIT_SET_PASS takes a new passcode twice, START_FOR_CHANGE_PASS the old one and then
 * the new one twice, START_FOR_CLOSE_PASS the current one. It saves through PassConstant and
 * returns RESULT_OK when done, RESULT_CANCELED when left.
 */
public class OpenAndSetPassActivity extends BaseActivity {

	private static final String TAG = OpenAndSetPassActivity.class.getSimpleName();
	private static final int PASSCODE_LENGTH = 4; // 密码长度
	private static final int STEP_OLD = 0; // 输入当前密码
	private static final int STEP_NEW = 1; // 输入新密码
	private static final int STEP_CONFIRM = 2; // 再次输入新密码
	/**
	 * The array index is the digit, so pressing key7 appends "7".
	 */
	private static final int[] KEY_IDS = { R.id.key0, R.id.key1, R.id.key2, R.id.key3,
			R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9 };

	private TextView mHint;
	private EditText[] mPwds;
	private int startType;
	/**
	 * One of STEP_OLD, STEP_NEW or STEP_CONFIRM: what the next four digits are taken as.
	 */
	private int step;
	private String mKey = "";
	/**
	 * The first entry of the new passcode, kept until the confirm step compares against it.
	 */
	private String mNewKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		mHint = (TextView) findViewById(R.id.txtAuthHint);
		mPwds = new EditText[] { (EditText) findViewById(R.id.txtPwd1),
				(EditText) findViewById(R.id.txtPwd2), (EditText) findViewById(R.id.txtPwd3),
				(EditText) findViewById(R.id.txtPwd4) };
		startType = getIntent().getIntExtra(SettingPasscodeActivity.START_TYPE_KEY,
				SettingPasscodeActivity.START_FOR_INIT_SET_PASS);
		// Setting a passcode has none to check yet, so it starts at the new step; change and close
		// must first match the stored one.
		step = startType == SettingPasscodeActivity.START_FOR_INIT_SET_PASS ? STEP_NEW : STEP_OLD;
		mHint.setText(step == STEP_NEW ? R.string.txt_set_pass_hint_new : R.string.txt_login_hint1);
	}

	/**
	 * The keypad's android:onClick in R.layout.login.
	 */
	public void keyPadClick(View v) {
		int id = v.getId();
		if (id == R.id.keyExit) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (id == R.id.keyBack) {
			// Backspace on an empty entry leaves it empty.
			mKey = mKey.length() > 0 ? mKey.substring(0, mKey.length() - 1) : "";
		} else {
			for (int i = 0; i < KEY_IDS.length; i++) {
				// Digits beyond the fourth are ignored rather than wrapping around.
				if (KEY_IDS[i] == id && mKey.length() < PASSCODE_LENGTH) {
					mKey = mKey + i;
				}
			}
		}
		// The buffer is cleared before it is handed on, so the boxes below redraw empty for the
		// next entry; for example, after 1, 2, 3, 4, onPasscodeEntered gets "1234" and all four
		// boxes are blanked.
		if (mKey.length() == PASSCODE_LENGTH) {
			String key = mKey;
			mKey = "";
			onPasscodeEntered(key);
		}
		// Each box shows "*" while that digit has been typed, which hides the digits themselves.
		for (int i = 0; i < mPwds.length; i++) {
			mPwds[i].setText(i < mKey.length() ? "*" : "");
		}
	}

	private void onPasscodeEntered(String key) {
		if (step == STEP_OLD) {
			// A wrong current passcode only changes the hint; step stays at old, so the user can
			// simply retry.
			if (!key.equals(PassConstant.getAppPwd(this))) {
				Log.i(TAG, "wrong passcode");
				mHint.setText(R.string.txt_login_fail);
			} else if (startType == SettingPasscodeActivity.START_FOR_CLOSE_PASS) {
				// Closing clears both the flag and the stored passcode in one commit.
				PassConstant.saveSettingSecurityInfo(this, false, "");
				done();
			} else {
				step = STEP_NEW;
				mHint.setText(R.string.txt_set_pass_hint_new);
			}
		} else if (step == STEP_NEW) {
			mNewKey = key;
			step = STEP_CONFIRM;
			mHint.setText(R.string.txt_set_pass_hint_confirm);
		} else if (key.equals(mNewKey)) {
			PassConstant.saveSettingSecurityInfo(this, true, key);
			done();
		} else {
			// A mismatch goes back to the new step, and the next four digits replace mNewKey.
			step = STEP_NEW;
			mHint.setText(R.string.txt_set_pass_hint_mismatch);
		}
	}

	private void done() {
		setResult(RESULT_OK);
		finish();
	}
}
