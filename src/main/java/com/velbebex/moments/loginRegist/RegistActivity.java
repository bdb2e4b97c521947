/*
 * Registers a new account and, only when the server answers 0, logs straight in with the same name
 * and password. Both calls run on one worker thread, and the last response goes to mHandler on the
 * UI thread. mHandler uses LoginActivity's saveLogin and getErrorMessage, so registration and
 * log-in failures read the same way. The progress dialog is shown in regist and dismissed by
 * mHandler or onDestroy.
 */
package com.velbebex.moments.loginRegist;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.StringUtils;

/**
 * 注册: a new account with an e-mail as its user name and a password, through
 * AccountService.registNewUser off the UI thread; the new user is then logged in as LoginActivity
 * does and the screen answers RESULT_OK. Started with "regist_start_type" 299 by the intro screen
 * and the settings, which check the network first.
 */
@SuppressLint("HandlerLeak")
public class RegistActivity extends BaseActivity {
	private static final int MSG_REGIST = 1;

	EditText etUserName;
	EditText etPassword;
	Button btnRegist;
	Button btnBack;
	ProgressDialog progressDialog;

	/**
	 * resp is the log-in answer when registering worked, or the registration's own answer (or
	 * null) when it did not; saveLogin is tried only on a ResponseLoginInfo, so anything else
	 * falls to the error toast.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			ResponseInfo resp = (ResponseInfo) msg.obj;
			if (resp instanceof ResponseLoginInfo
					&& LoginActivity.saveLogin(RegistActivity.this, (ResponseLoginInfo) resp)) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(RegistActivity.this, LoginActivity.getErrorMessage(RegistActivity.this, resp),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_regist_page);
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		btnRegist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	private void regist() {
		final String userName = etUserName.getText().toString().trim();
		final String password = etPassword.getText().toString();
		// The dialog is shown only after this check, so an empty field leaves no dialog behind.
		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.login_empty_rem, Toast.LENGTH_LONG).show();
			return;
		}
		FlurryAgent.logEvent("regist_create");
		progressDialog = ProgressDialog.show(this, null, getString(R.string.login_wait_text), true, false);
		new Thread() {
			@Override
			public void run() {
				AccountService service = new AccountServiceImpl();
				// The third argument is signed and sent as the password.
				ResponseInfo resp = service.registNewUser(RegistActivity.this, userName, password,
						LanguageUtil.getCurrentLanguage());
				// If registering works but the log-in then fails, the account exists, yet the
				// screen stays open and shows the log-in error.
				if (resp != null && resp.getCode() == 0) {
					resp = service.verifyUser(RegistActivity.this, LoginActivity.GRANT_PASSWORD,
							userName, password, null);
				}
				mHandler.obtainMessage(MSG_REGIST, resp).sendToTarget();
			}
		}.start();
	}

	private void goBack() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, R.anim.down_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Leaving while the call is still running closes the dialog together with the window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
