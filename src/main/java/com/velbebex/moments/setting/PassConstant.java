/*
 * Wraps one private SharedPreferences file that holds the app passcode, its on/off flag, the
 * protection question and answer, and a reminder counter. Each getter reads with a default of
 * false, "" or 0 when the key has never been written. Each saver commits synchronously and returns
 * commit's success.
 */
package com.velbebex.moments.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 密码保护信息. Keeps the passcode, its on/off flag and the protection question in
 * "moments_pwd_info", the file that BaseActivity, SettingAccountActivity and
 * PasscodeSetPreInputActivity also read directly.
 */
public class PassConstant {
	/**
	 * Public so that other classes can open the same file by name; renaming it would separate them
	 * from the values stored here.
	 */
	public static final String PWD_INFO = "moments_pwd_info";
	public static final String IS_PROTECT = "is_protect";
	public static final String APP_PWD = "app_pwd";
	private static final String HAS_PROTECT_QUESTION = "has_protect_question";
	private static final String PROTECT_QUESTION = "protect_question";
	private static final String PROTECT_ANSWER = "protect_answer";
	private static final String PROTECT_QUESTION_REM_COUNT = "protect_question_rem_count";
	/** OK on the question reminder opens the question screen at most this many times. */
	private static final int MAX_PROTECT_QUESTION_REM = 3;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PWD_INFO, Context.MODE_PRIVATE);
	}

	public static boolean isAppProtected(Context context) {
		return getPrefs(context).getBoolean(IS_PROTECT, false);
	}

	/**
	 * @return the 4-digit passcode, "" when none is set
	 */
	public static String getAppPwd(Context context) {
		return getPrefs(context).getString(APP_PWD, "");
	}

	/**
	 * Turns protection on or off with the given passcode; committed before it returns, since the
	 * caller re-reads it at once.
	 */
	public static boolean saveSettingSecurityInfo(Context context, boolean isProtect, String pwd) {
		// A null passcode is stored as "", so getAppPwd never returns null for a value written
		// here.
		return getPrefs(context).edit().putBoolean(IS_PROTECT, isProtect)
			.putString(APP_PWD, pwd == null ? "" : pwd).commit();
	}

	public static boolean hasSetPassProtectQuestion(Context context) {
		return getPrefs(context).getBoolean(HAS_PROTECT_QUESTION, false);
	}

	public static String getProtectQuestion(Context context) {
		return getPrefs(context).getString(PROTECT_QUESTION, "");
	}

	public static String getProtectAnswer(Context context) {
		return getPrefs(context).getString(PROTECT_ANSWER, "");
	}

	/**
	 * @return true when the question and answer were stored
	 */
	public static boolean saveSettingSecurityPassAnswerInfo(Context context, boolean isSet,
			String question, String answer) {
		// The flag, question and answer are committed together, so a reader never sees a question
		// without its answer.
		return getPrefs(context).edit().putBoolean(HAS_PROTECT_QUESTION, isSet)
			.putString(PROTECT_QUESTION, question).putString(PROTECT_ANSWER, answer).commit();
	}

	/**
	 * @return true while the reminder's OK may still open the question screen
	 */
	public static boolean isShowSettingSecurityProtectQuestionRem(Context context) {
		// With a limit of 3, the counts 0, 1 and 2 give true; after the third increment, this
		// stays false.
		return getPrefs(context).getInt(PROTECT_QUESTION_REM_COUNT, 0) < MAX_PROTECT_QUESTION_REM;
	}

	/**
	 * Counts one more time that the reminder opened the question screen.
	 */
	public static boolean saveSettingSecurityProtectQuestionRemCountInfo(Context context) {
		// Read-then-write is not atomic, so two calls at once could count once.
		SharedPreferences sp = getPrefs(context);
		int count = sp.getInt(PROTECT_QUESTION_REM_COUNT, 0);
		return sp.edit().putInt(PROTECT_QUESTION_REM_COUNT, count + 1).commit();
	}
}
