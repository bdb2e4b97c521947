/*
 * Lets the user enter or edit a passcode recovery question and answer and save them through
 * PassConstant. In edit mode, chosen by the start type extra, the stored pair is preloaded; the
 * question can also be picked from a resource array via SelectQuestionActivity. Saving requires a
 * non-empty question and answer plus a confirmation dialog, then finishes with RESULT_OK only when
 * the save succeeds; the back button and back key finish with RESULT_CANCELED.
 */
package com.velbebex.moments.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.StringUtils;

public class SettingProtectQuestionActivity extends BaseActivity {
	Button btnBack;
	Button btnFinish;
	Button btnSelectQuestion;
	EditText etQuestion;
	EditText etAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout fallback matches the other setting screens, with one uncaught retry if binding
		// against the themed view throws.
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1026);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {

				setContentView(R.layout.moments_setting_protect_question_set_page);
			}
		} else {

			setContentView(R.layout.moments_setting_protect_question_set_page);
		}

		try {
			findViews();
		} catch (Exception e) {

			setContentView(R.layout.moments_setting_protect_question_set_page);
			findViews();
		}

	}
	
	private void findViews() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnFinish = (Button)findViewById(R.id.btnFinish);
		btnSelectQuestion = (Button)findViewById(R.id.btnSelectQuestion);
		etQuestion = (EditText)findViewById(R.id.etQuestion);
		etAnswer = (EditText)findViewById(R.id.etAnswer);
		addClickListeners();
		init();
	}
	
	private void init() {
		Intent mIntent = getIntent();
		// A missing extra defaults to START_FOR_SET_PROTECT_QUESTION, so a launch without a start
		// type shows empty fields; any other value, such as START_FOR_CHANGE_PROTECT_QUESTION,
		// fills both fields from storage.
		if(mIntent != null 
				&& mIntent.getIntExtra(SettingPasscodeActivity.START_TYPE_KEY, SettingPasscodeActivity.START_FOR_SET_PROTECT_QUESTION) != SettingPasscodeActivity.START_FOR_SET_PROTECT_QUESTION) {
			//显示问题
			String question = PassConstant.getProtectQuestion(this);
			etQuestion.setText(question);
			
			//显示答案
			String answer = PassConstant.getProtectAnswer(this);
			etAnswer.setText(answer);
		}
	}
	private void addClickListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//退出
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		btnFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The question is checked first, so with both fields empty only the question
				// reminder appears.
				String question = etQuestion.getText().toString();
				if(StringUtils.isEmpty(question)) {
					remQuestionEmptyDialog();
				} else { //检查答案是否为空
					String answer = etAnswer.getText().toString();
					if(StringUtils.isEmpty(answer)) {
						remAnswerEmptyDialog();
					} else {
						showQuestionAndAnswerDialog();
					}
				}
			}
		});
		btnSelectQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(SettingProtectQuestionActivity.this, SelectQuestionActivity.class);
                SettingProtectQuestionActivity.this.startActivityForResult(mIntent, REQUEST_CODE_SELECT_QUESTION);
			}
		});
	}
	
	protected void showQuestionAndAnswerDialog() {
		String question = etQuestion.getText().toString();
		String answer = etAnswer.getText().toString();
		// The string resource carries QUESTION_T and ANSWER_T placeholders; for question "Pet?"
		// and answer "Rex" those tokens become that text.
		String message =  getString(R.string.setting_pass_protect_check_feq_dialog_message)
							.replace("QUESTION_T", question)
							.replace("ANSWER_T", answer);
		// The dialog is built once and reused; later calls only swap its message, so the listeners
		// below stay the same instances.
		if(questionAndAnswerDialog == null) {
			questionAndAnswerDialog = 
						new AlertDialog.Builder(this)
						.setTitle(R.string.setting_pass_protect_check_feq_dialog_title)
						.setMessage(message)
						.setPositiveButton(R.string.setting_pass_protect_check_feq_dialog_pos_btn_text, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, 
											int which) {
										// The fields are read again at click time, so the saved
										// values are whatever the fields hold when the user
										// confirms.
										String question = etQuestion.getText().toString();
										String answer = etAnswer.getText().toString();
										boolean isSuc = PassConstant.saveSettingSecurityPassAnswerInfo(SettingProtectQuestionActivity.this, true, question,answer);
										// SettingPasscodeActivity re-reads storage on RESULT_OK,
										// so a failed save reports RESULT_CANCELED and leaves its
										// buttons unchanged.
										setResult(isSuc?RESULT_OK:RESULT_CANCELED);
										finish();
									}
								})
						.setNegativeButton(R.string.setting_pass_protect_check_feq_dialog_neg_btn_text, 
								new DialogInterface.OnClickListener() {
									// Empty listener: the button only dismisses the dialog,
									// leaving the fields open for editing.
									public void onClick(DialogInterface dialog, 
											int which) {
									}
								}).create();
		} else {
			questionAndAnswerDialog.setMessage(message);
		}
		if( questionAndAnswerDialog != null 
				&& !isFinishing()
				&& !questionAndAnswerDialog.isShowing()) {
			questionAndAnswerDialog.show();
		}
	}
	
	/**
	 * Lazily built reminder dialogs, each created on first need and reused for the life of the
	 * activity.
	 */
	AlertDialog answerRemDialog;
	protected void remAnswerEmptyDialog() {
		if(answerRemDialog == null) {
			answerRemDialog = new AlertDialog.Builder(this)
								.setTitle(R.string.setting_pass_protect_check_feq_dialog_title)
								.setMessage(R.string.setting_pass_protect_rem_answer_not_empty)
								.setNeutralButton(R.string.setting_pass_protect_check_feq_dialog_pos_btn_text, 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, 
													int which) {
											}
										})
								.create();
		}
		// The isShowing check keeps repeated taps from calling show on a dialog that is already
		// visible.
		if( answerRemDialog != null 
				&& !isFinishing()
				&& !answerRemDialog.isShowing()) {
			answerRemDialog.show();
		}
	}

	AlertDialog questionRemDialog;
	AlertDialog questionAndAnswerDialog;
	protected void remQuestionEmptyDialog() {
		if(questionRemDialog == null) {
			questionRemDialog = new AlertDialog.Builder(this)
									.setTitle(R.string.setting_pass_protect_check_feq_dialog_title)
									.setMessage(R.string.setting_pass_protect_rem_question_not_empty)
									.setNeutralButton(R.string.setting_pass_protect_check_feq_dialog_pos_btn_text, 
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, 
														int which) {
												}
											})
									.create();
		}
		if( questionRemDialog != null 
				&& !isFinishing()
				&& !questionRemDialog.isShowing()) {
			questionRemDialog.show();
		}
	}
	
	private static final int REQUEST_CODE_SELECT_QUESTION = 190;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_SELECT_QUESTION) {
			if(resultCode == RESULT_OK) {
				// The chosen index comes back as question_select_pos, defaulting to 0; an index at
				// or past the array length leaves the question field unchanged.
				int pos = data.getIntExtra("question_select_pos", 0);
				String[] questionArr = getResources().getStringArray(R.array.setting_protect_pass_question_arr);
				if(questionArr.length > pos) {
					String question = questionArr[pos];
					etQuestion.setText(question);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		 // Only the back key is intercepted, so leaving this way reports RESULT_CANCELED exactly
		 // like btnBack; other keys fall through to the default handling.
		 switch(event.getKeyCode()) { 
         	case KeyEvent.KEYCODE_BACK: //返回键：取消并退出
         		setResult(RESULT_CANCELED);
         		finish();
         		return true;
         	default: 
         		break; 
		 }
		 return super.onKeyDown(keyCode, event);
	}
}
