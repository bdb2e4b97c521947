/*
 * Collects a four-digit passcode from an on-screen keypad and checks it against the one stored in
 * shared preferences. It finishes with RESULT_OK on a match, or with RESULT_CANCELED when the user
 * exits. Digits build up in mKey through keyPadClick, and after every key setPasscode redraws the
 * four masked boxes from mKey's length. The four EditText boxes only display the code: the system
 * keyboard is hidden and their input type is cleared on touch, so all input arrives through the
 * keypad buttons.
 */
package com.velbebex.moments.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.R;

/**
 * 
 * 密码输入界面
 *
 */
public class PasscodeSetPreInputActivity extends Activity {
	
	private static final String TAG =  PasscodeSetPreInputActivity.class.getSimpleName();
	/**
	 * Number of digits that triggers a check; setPasscode draws exactly this many boxes.
	 */
	private static final int PASSCODE_LENGTH = 4; // 密码长度
	private TextView mHint;
	private EditText mPwd1;
	private EditText mPwd2;
	private EditText mPwd3;
	private EditText mPwd4;

	/**
	 * Digits typed so far, in order; emptied after a failed check.
	 */
	private String mKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		findViews();

	}

	private void findViews() {
		mHint = (TextView) findViewById(R.id.txtAuthHint);
		mPwd1 = (EditText) findViewById(R.id.txtPwd1);
		mPwd1.setCursorVisible(false);
		mPwd2 = (EditText) findViewById(R.id.txtPwd2);
		mPwd2.setCursorVisible(false);
		mPwd3 = (EditText) findViewById(R.id.txtPwd3);
		mPwd3.setCursorVisible(false);
		mPwd4 = (EditText) findViewById(R.id.txtPwd4);
		mPwd4.setCursorVisible(false);
		
		hideSoftKeyBoard();
	}
	
	/**
	 * 隐藏登录界面的软键盘.
	 */
	private void hideSoftKeyBoard() {
		// 隐藏软键盘.
		InputMethodManager manager = ((InputMethodManager)this.getSystemService(
				Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(mPwd1.getWindowToken(), 0);
		manager.hideSoftInputFromWindow(mPwd2.getWindowToken(), 0);
		manager.hideSoftInputFromWindow(mPwd3.getWindowToken(), 0);
		manager.hideSoftInputFromWindow(mPwd4.getWindowToken(), 0);
		
		// 注册编辑框触摸监听事件
		this.mPwd1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mPwd1.setInputType(InputType.TYPE_NULL);
				return false; // 返回false，不消费触摸事件
			}
		});
		
		this.mPwd2.setOnTouchListener(new View.OnTouchListener (){
			public boolean onTouch(View v, MotionEvent event) {
				mPwd2.setInputType(InputType.TYPE_NULL);
				return false; // 返回false，不消费触摸事件
			}
		});
		
		mPwd3.setOnTouchListener(new android.view.View.OnTouchListener (){
			public boolean onTouch(View v, MotionEvent event) {
				mPwd3.setInputType(InputType.TYPE_NULL);
				return false; // 返回false，不消费触摸事件
			}
		});
		mPwd4.setOnTouchListener(new android.view.View.OnTouchListener (){
			public boolean onTouch(View v, MotionEvent event) {
				mPwd4.setInputType(InputType.TYPE_NULL);
				return false; // 返回false，不消费触摸事件
			}
		});
	}
	
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Handles every keypad button: it updates mKey, redraws the boxes, then checks the code once
	 * it reaches PASSCODE_LENGTH. Digits are appended as text, so pressing 1, 0, 7 in turn gives
	 * "107".
	 */
	public void keyPadClick(View v) {
		switch (v.getId()) {
		case R.id.key1: {
			mKey = mKey + 1;
			break;
		}
		case R.id.key2: {
			mKey = mKey + 2;
			break;
		}
		case R.id.key3: {
			mKey = mKey + 3;
			break;
		}
		case R.id.key4: {
			mKey = mKey + 4;
			break;
		}
		case R.id.key5: {
			mKey = mKey + 5;
			break;
		}
		case R.id.key6: {
			mKey = mKey + 6;
			break;
		}
		case R.id.key7: {
			mKey = mKey + 7;
			break;
		}
		case R.id.key8: {
			mKey = mKey + 8;
			break;
		}
		case R.id.key9: {
			mKey = mKey + 9;
			break;
		}
		case R.id.key0: {
			mKey = mKey + 0;
			break;
		}
		case R.id.keyBack: {
			// Drops the last digit when at least two remain, otherwise empties the key: "123"
			// becomes "12", and "1" becomes "".
			mKey = ((mKey.length() - 2) >= 0) ? mKey.substring(0, mKey
					.length() - 1) : "";
			break;
		}
		case R.id.keyExit: {
			setResult(RESULT_CANCELED);
			finish();
			// Build.VERSION.SDK is a string, so it is parsed before comparing;
			// overridePendingTransition exists only from API level 5 (ECLAIR), hence the guard.
			int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	    	if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
	    		overridePendingTransition(0, R.anim.down_out);
	    	}
			break;
		}
		}
		
		// Runs after every button, the exit button included, so the boxes always match mKey.
		setPasscode();

		if (mKey.length() == PASSCODE_LENGTH) {
			String key = getAppPwd();

			// The stored value is compared ignoring case. On a mismatch the key is emptied and the
			// boxes are redrawn blank, so the user starts over.
			if (key.equalsIgnoreCase(mKey)) {
				setResult(RESULT_OK);
				finish();
				int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		    	if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
		    		overridePendingTransition(0, R.anim.down_out);
		    	}
			}
			else {
				Log.i(TAG, "login fail!");
				mHint.setText(R.string.txt_login_fail);
				mKey = "";
				setPasscode();
			}
		} else if (mKey.length() < PASSCODE_LENGTH) {
			// While the code is still short, the hint goes back to the normal prompt and replaces
			// any earlier failure message.
			mHint.setText(R.string.txt_login_hint1);
		}
	}
	
	/**
	 * 获取存储的app密码
	 * @return
	 */
    private String getAppPwd(){
    	SharedPreferences sp = getSharedPreferences("moments_pwd_info", Activity.MODE_PRIVATE);
    	String appPwd = sp.getString("app_pwd", "");
    	return appPwd;
    	
    }

	/**
	 * Shows one asterisk per typed digit from the left, so a length of 3 fills the first three
	 * boxes; a length outside 0 to 4 leaves the boxes as they are.
	 */
	private void setPasscode() {
		Log.i(TAG, "setPasscode():" + "key length:" + mKey.length());

		switch (mKey.length()) {
		case 0: {
			mPwd1.setText("");
			mPwd2.setText("");
			mPwd3.setText("");
			mPwd4.setText("");
			break;
		}
		case 1: {
			mPwd1.setText("*");
			mPwd2.setText("");
			mPwd3.setText("");
			mPwd4.setText("");
			break;
		}
		case 2: {
			mPwd1.setText("*");
			mPwd2.setText("*");
			mPwd3.setText("");
			mPwd4.setText("");
			break;
		}
		case 3: {
			mPwd1.setText("*");
			mPwd2.setText("*");
			mPwd3.setText("*");
			mPwd4.setText("");
			break;
		}
		case 4: {
			mPwd1.setText("*");
			mPwd2.setText("*");
			mPwd3.setText("*");
			mPwd4.setText("*");
			break;
		}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key cancels like the exit button, but without the slide-out animation; other
		// keys get the default handling.
		boolean result = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: {
			setResult(RESULT_CANCELED);
			finish();
			result = true;
			break;
		}
		default: {
			result = super.onKeyDown(keyCode, event);
		}
		}
		return result;
	}
	
}
