/*
 * Lets a user who has forgotten the app passcode get a new one. If a protection question was set,
 * a correct answer replaces the passcode with four random digits, shows them in a dialog and
 * returns RESULT_OK. Otherwise only the email option is shown. It opens a mail app with a message
 * holding the app name, version, device, OS release, and a token built from hashes of the stored
 * passcode and the diary count.
 */
package com.velbebex.moments.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.Md5Util;
import com.velbebex.moments.util.StringUtils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 重设密码
 * 
 */
public class ResetPassActivity extends Activity {

	LinearLayout questionFindPwdLayout;
	LinearLayout sendEmailFindPwdLayout;
	Button btnBack;
	Button btnResetPwd;
	Button btnSendEmail;
	TextView tvQuestion;
	EditText etAnswer;
	/**
	 * Both dialogs are built on first use and reused afterwards.
	 */
	AlertDialog resetPwdRemDialog;
	AlertDialog wrongProtectAnswerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = null;
		view = ThemeUtil.getSkinLayoutByActivity(this, 1028);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {
				setContentView(R.layout.moments_reset_passcode_page);
			}
		} else {
			setContentView(R.layout.moments_reset_passcode_page);
		}
		// findViews also wires the listeners and runs init, so a retry after switching to the
		// built-in layout redoes all of that on the new views.
		try {
			findViews();
		}catch(Exception e) {
			setContentView(R.layout.moments_reset_passcode_page);
			findViews();
		}
		
	}

	private void findViews() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnResetPwd = (Button) findViewById(R.id.btnResetPwd);
		tvQuestion = (TextView) findViewById(R.id.tvQuestion);
		etAnswer = (EditText) findViewById(R.id.etAnswer);
		questionFindPwdLayout = (LinearLayout) findViewById(R.id.questionFindPassLayout);
		sendEmailFindPwdLayout = (LinearLayout) findViewById(R.id.emailFindPassLayout);
		btnSendEmail = (Button) findViewById(R.id.btnSendEmail);
		addClickListeners();
		init();
	}
	
	/**
	 * Exactly one of the two recovery forms is visible, depending on whether a protection question
	 * is stored.
	 */
	private void init() {
		// 判断如果已经设置了私密问题
		if (PassConstant.hasSetPassProtectQuestion(this)) {
			// 获取当前的私密问题
			String question = PassConstant.getProtectQuestion(this);
			tvQuestion.setText(question);
			// 显示问题的表单，用户可以选择该种方式取回密码
			sendEmailFindPwdLayout.setVisibility(View.GONE);
			questionFindPwdLayout.setVisibility(View.VISIBLE);
		} else {
			// 没有设置问题的找回密码方式，可以选择发送邮件的方式来找回密码
			questionFindPwdLayout.setVisibility(View.GONE);
			sendEmailFindPwdLayout.setVisibility(View.VISIBLE);
		}
	}

	private void addClickListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnResetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获得当前输入的答案
				String nowAnswer = etAnswer.getText().toString();
				// 获得之前存储的答案
				String saveAnswer = PassConstant.getProtectAnswer(ResetPassActivity.this);
				// An empty answer is always rejected; otherwise the match ignores case.
				if (!StringUtils.isEmpty(nowAnswer)
						&& nowAnswer.equalsIgnoreCase(saveAnswer)) {
					// 验证答案成功，则重置密码
					showResetedPwdRemDialog();
				} else {
					// 验证答案失败，显示错误信息
					showWrongProtectAnswerRemDialog();
				}

			}
		});
		
		btnSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 向对应的邮件地址发送邮件
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("vnd.android-dir/mail");
				String[] emailReciver = new String[] { "support@app.example" };
				String emailSubject = getResources().getString(R.string.reset_pass_send_email_subject);
				String emailContent = getResources().getString(R.string.reset_pass_send_email_content);
				// 格式化内容
				emailContent = emailContent.replace("%1$d", getApplicationInfo().loadLabel(getPackageManager()));
				// If the package lookup fails, the %2$d marker stays in the message unchanged.
				try {
					emailContent = emailContent.replace("%2$d", getPackageManager()
							.getPackageInfo("com.velbebex.moments", 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
				}
				emailContent = emailContent.replace("%3$d", Build.DEVICE);
				emailContent = emailContent.replace("%4$d", "android OS " + Build.VERSION.RELEASE);
				
				// 其它信息,md5加密的app密码和日记的数量
				String md5Pwd = Md5Util.getMd5ForString(PassConstant.getAppPwd(ResetPassActivity.this), "MD5");
				// The token is built in this order: the hash characters at indices 1, 3 … 11, the
				// full hash, the characters at indices 2, 4 … 12, the separator "vs", the
				// diary-count hash, then its characters at indices 3, 5 … 13. For 32-character
				// hashes that is 6+32+6+2+32+6 = 84 characters. The bounds cap each picked run at
				// six characters and stop it early on shorter hashes.
				StringBuffer sb = new StringBuffer();
				for (int i = 1, count = 0; i < md5Pwd.length() && count < 6; i += 2, count++) {
					char c = md5Pwd.charAt(i);
					sb.append(c);
				}
				sb.append(md5Pwd);
				for (int i = 2, count = 0; i < md5Pwd.length() && count < 6; i += 2, count++) {
					char c = md5Pwd.charAt(i);
					sb.append(c);
				}
				// 追加vs，用来分割字段
				sb.append("vs");
				// The shared adapter on MomentsApplication is created and opened here if nothing
				// has set it yet, so the count query below has an adapter to use.
				if (MomentsApplication.adapter == null) {
					MomentsApplication.adapter = new MyDataBaseAdapter(ResetPassActivity.this);
					MomentsApplication.adapter.open();
				}
				int diaryNum = MomentsApplication.adapter.fetchDiaryNumsForUser(ResetPassActivity.this);
				String md5DiaryNum = Md5Util.getMd5ForString(String.valueOf(diaryNum), "MD5");
				sb.append(md5DiaryNum);
				for (int i = 3, count = 0; i < md5DiaryNum.length() && count < 6; i += 2, count++) {
					char c = md5DiaryNum.charAt(i);
					sb.append(c);
				}
				
				emailContent = emailContent.replace("%5$d", sb.toString());
				email.putExtra(Intent.EXTRA_EMAIL, emailReciver);
				email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				email.putExtra(Intent.EXTRA_TEXT, emailContent);
				try{
					startActivity(email);
				}catch(Exception e){
					Toast.makeText(ResetPassActivity.this, R.string.no_email_client_rem_text, 3000).show();
				}
			}
		});
		
	}
	

	/**
	 * 显示重置后的密码的提示信息
	 */
	protected void showResetedPwdRemDialog() {

		// 显示重置过后的密码
		String message = getString(R.string.setting_pass_reset_succ_rem_message);
		// 随机生成一个密码
		String pwd = "";
		// Each of the four digits comes from SecureRandom in the range 0 to 9 and is appended as
		// text, so leading zeros stay: 0, 4, 0, 9 gives "0409". The new passcode goes to
		// PassConstant.saveSettingSecurityInfo before the dialog appears.
		Random r = new SecureRandom();
		for (int i = 0; i < 4; i++) {
			// 生成一个
			int pwdChar = r.nextInt(10);
			pwd = pwd + pwdChar;
		}
		// 保存生成的新密码
		PassConstant.saveSettingSecurityInfo(this, true, pwd);

		// The message resource carries the marker PWD_T, which is replaced with the new digits.
		message = message.replace("PWD_T", pwd);
		// A reused dialog only gets its message updated; it keeps its original button, which
		// returns RESULT_OK.
		if (resetPwdRemDialog == null) {
			resetPwdRemDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.setting_pass_protect_check_feq_dialog_title)
					.setMessage(message).setNeutralButton(R.string.setting_pass_reset_input_error_dialog_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									//返回成功
									setResult(RESULT_OK);
									finish();
								}
							}).create();
		} else {
			resetPwdRemDialog.setMessage(message);
		}
		// The dialog is not shown while the activity is finishing, or when it is already on
		// screen.
		if (resetPwdRemDialog != null && !isFinishing()
				&& !resetPwdRemDialog.isShowing()) {
			resetPwdRemDialog.show();
		}
	}

	/**
	 * 显示答案错误的提示信息
	 */
	protected void showWrongProtectAnswerRemDialog() {
		if (wrongProtectAnswerDialog == null) {
			wrongProtectAnswerDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.setting_pass_protect_check_feq_dialog_title)
					.setMessage(R.string.setting_pass_reset_input_error_rem)
					.setNeutralButton(R.string.setting_pass_reset_input_error_dialog_btn_text,
							new DialogInterface.OnClickListener() {
								// The button only closes the dialog, which leaves the answer field
								// open for another try.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}
		if (wrongProtectAnswerDialog != null && !isFinishing()
				&& !wrongProtectAnswerDialog.isShowing()) {
			wrongProtectAnswerDialog.show();
		}
	}

}
