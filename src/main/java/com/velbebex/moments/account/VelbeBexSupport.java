/*
 * Static helpers over one private preference file. They build server addresses from a saved base,
 * cache the newest app version the server reported, count upgrade reminders per day and per
 * version, and hold the sync switches. Every address goes through getServerUrl, which falls back
 * to DEFAULT_SERVER_URL and normalises slashes, so changing the server takes one saveServerUrl
 * call. The reminder count is tied both to today's date stamp and to a "versionCode|versionName"
 * tag, so it starts again on a new day or after a check that finds another version.
 */
package com.velbebex.moments.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velbebex.moments.R;
import com.velbebex.moments.loginRegist.ResponseAppVersion;
import com.velbebex.moments.setting.SettingInfoManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's settings about its server, kept in the private preference file "velbebex_support":
 * the server's address (read here and nowhere else), the newest app version the server told of
 * and how often its reminder was shown, the sync settings, and the ad page number.
 */
public class VelbeBexSupport {
	private static final String TAG = "VelbeBexSupport";
	private static final String PREFS = "velbebex_support";

	/** The app's own server. Tests and local runs save the replacement server's address instead. */
	public static final String DEFAULT_SERVER_URL = "http://api.velbebex.com";
	/** The weather-text service, on the app's server. */
	public static final String PATH_WEATHER_TEXT = "iPhone/MM/text.php";
	/** The forecast feed, on the app's server. */
	public static final String PATH_WEATHER_FORECAST = "weather/forecast";

	/**
	 * How many upgrade reminders a day may be shown. The count is kept per day and per version; a
	 * newer version found by a check starts a new count.
	 */
	public static final int MAX_APP_UPGRADE_SHOWS_PER_DAY = 1;

	private static final String KEY_SERVER_URL = "server_url";
	private static final String KEY_AD_PAGE_NUM = "come_in_account_ad_page_num";
	private static final String KEY_UPGRADE_VERSION = "app_upgrade_version";
	private static final String KEY_UPGRADE_VERSION_CODE = "app_upgrade_version_code";
	private static final String KEY_UPGRADE_CONTENT = "app_upgrade_content";
	private static final String KEY_UPGRADE_ALERT_TITLE = "app_upgrade_alert_title";
	private static final String KEY_UPGRADE_ALERT_CONTENT = "app_upgrade_alert_content";
	private static final String KEY_SHOW_COUNT = "app_upgrade_show_count";
	private static final String KEY_SHOW_DAY = "app_upgrade_show_day";
	private static final String KEY_SHOW_VERSION = "app_upgrade_show_version";
	private static final String KEY_AUTO_SYN = "auto_syn";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ----- the server's address

	/**
	 * @return the server's address without a trailing slash, such as "http://api.velbebex.com"
	 */
	public static String getServerUrl(Context context) {
		String url = prefs(context).getString(KEY_SERVER_URL, null);
		// A blank saved value counts as none, just as saveServerUrl treats it.
		if (url == null || url.trim().length() == 0) {
			url = DEFAULT_SERVER_URL;
		}
		url = url.trim();
		// Strips every trailing slash, so a base saved with two ends with none, and the
		// two-argument form puts exactly one slash between base and path.
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * @return the address of a path on the server: getServerUrl + "/" + path
	 */
	public static String getServerUrl(Context context, String path) {
		// A null path yields the base plus a lone "/"; leading slashes are dropped, so
		// "/weather/forecast" and "weather/forecast" give the same address.
		String p = path == null ? "" : path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return getServerUrl(context) + "/" + p;
	}

	/**
	 * Points every client at another server, such as "http://127.0.0.1:8080"; null or empty goes
	 * back to DEFAULT_SERVER_URL.
	 */
	public static boolean saveServerUrl(Context context, String url) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (url == null || url.trim().length() == 0) {
			editor.remove(KEY_SERVER_URL);
		} else {
			// The value is saved trimmed; getServerUrl still strips trailing slashes when reading
			// it.
			editor.putString(KEY_SERVER_URL, url.trim());
		}
		return editor.commit();
	}

	/**
	 * @return the weather-text request for a forecast status and a language (zh-Hans or en), both
	 *         URL-encoded: a status such as "Partly Cloudy" has a space
	 */
	public static String getWeatherTextUrl(Context context, String status, String language) {
		// Each parameter is encoded on its own, so "Partly Cloudy" goes out as "Partly+Cloudy" and
		// an "&" inside a value can't split the query.
		return getServerUrl(context, PATH_WEATHER_TEXT) + "?weather=" + encode(status) + "&language="
				+ encode(language);
	}

	/**
	 * @return the forecast-feed request for a place name
	 */
	public static String getForecastUrl(Context context, String location) {
		return getServerUrl(context, PATH_WEATHER_FORECAST) + "?location=" + encode(location);
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty parameter. UTF-8 is always supported by the Java platform, so
			// the catch is there only because the checked exception must be handled.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ----- the ad page number

	public static void saveComeInAccountAdPageNum(Context context, int pageNum) {
		prefs(context).edit().putInt(KEY_AD_PAGE_NUM, pageNum).commit();
	}

	// ----- the newest app version

	/**
	 * Saves the version info of a successful app-version answer.
	 *
	 * @return true when it was saved; false for null or a failure code
	 */
	public static boolean saveCurrentAppUpgradeVersionInfo(Context context, ResponseAppVersion response) {
		// On failure the previously saved version stays in place.
		if (response == null || response.getCode() != 0) {
			return false;
		}
		return prefs(context).edit()
				.putString(KEY_UPGRADE_VERSION, response.getVersion())
				.putInt(KEY_UPGRADE_VERSION_CODE, response.getVersionCode())
				.putString(KEY_UPGRADE_CONTENT, response.getContent())
				.putString(KEY_UPGRADE_ALERT_TITLE, response.getAlertTitle())
				.putString(KEY_UPGRADE_ALERT_CONTENT, response.getAlertContent())
				.commit();
	}

	/**
	 * @return true when the saved version code is newer than the installed one's
	 */
	public static boolean hasNewAppVersion(Context context) {
		// With nothing saved the code is 0, which is never newer than an installed app, so no
		// upgrade is reported.
		int savedCode = prefs(context).getInt(KEY_UPGRADE_VERSION_CODE, 0);
		PackageInfo installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package reports no new version instead of throwing.
			Log.w(TAG, "no package info", e);
			return false;
		}
		return savedCode > installed.versionCode;
	}

	/** The saved version name, "" when none. */
	public static String getAppUpgradeVersion(Context context) {
		return prefs(context).getString(KEY_UPGRADE_VERSION, "");
	}

	/** The saved version code, 0 when none. */
	public static int getAppUpgradeVersionCode(Context context) {
		return prefs(context).getInt(KEY_UPGRADE_VERSION_CODE, 0);
	}

	/** The saved release notes, "" when none. */
	public static String getAppUpgradeContent(Context context) {
		// nonNull keeps the result non-null for the length checks in getAppUpgradeAlertContent.
		return nonNull(prefs(context).getString(KEY_UPGRADE_CONTENT, ""));
	}

	/** The reminder's title; the app's name when the server gave none. */
	public static String getAppUpgradeAlertTitle(Context context) {
		String title = prefs(context).getString(KEY_UPGRADE_ALERT_TITLE, null);
		// Empty counts as missing, so a blank title from the server still falls back to the app
		// name.
		return title == null || title.length() == 0 ? context.getString(R.string.app_name) : title;
	}

	/** The reminder's text; the release notes, else the version name, when the server gave none. */
	public static String getAppUpgradeAlertContent(Context context) {
		String content = prefs(context).getString(KEY_UPGRADE_ALERT_CONTENT, null);
		if (content == null || content.length() == 0) {
			content = getAppUpgradeContent(context);
		}
		// The fallback order is alert content, then release notes, then version name; when all
		// three are empty the result is the empty string.
		if (content.length() == 0) {
			content = getAppUpgradeVersion(context);
		}
		return content;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	// ----- the upgrade reminder's show count

	/**
	 * Whether the upgrade reminder may still be shown. AppUpgradeService asks before it checks the
	 * server, records the reminder (saveAppUpgradeShowCount false) as soon as it has posted it,
	 * and MainActivity asks again when the posted dialog runs: so the reminder that reaches the
	 * day's maximum still shows, and the next check that day shows none.
	 *
	 * @return true while the reminders recorded today are at most MAX_APP_UPGRADE_SHOWS_PER_DAY
	 */
	public static boolean isShowAppUpgradeShowCount(Context context) {
		// With the maximum at 1: a count of 0 allows the check, the posted reminder raises it to
		// 1, and MainActivity's 1 <= 1 still shows it. A second check that day also passes at 1,
		// posts a reminder and raises the count to 2, and MainActivity's 2 <= 1 then holds that
		// dialog back.
		return getAppUpgradeShowCount(context) <= MAX_APP_UPGRADE_SHOWS_PER_DAY;
	}

	/**
	 * @param checked true after a successful check of the server: when the saved version is not
	 *        the one the count belongs to, the count starts again for it. false when a reminder
	 *        was posted: one more today.
	 */
	public static void saveAppUpgradeShowCount(Context context, boolean checked) {
		SharedPreferences sp = prefs(context);
		int savedCode = sp.getInt(KEY_UPGRADE_VERSION_CODE, 0);
		// The count is tagged with both code and name: code 12 and name "2.1" give "12|2.1", so a
		// changed name alone also restarts the count.
		String savedVersion = savedCode + "|" + sp.getString(KEY_UPGRADE_VERSION, "");
		if (checked) {
			if (!savedVersion.equals(sp.getString(KEY_SHOW_VERSION, null))) {
				// Only the count and the tag are reset; KEY_SHOW_DAY is untouched, which does not
				// matter because a zero count reads the same on any day.
				sp.edit().putString(KEY_SHOW_VERSION, savedVersion).putInt(KEY_SHOW_COUNT, 0).commit();
			}
		} else {
			// The count is read through getAppUpgradeShowCount, so the first reminder of a new day
			// starts from 0 and stores 1 with today's stamp, whatever the previous day's total
			// was.
			sp.edit().putInt(KEY_SHOW_COUNT, getAppUpgradeShowCount(context) + 1)
					.putInt(KEY_SHOW_DAY, today())
					.putString(KEY_SHOW_VERSION, savedVersion).commit();
		}
	}

	/**
	 * @return the upgrade reminders recorded today for the saved version
	 */
	public static int getAppUpgradeShowCount(Context context) {
		SharedPreferences sp = prefs(context);
		// A stamp from any other day means no reminders today, without clearing the stored count.
		return sp.getInt(KEY_SHOW_DAY, 0) == today() ? sp.getInt(KEY_SHOW_COUNT, 0) : 0;
	}

	private static int today() {
		// Locale.US keeps the digits ASCII, so parseInt works on any device. The yyyyMMdd stamp is
		// an eight-digit int that only has to compare equal within one calendar day in the
		// device's time zone.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}

	// ----- sync settings

	/**
	 * @return true when diaries sync only over Wi-Fi, the default; kept per user by
	 *         SettingInfoManager
	 */
	public static boolean isSynOnlyWifi(Context context) {
		// Logged-out users read the setting kept under user -1, even when OauthUtil still holds an
		// id.
		return SettingInfoManager.getCurrentUserSettingInfo(context, currentUserId(context));
	}

	public static void saveWifiSetUpInfo(Context context, boolean isSynOnlyWifi) {
		SettingInfoManager.saveCurrentUserInfo(context, currentUserId(context), isSynOnlyWifi);
	}

	/**
	 * @return true when diaries sync by themselves, the default
	 */
	public static boolean isAutoSyn(Context context) {
		// Unlike the Wi-Fi setting, this switch is one value for the whole install, not one per
		// user.
		return prefs(context).getBoolean(KEY_AUTO_SYN, true);
	}

	public static void saveSynSettingInfo(Context context, boolean isAutoSyn) {
		prefs(context).edit().putBoolean(KEY_AUTO_SYN, isAutoSyn).commit();
	}

	private static long currentUserId(Context context) {
		// The login flag decides, not the stored id: logged out maps to -1, the same user id that
		// the database gives diaries written while logged out.
		return GetLoginInfoHelper.isLogin(context) ? OauthUtil.getUserID(context) : -1L;
	}
}
