/*
 * Takes an e-mail and password (or only an e-mail, for a password reset), checks the input and the
 * network, runs the account call on a new thread, and hands the answer back to the UI thread
 * through mHandler. The message's what says which call it was and its obj carries the response,
 * which may be null. canSend shows the progress dialog that handleMessage always closes first, so
 * every send goes through canSend. saveLogin and getErrorMessage are static and package-visible,
 * so RegistActivity saves a log-in and words its errors the same way.
 */
package com.velbebex.moments.loginRegist;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.StringUtils;

/**
 * 登录: the account's e-mail and password, sent off the UI thread through
 * AccountService.verifyUser with the password grant. On success the tokens, user id and e-mail are
 * saved through OauthUtil, GetLoginInfoHelper marks the user logged in, and the screen answers
 * RESULT_OK. Started with "start_type" 299 by the settings, the intro screen, the sync errors and
 * the pack screens.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity {
	private static final String TAG = "LoginActivity";
	/** The grant of a log-in with the password. */
	public static final String GRANT_PASSWORD = "password";
	/**
	 * Message kinds for mHandler: a worker thread sets what to one of these and obj to the call's
	 * response.
	 */
	private static final int MSG_LOGIN = 1;
	private static final int MSG_RESET_PASS = 2;

	EditText etUserName;
	EditText etPassword;
	Button btnLogin;
	Button btnBack;
	TextView tvForgetPass;
	ProgressDialog progressDialog;

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper, and the toasts,
	 * setResult and finish all run there whichever thread sent the message.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			switch (msg.what) {
			case MSG_LOGIN:
				ResponseLoginInfo info = (ResponseLoginInfo) msg.obj;
				if (saveLogin(LoginActivity.this, info)) {
					setResult(RESULT_OK);
					finish();
				} else {
					showRem(getErrorMessage(LoginActivity.this, info));
				}
				break;
			case MSG_RESET_PASS:
				ResponseInfo resp = (ResponseInfo) msg.obj;
				// Code 0 is the only success; a null response, a call that got no answer, goes
				// down the failure path with every other code.
				showRem(resp != null && resp.getCode() == 0 ? getString(R.string.login_reset_pass_sent_rem)
						: getErrorMessage(LoginActivity.this, resp));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_login_page);
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnBack = (Button) findViewById(R.id.btnBack);
		tvForgetPass = (TextView) findViewById(R.id.tvForgetPass);
		addClickListeners();
	}

	private void addClickListeners() {
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed but the password is sent as typed, so leading or
				// trailing spaces in it count.
				final String userName = etUserName.getText().toString().trim();
				final String password = etPassword.getText().toString();
				if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
					showRem(getString(R.string.login_empty_rem));
					return;
				}
				// canSend puts the dialog up, so it must come after the empty-field check; an
				// early return after it would leave a dialog that no message ever closes.
				if (!canSend()) {
					return;
				}
				FlurryAgent.logEvent("login_login");
				new Thread() {
					@Override
					public void run() {
						// Whatever verifyUser returns, null included, is always posted to
						// mHandler, which is what dismisses the dialog.
						ResponseLoginInfo info = new AccountServiceImpl().verifyUser(LoginActivity.this,
								GRANT_PASSWORD, userName, password, null);
						mHandler.obtainMessage(MSG_LOGIN, info).sendToTarget();
					}
				}.start();
			}
		});
		// 忘记密码: the server mails a new password to the account's e-mail.
		tvForgetPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String userName = etUserName.getText().toString().trim();
				if (StringUtils.isEmpty(userName)) {
					showRem(getString(R.string.login_empty_email_rem));
					return;
				}
				if (!canSend()) {
					return;
				}
				new Thread() {
					@Override
					public void run() {
						ResponseInfo resp = new AccountServiceImpl().sendResetPasswordRequest(
								LoginActivity.this, userName, LanguageUtil.getCurrentLanguage());
						mHandler.obtainMessage(MSG_RESET_PASS, resp).sendToTarget();
					}
				}.start();
			}
		});
	}

	/**
	 * @return true with the progress dialog shown when a network is present; otherwise it is told
	 */
	private boolean canSend() {
		// With no network nothing is started and no dialog is shown, so there is nothing to close
		// later.
		if (!NetworkUtil.existNetwork(this)) {
			showRem(getString(R.string.login_no_network_rem));
			return false;
		}
		// Indeterminate and not cancelable, so the user waits until mHandler or onDestroy
		// dismisses it.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.login_wait_text), true, false);
		return true;
	}

	private void closeProgressDialog() {
		// Called after every answer and again in onDestroy; the null and isShowing checks make a
		// second call do nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showRem(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * RESULT_CANCELED lets the caller tell backing out from logging in; R.anim.down_out is played
	 * as the exit animation.
	 */
	private void goBack() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, R.anim.down_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as btnBack, so the result and the animation
		// match.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		closeProgressDialog();
		super.onDestroy();
	}

	/**
	 * Saves a successful log-in through OauthUtil and marks the user logged in.
	 *
	 * @return false for null or a failure code
	 */
	static boolean saveLogin(Context context, ResponseLoginInfo info) {
		// If OauthUtil does not save the info, nothing is marked as logged in and the database is
		// left alone.
		if (!OauthUtil.saveOauthLoginInfo(context, info)) {
			return false;
		}
		GetLoginInfoHelper.setLoginState(context, false);
		// The diaries written before logging in become the user's, so they stay listed and sync.
		MyDataBaseAdapter db = new MyDataBaseAdapter(context);
		// The database is opened only for this one update and closed right after it; the user id
		// is read back through OauthUtil just after the save above.
		db.open();
		db.updateUidForDefaultDiarys(OauthUtil.getUserID(context));
		db.close();
		return true;
	}

	/**
	 * @return what to tell the user of a failed call: null is a network error
	 */
	static String getErrorMessage(Context context, ResponseInfo resp) {
		// null is the one case that is not logged and that never reaches the code switch.
		if (resp == null) {
			return context.getString(R.string.login_network_error_rem);
		}
		Log.i(TAG, "failed: " + resp);
		// The known codes each have their own text; any other code is added in brackets, so 500
		// gives the failed text followed by " (500)".
		switch (resp.getCode()) {
		case 103:
			return context.getString(R.string.regist_user_exists_rem);
		case 104:
			return context.getString(R.string.login_wrong_rem);
		case 105:
			return context.getString(R.string.regist_bad_email_rem);
		default:
			return context.getString(R.string.login_failed_rem) + " (" + resp.getCode() + ")";
		}
	}
}
