/*
 * Drives the passcode screens end to end: turning the lock on, changing it, turning it off,
 * setting a recovery question, resetting a forgotten code, and the email fallback. The stored
 * state is read and written through PassConstant. BaseActivity's static flags decide whether a
 * resumed screen opens the lock. Each screen is built from the intent that the previous screen
 * started. Results are handed back by hand with receiveResult, because Robolectric does not pass
 * results between activities.
 */
package com.velbebex.moments.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.PasscodeProtectedActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.Md5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

	/**
	 * KEYS[i] is the key for digit i; type() indexes it with c - '0', so it must only be given the
	 * characters '0' to '9'.
	 */
	private static final int[] KEYS = { R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
			R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9 };
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// These are static fields and keep their values from an earlier test, so each test sets
		// them to a fresh start: the lock may show, and it is not showing yet.
		BaseActivity.DISPLAY_PASSWORD = true;
		BaseActivity.ALREADY_DISPLAY_PASSCODE = false;
	}

	private static void type(Activity keypad, String digits) {
		for (char c : digits.toCharArray()) {
			keypad.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private static String hint(Activity keypad) {
		return ((TextView) keypad.findViewById(R.id.txtAuthHint)).getText().toString();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks the target first, so a wrong intent fails here with a clear mismatch instead of
		// failing later while the screen is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks a button of the dialog on top; its listener runs from the main looper. */
	private static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Without idling, the listener's work would not have run when the caller makes its next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The user goes to another app: the top task's activity is the launcher's. */
	private void leaveApp(ActivityController<?> screen) {
		// A running task list with the launcher on top is what makes the app see itself as left
		// for another app.
		ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
		launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
			.setTasks(Collections.singletonList(launcher));
		// The calls follow Android's order: pause, save state, then stop.
		screen.pause().saveInstanceState(new Bundle()).stop();
	}

	@Test
	public void passcodeTurnedOnLocksTheAppWhenItComesBack() {
		ActivityController<SettingPasscodeActivity> controller =
				Robolectric.buildActivity(SettingPasscodeActivity.class).setup();
		SettingPasscodeActivity settings = controller.get();
		// The passcode is off, so the first start opens no lock screen.
		assertNull(shadowOf(settings).getNextStartedActivity());

		settings.findViewById(R.id.btnOpenPass).performClick();
		Intent turnOn = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingPasscodeActivity.START_FOR_INIT_SET_PASS, turnOn.getIntExtra("start_type", 0));
		OpenAndSetPassActivity setter = open(OpenAndSetPassActivity.class, turnOn);
		// The first four digits are taken as the new code, and the hint changes to ask for
		// confirmation. Four matching digits then finish the screen with RESULT_OK.
		type(setter, "1234");
		assertEquals(app.getString(R.string.txt_set_pass_hint_confirm), hint(setter));
		type(setter, "1234");
		assertTrue(setter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
		// After the result comes back, the button offers to close protection, and a dialog asks
		// for a recovery question.
		shadowOf(settings).receiveResult(turnOn, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.setting_close_pass_protect_btn_text),
				((Button) settings.findViewById(R.id.btnOpenPass)).getText().toString());
		assertEquals(app.getString(R.string.setting_pass_question_and_answer_message), dialogMessage());
		// The dialog is dismissed so that it does not cover the lock that comes next.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Coming back from another app opens the lock.
		leaveApp(controller);
		// After leaveApp, restarting and resuming the screen must start the lock screen.
		controller.restart().resume();
		Intent lockIntent = shadowOf(settings).getNextStartedActivity();
		PasscodeProtectedActivity lock = open(PasscodeProtectedActivity.class, lockIntent);
		// Covering the screen with the lock does not re-arm it.
		controller.pause().saveInstanceState(new Bundle()).stop();

		// A wrong code keeps the lock open and shows the failure hint; the stored code 1234
		// finishes it.
		type(lock, "4321");
		assertFalse(lock.isFinishing());
		assertEquals(app.getString(R.string.txt_login_fail), hint(lock));
		type(lock, "1234");
		assertTrue(lock.isFinishing());
		controller.restart().resume();
		// Once unlocked, resuming again starts no second lock.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void changeThenTurnOffThePasscode() {
		PassConstant.saveSettingSecurityInfo(app, true, "1234");
		PassConstant.saveSettingSecurityPassAnswerInfo(app, true, "Pet?", "Rex");
		// With DISPLAY_PASSWORD false, the settings screen opens without asking for the code.
		BaseActivity.DISPLAY_PASSWORD = false;
		SettingPasscodeActivity settings = Robolectric.buildActivity(SettingPasscodeActivity.class).setup().get();

		settings.findViewById(R.id.btnChangePass).performClick();
		Intent change = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingPasscodeActivity.START_FOR_CHANGE_PASS, change.getIntExtra("start_type", 0));
		OpenAndSetPassActivity setter = open(OpenAndSetPassActivity.class, change);
		// The change flow first checks the current code: 1111 is refused with the failure hint,
		// and 1234 is accepted. Then 5678 is the new code, and 5670 fails its confirmation.
		type(setter, "1111");
		assertEquals(app.getString(R.string.txt_login_fail), hint(setter));
		type(setter, "1234");
		type(setter, "5678");
		type(setter, "5670");
		assertEquals(app.getString(R.string.txt_set_pass_hint_mismatch), hint(setter));
		assertFalse(setter.isFinishing());
		// After the mismatch, the flow asks for the new code again rather than the old one, so
		// 5678 is entered twice and saved.
		type(setter, "5678");
		type(setter, "5678");
		assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
		assertEquals("5678", PassConstant.getAppPwd(app));

		settings.findViewById(R.id.btnOpenPass).performClick();
		Intent turnOff = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingPasscodeActivity.START_FOR_CLOSE_PASS, turnOff.getIntExtra("start_type", 0));
		setter = open(OpenAndSetPassActivity.class, turnOff);
		// Turning off checks the current code: 1234 is stale after the change and leaves
		// protection on, while 5678 turns it off.
		type(setter, "1234");
		assertTrue(PassConstant.isAppProtected(app));
		type(setter, "5678");
		assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
		assertFalse(PassConstant.isAppProtected(app));
		shadowOf(settings).receiveResult(turnOff, Activity.RESULT_OK, null);
		// With protection off, changing the code is disabled.
		assertFalse(settings.findViewById(R.id.btnChangePass).isEnabled());

		// Exit leaves without a change.
		setter = open(OpenAndSetPassActivity.class, turnOff);
		// The exit key leaves with RESULT_CANCELED and does not change the stored state.
		setter.findViewById(R.id.keyExit).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setter).getResultCode());
	}

	@Test
	public void protectQuestionRefusesEmptyFieldsThenSaves() {
		PassConstant.saveSettingSecurityInfo(app, true, "1234");
		BaseActivity.DISPLAY_PASSWORD = false;
		// A protected app with no recovery question shows a reminder when settings opens, and its
		// neutral button opens the question screen.
		SettingPasscodeActivity settings = Robolectric.buildActivity(SettingPasscodeActivity.class).setup().get();
		// The reminder shows for a protected app without a question; its OK opens the question screen.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		Intent set = shadowOf(settings).getNextStartedActivity();
		SettingProtectQuestionActivity question = open(SettingProtectQuestionActivity.class, set);

		// With both fields empty, Finish is refused with the question-empty message first.
		question.findViewById(R.id.btnFinish).performClick();
		assertEquals(app.getString(R.string.setting_pass_protect_rem_question_not_empty), dialogMessage());

		question.findViewById(R.id.btnSelectQuestion).performClick();
		Intent select = shadowOf(question).getNextStartedActivity();
		SelectQuestionActivity list = open(SelectQuestionActivity.class, select);
		// Picking row 1 returns that question, and the question screen fills it in once the result
		// is passed back.
		shadowOf((ListView) list.findViewById(R.id.lvQuestion)).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(question).receiveResult(select, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		String chosen = app.getResources().getStringArray(R.array.setting_protect_pass_question_arr)[1];
		assertEquals(chosen, ((EditText) question.findViewById(R.id.etQuestion)).getText().toString());

		// With a question but no answer, the answer-empty message comes next.
		question.findViewById(R.id.btnFinish).performClick();
		assertEquals(app.getString(R.string.setting_pass_protect_rem_answer_not_empty), dialogMessage());
		((EditText) question.findViewById(R.id.etAnswer)).setText("Paris");
		question.findViewById(R.id.btnFinish).performClick();
		// The confirmation dialog repeats the answer, and only its positive button saves the
		// question and answer.
		assertTrue(dialogMessage().contains("Paris"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
		assertTrue(PassConstant.hasSetPassProtectQuestion(app));
		assertEquals(chosen, PassConstant.getProtectQuestion(app));
		assertEquals("Paris", PassConstant.getProtectAnswer(app));

		// Once a question exists, the settings button switches to verifying by the question.
		shadowOf(settings).receiveResult(set, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.setting_change_pass_verify_question),
				((Button) settings.findViewById(R.id.btnChangePassVerifyAnswer)).getText().toString());
	}

	@Test
	public void forgottenPasscodeIsResetWithTheRightAnswer() {
		PassConstant.saveSettingSecurityInfo(app, true, "1234");
		PassConstant.saveSettingSecurityPassAnswerInfo(app, true, "Pet?", "Rex");
		PasscodeProtectedActivity lock = Robolectric.buildActivity(PasscodeProtectedActivity.class).setup().get();
		lock.findViewById(R.id.btnForgetPass).performClick();
		Intent forgot = shadowOf(lock).getNextStartedActivity();
		ResetPassActivity reset = open(ResetPassActivity.class, forgot);
		// The reset screen shows the stored question.
		assertEquals("Pet?", ((TextView) reset.findViewById(R.id.tvQuestion)).getText().toString());

		EditText answer = (EditText) reset.findViewById(R.id.etAnswer);
		// A wrong answer gives the error dialog and keeps the old code.
		answer.setText("Cat");
		reset.findViewById(R.id.btnResetPwd).performClick();
		assertEquals(app.getString(R.string.setting_pass_reset_input_error_rem), dialogMessage());
		assertEquals("1234", PassConstant.getAppPwd(app));

		// The stored answer is "Rex", yet "rex" is accepted, so the answer is matched ignoring
		// case. A new four-digit code is stored.
		answer.setText("rex");
		reset.findViewById(R.id.btnResetPwd).performClick();
		String pwd = PassConstant.getAppPwd(app);
		assertTrue(pwd.matches("[0-9]{4}"));
		// The success message is the resource text with PWD_T replaced by the new code.
		assertEquals(app.getString(R.string.setting_pass_reset_succ_rem_message).replace("PWD_T", pwd), dialogMessage());
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		// When the reset result comes back with RESULT_OK, the lock screen finishes as well.
		shadowOf(lock).receiveResult(forgot, Activity.RESULT_OK, null);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void withoutAQuestionTheResetGoesByEmail() {
		PassConstant.saveSettingSecurityInfo(app, true, "1234");
		ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
		// With no question set, the question section is hidden, leaving only the email route.
		assertEquals(View.GONE, reset.findViewById(R.id.questionFindPassLayout).getVisibility());
		reset.findViewById(R.id.btnSendEmail).performClick();
		Intent email = shadowOf(reset).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String md5Pwd = Md5Util.getMd5ForString("1234", "MD5");
		// The mail text holds the MD5 hex of the code followed by that hex's third character; the
		// raw code does not appear in it.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(md5Pwd + md5Pwd.charAt(2)));
	}
}
