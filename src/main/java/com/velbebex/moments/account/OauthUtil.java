/*
 * Stores and reads the user's OAuth tokens, token expiry, user id, e-mail and cached VIP state in
 * one private preference file, all through static methods. A log-in answer goes in through
 * saveOauthLoginInfo, which turns the relative expiresIn into an absolute epoch-second time.
 * getOauthLoginInfo and isAccessTokenExpired measure that time against the current clock. VIP info
 * and the reminder time belong to the saved user: they are dropped when a different user logs in,
 * and by clearOauthInfo. Every write commits synchronously.
 */
package com.velbebex.moments.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The logged-in user's OAuth log-in and account state, kept in the private preference file
 * "velbebex_oauth_info": the access and refresh tokens, the user id and e-mail, the cached VIP
 * info, and when the VIP expiry reminder was last shown.
 */
public class OauthUtil {
	private static final String PREFS = "velbebex_oauth_info";

	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	/** When the access token ends, epoch seconds. */
	private static final String KEY_EXPIRES_AT = "expires_at";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_VIP_IS_VIP = "vip_is_vip";
	private static final String KEY_VIP_EXPIRE = "vip_expire";
	private static final String KEY_VIP_USAGE = "vip_usage";
	private static final String KEY_VIP_TOTAL = "vip_total";
	private static final String KEY_VIP_REM_TIME = "vip_rem_time";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static long nowSeconds() {
		// Whole seconds, the unit of both KEY_EXPIRES_AT and expiresIn.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Saves a successful log-in. A different user than the one saved before also drops the cached
	 * VIP info and reminder time.
	 *
	 * @return false for null or a failure code
	 */
	public static boolean saveOauthLoginInfo(Context context, ResponseLoginInfo info) {
		// A non-zero code leaves the previously saved log-in untouched.
		if (info == null || info.getCode() != 0) {
			return false;
		}
		SharedPreferences sp = prefs(context);
		SharedPreferences.Editor editor = sp.edit();
		// A first log-in finds the default -1 and so also clears the VIP keys. The removals ride
		// in the same editor, so they are committed together with the new log-in.
		if (sp.getLong(KEY_USER_ID, -1L) != info.getUserId()) {
			editor.remove(KEY_VIP_IS_VIP).remove(KEY_VIP_EXPIRE).remove(KEY_VIP_USAGE)
					.remove(KEY_VIP_TOTAL).remove(KEY_VIP_REM_TIME);
		}
		// The expiry is stored absolute: a log-in at 1000 s with expiresIn 3600 saves 4600.
		return editor.putString(KEY_ACCESS_TOKEN, info.getAccessToken())
				.putString(KEY_REFRESH_TOKEN, info.getRefreshToken())
				.putLong(KEY_EXPIRES_AT, nowSeconds() + info.getExpiresIn())
				.putLong(KEY_USER_ID, info.getUserId())
				.putString(KEY_EMAIL, info.getEmail())
				.commit();
	}

	/**
	 * @return the saved log-in, never null: code 0, user id -1 and null tokens when none;
	 *         expiresIn is the access token's remaining seconds
	 */
	public static ResponseLoginInfo getOauthLoginInfo(Context context) {
		SharedPreferences sp = prefs(context);
		// Clamped at zero: with the expiry at 4600 and now at 5000, the remaining time is 0, not
		// -400.
		long left = Math.max(0L, sp.getLong(KEY_EXPIRES_AT, 0L) - nowSeconds());
		return new ResponseLoginInfo(0, null, sp.getString(KEY_ACCESS_TOKEN, null),
				sp.getString(KEY_REFRESH_TOKEN, null), left, sp.getLong(KEY_USER_ID, -1L),
				sp.getString(KEY_EMAIL, null));
	}

	/** Forgets the log-in, the cached VIP info and the reminder time. */
	public static void clearOauthInfo(Context context) {
		// Clears the whole file, every key above.
		prefs(context).edit().clear().commit();
	}

	/** The access token, null when none. */
	public static String getOauthAccessToken(Context context) {
		return prefs(context).getString(KEY_ACCESS_TOKEN, null);
	}

	/** The refresh token, null when none. */
	public static String getOauthRefreshToken(Context context) {
		return prefs(context).getString(KEY_REFRESH_TOKEN, null);
	}

	/**
	 * @return true when there is no access token or its time is up: log in again with the refresh
	 *         token
	 */
	public static boolean isAccessTokenExpired(Context context) {
		SharedPreferences sp = prefs(context);
		// At the exact expiry second the token already counts as expired, because of <=.
		return sp.getString(KEY_ACCESS_TOKEN, null) == null || sp.getLong(KEY_EXPIRES_AT, 0L) <= nowSeconds();
	}

	/** The account's e-mail, null when none. */
	public static String getOauthEmail(Context context) {
		return prefs(context).getString(KEY_EMAIL, null);
	}

	/**
	 * @return the user's id, -1 when none
	 */
	public static int getUserID(Context context) {
		// Cast from the stored long to int.
		return (int) prefs(context).getLong(KEY_USER_ID, -1L);
	}

	/**
	 * @return the cached VIP info, never null: a free user with no usage and no quota when none
	 */
	public static ServerUserInfo getUserVipInfo(Context context) {
		SharedPreferences sp = prefs(context);
		return new ServerUserInfo(sp.getInt(KEY_VIP_IS_VIP, 0), sp.getLong(KEY_VIP_EXPIRE, 0L),
				sp.getLong(KEY_VIP_USAGE, 0L), sp.getLong(KEY_VIP_TOTAL, 0L));
	}

	/** Caches the user's VIP info; null is ignored. */
	public static void saveUserVipInfo(Context context, ServerUserInfo info) {
		if (info == null) {
			return;
		}
		// Overwrites all four VIP keys in one commit and leaves the reminder time as it was.
		prefs(context).edit().putInt(KEY_VIP_IS_VIP, info.getIsVip())
				.putLong(KEY_VIP_EXPIRE, info.getVipExpire())
				.putLong(KEY_VIP_USAGE, info.getUsage())
				.putLong(KEY_VIP_TOTAL, info.getTotal()).commit();
	}

	/**
	 * @return when the VIP expiry reminder was last shown, null when never
	 */
	public static Calendar getUserVIPRemTime(Context context) {
		long millis = prefs(context).getLong(KEY_VIP_REM_TIME, 0L);
		// 0 is the never-shown mark, which is also the default when the key is absent.
		if (millis == 0L) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/** Records when the VIP expiry reminder was shown; null forgets it. */
	public static void saveUserVIPRemInfo(Context context, Calendar cal) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (cal == null) {
			// Removing the key makes getUserVIPRemTime return null again.
			editor.remove(KEY_VIP_REM_TIME);
		} else {
			editor.putLong(KEY_VIP_REM_TIME, cal.getTimeInMillis());
		}
		editor.commit();
	}

	/**
	 * @return true when the cached info says this month's upload quota is used up, so no diary
	 *         can be uploaded
	 */
	public static boolean isNoUploadDiary(Context context) {
		ServerUserInfo info = getUserVipInfo(context);
		// A total of 0, which is also the state with no cached info, never blocks uploads; a usage
		// of 500 against a total of 500 does.
		return info.getTotal() > 0 && info.getUsage() >= info.getTotal();
	}
}
