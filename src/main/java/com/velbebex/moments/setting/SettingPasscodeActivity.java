/*
 * Hosts the passcode settings screen: turning protection on or off, changing the passcode, and
 * setting or changing the recovery question and answer. Each action starts another activity with
 * startActivityForResult, tagging the request with a private request code and, where the target
 * needs it, a start type under START_TYPE_KEY. onActivityResult switches on the request code and,
 * after a successful return, re-reads state from PassConstant to update button labels, enablement
 * and visibility, so the screen follows stored state rather than local flags. When protection is
 * on but no question is stored, a reminder dialog prompts the user to set one.
 */
package com.velbebex.moments.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SettingPasscodeActivity extends BaseActivity {
	Button btnBack;
	Button btnOpenPass;
	Button btnChangePass;
	Button btnSetOrChangeVerifyAnswer;

	/**
	 * Values sent under START_TYPE_KEY; SettingProtectQuestionActivity treats any value other than
	 * START_FOR_SET_PROTECT_QUESTION as edit mode and preloads the stored question and answer.
	 */
	public static final String START_TYPE_KEY = "start_type";
	public static final int START_FOR_INIT_SET_PASS = 1000; //启动初始化密码
	public static final int START_FOR_CHANGE_PASS = 1010; //启动修改密码
	public static final int START_FOR_CLOSE_PASS = 1020; //启动关闭密码
	public static final int START_FOR_CHANGE_PROTECT_QUESTION = 120; //启动修改保护密码和答案
	public static final int START_FOR_SET_PROTECT_QUESTION = 130; //启动保护密码和答案

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Same fallback as the other setting screens: bundled layout when the themed view is null
		// or fails to install, and one uncaught retry if binding views against the themed view
		// throws.
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1027);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {

				setContentView(R.layout.moments_setting_passcode_homepage);
			}
		} else {

			setContentView(R.layout.moments_setting_passcode_homepage);
		}

		try {
			findViews();
		} catch (Exception e) {

			setContentView(R.layout.moments_setting_passcode_homepage);
			findViews();
		}

	}
	
	private void findViews() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnOpenPass = (Button)findViewById(R.id.btnOpenPass);
		btnChangePass = (Button)findViewById(R.id.btnChangePass);
		btnSetOrChangeVerifyAnswer = (Button)findViewById(R.id.btnChangePassVerifyAnswer);
		addClickListeners();
		// init reads stored state into the buttons, so it needs every button bound first.
		init();
	}
	
	/**
	 * The change-passcode and recovery-question buttons are usable only while protection is on;
	 * with it off the question button is hidden entirely.
	 */
	private void init() {
		boolean isSet = PassConstant.isAppProtected(this);
		if(isSet) {
			btnOpenPass.setText(R.string.setting_close_pass_protect_btn_text); //"关闭密码保护"
			btnChangePass.setEnabled(true);
			
			//显示密码提示答案或修改密码提示答案按钮
			btnSetOrChangeVerifyAnswer.setVisibility(View.VISIBLE);
			//检查是否设置密码提示答案
			boolean isSetPassVerifyAnser = PassConstant.hasSetPassProtectQuestion(this);
			if(isSetPassVerifyAnser) {
				btnSetOrChangeVerifyAnswer.setText(R.string.setting_change_pass_verify_question);//修改密码提示答案
			} else {
				btnSetOrChangeVerifyAnswer.setText(R.string.setting_set_pass_verify_question);//设置密码提示答案
				showSetPassAnswerRemDialog();
			}
		} else {
			btnOpenPass.setText(R.string.setting_open_pass_protect_btn_text);//开启密码保护
			btnChangePass.setEnabled(false);
			
			//隐藏密码提示答案按钮
			btnSetOrChangeVerifyAnswer.setVisibility(View.GONE);
		}
	}
	
	private void addClickListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnOpenPass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(SettingPasscodeActivity.this, OpenAndSetPassActivity.class);
				//检查是否设置为密码保护
				if(!PassConstant.isAppProtected(SettingPasscodeActivity.this))  {
					mIntent.putExtra(START_TYPE_KEY, START_FOR_INIT_SET_PASS); //未设置，表示启动初始化密码
				} else  { //否则表示关闭密码保护
					mIntent.putExtra(START_TYPE_KEY, START_FOR_CLOSE_PASS);
				}
                SettingPasscodeActivity.this.startActivityForResult(mIntent, REQUEST_CODE_OPEN_PASS);
			}
		});
		btnChangePass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(btnChangePass.isEnabled()){
					Intent mIntent = new Intent(SettingPasscodeActivity.this, OpenAndSetPassActivity.class);
					mIntent.putExtra(START_TYPE_KEY, START_FOR_CHANGE_PASS);
	                SettingPasscodeActivity.this.startActivityForResult(mIntent, REQUEST_CODE_CHANGE_PASS);
				}
			}
		});
		btnSetOrChangeVerifyAnswer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isSetPassVerifyAnser = PassConstant.hasSetPassProtectQuestion(SettingPasscodeActivity.this);
				// Changing an existing question first goes through PasscodeSetPreInputActivity for
				// the password; only its OK result leads, via onActivityResult, to the edit
				// screen.
				if(isSetPassVerifyAnser) { //修改密码提示答案
					Intent mIntent = new Intent(SettingPasscodeActivity.this, PasscodeSetPreInputActivity.class);
					SettingPasscodeActivity.this.startActivityForResult(mIntent, REQUEST_CODE_CHANGE_PROTECT_QUESTION_PREINPUT_PWD);
					// Build.VERSION.SDK is the string form of the API level; the slide-in
					// animation is applied only from ECLAIR upward.
					if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.ECLAIR){
						SettingPasscodeActivity.this.overridePendingTransition(R.anim.down_in, 0);
					}
				} else { //设置密码提示答案
					Intent mIntent = new Intent(SettingPasscodeActivity.this, SettingProtectQuestionActivity.class);
					mIntent.putExtra(START_TYPE_KEY, START_FOR_SET_PROTECT_QUESTION);
					SettingPasscodeActivity.this.startActivityForResult(mIntent, REQUEST_CODE_PROTECT_QUESTION);
				}
			}
		});
	}
	/**
	 * These request codes route results in onActivityResult and must stay distinct from each
	 * other; results for any other code, or with a result other than RESULT_OK, change nothing
	 * here.
	 */
	private static final int REQUEST_CODE_CHANGE_PROTECT_QUESTION_PREINPUT_PWD = 125; //启动修改保护密码和答案，需要输入密码
	private static final int REQUEST_CODE_PROTECT_QUESTION = 110; //启动保护密码和答案设置
	private static final int REQUEST_CODE_OPEN_PASS = 100; //开启/关闭密码
	private static final int REQUEST_CODE_CHANGE_PASS = 200; //修改密码
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_OPEN_PASS) {
			if(resultCode == RESULT_OK) {
				boolean isSet = PassConstant.isAppProtected(this);
				if(isSet) {
					// A successful toggle repeats the state refresh done by init, including the
					// reminder when protection was just enabled without a question.
					DISPLAY_PASSWORD = false;
					btnOpenPass.setText(R.string.setting_close_pass_protect_btn_text); //"关闭密码保护"
					btnChangePass.setEnabled(true);
					
					//显示密码提示答案或修改密码提示答案按钮
					btnSetOrChangeVerifyAnswer.setVisibility(View.VISIBLE);
					//检查是否设置密码提示答案
					boolean isSetPassVerifyAnser = PassConstant.hasSetPassProtectQuestion(this);
					if(isSetPassVerifyAnser) {
						btnSetOrChangeVerifyAnswer.setText(R.string.setting_change_pass_verify_question);//修改密码提示答案
					} else {
						btnSetOrChangeVerifyAnswer.setText(R.string.setting_set_pass_verify_question);//设置密码提示答案
						
						//提示设置密码提示答案
						showSetPassAnswerRemDialog();
					}
				} else {
					btnOpenPass.setText(R.string.setting_open_pass_protect_btn_text);//开启密码保护
					btnChangePass.setEnabled(false);
					
					//隐藏密码提示答案按钮
					btnSetOrChangeVerifyAnswer.setVisibility(View.GONE);
				}
			}
		} else if( requestCode == REQUEST_CODE_PROTECT_QUESTION) {
			if(resultCode == RESULT_OK) {
				// Handles returns from both the set flow and the change flow, since both launch
				// SettingProtectQuestionActivity with this same code.
				DISPLAY_PASSWORD = false;
				
				//显示密码提示答案或修改密码提示答案按钮
				btnSetOrChangeVerifyAnswer.setVisibility(View.VISIBLE);
				//检查是否设置密码提示答案
				boolean isSetPassVerifyAnser = PassConstant.hasSetPassProtectQuestion(this);
				if(isSetPassVerifyAnser) {
					btnSetOrChangeVerifyAnswer.setText(R.string.setting_change_pass_verify_question);//修改密码提示答案
				} else {
					btnSetOrChangeVerifyAnswer.setText(R.string.setting_set_pass_verify_question);//设置密码提示答案
				}
			}
		}else if(requestCode == REQUEST_CODE_CHANGE_PROTECT_QUESTION_PREINPUT_PWD) {
			if(resultCode == RESULT_OK) {
				DISPLAY_PASSWORD = false;
				//延迟一秒后启动修改保护问题页面
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						// Runs once: the timer's thread ends here, and a closed screen opens nothing.
						timer.cancel();
						if (isFinishing()) {
							return;
						}
						Intent mIntent = new Intent(SettingPasscodeActivity.this, SettingProtectQuestionActivity.class);
						mIntent.putExtra(START_TYPE_KEY, START_FOR_CHANGE_PROTECT_QUESTION);
						SettingPasscodeActivity.this.startActivityForResult(mIntent, REQUEST_CODE_PROTECT_QUESTION);
						
					}}, 1000);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The reminder's only button acts just while
	 * PassConstant.isShowSettingSecurityProtectQuestionRem says so; it then records that the
	 * reminder was used and simulates a tap on the question button, which, with no question
	 * stored, opens the set-up screen.
	 */
	private void showSetPassAnswerRemDialog() {
		AlertDialog passAnswerDialog =  new AlertDialog.Builder(this)
								.setTitle(R.string.setting_pass_question_and_answer_title) //标题
								.setMessage(R.string.setting_pass_question_and_answer_message) //帮助内容
								.setNeutralButton(R.string.deleteOK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if(PassConstant.isShowSettingSecurityProtectQuestionRem(SettingPasscodeActivity.this)) {
											PassConstant.saveSettingSecurityProtectQuestionRemCountInfo(SettingPasscodeActivity.this);
											btnSetOrChangeVerifyAnswer.performClick();
										}
									}
								})
								.create();
		
		// isFinishing prevents showing a dialog on an activity that is closing.
		if( passAnswerDialog != null 
				&& !isFinishing()
				&& !passAnswerDialog.isShowing()) {
			passAnswerDialog.show();
		}
	}

}
