/*
 * Keeps a single logged-in flag in its own preference file and, on log-out, also wipes OauthUtil's
 * stored log-in.
 */
package com.velbebex.moments.account;

import android.content.Context;

/**
 * Whether the user is logged in, kept in the private preference file "velbebex_login_info".
 * The log-in itself (tokens, user id, e-mail) is OauthUtil's.
 */
public class GetLoginInfoHelper {
	private static final String PREFS = "velbebex_login_info";
	private static final String KEY_IS_LOGIN = "is_login";

	/**
	 * @return true after setLoginState(context, false), until setLoginState(context, true)
	 */
	public static boolean isLogin(Context context) {
		// False until a flag has ever been written.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_IS_LOGIN, false);
	}

	/**
	 * @param isLogout true when the user logs out, skips or must log in again (the callers pass
	 *        it so: MomentsRemActivity !isLogin, SettingAccountActivity and SynErrorActivity true):
	 *        OauthUtil's log-in is then forgotten too. false after a log-in or registration.
	 */
	public static void setLoginState(Context context, boolean isLogout) {
		// Stores the opposite of isLogout; commit writes synchronously, so isLogin sees the new
		// value at once.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_IS_LOGIN, !isLogout).commit();
		if (isLogout) {
			// This drops the tokens, user id, VIP cache and reminder time together.
			OauthUtil.clearOauthInfo(context);
		}
	}
}
