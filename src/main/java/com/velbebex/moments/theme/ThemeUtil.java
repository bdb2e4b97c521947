/*
 * Keeps the chosen skin in the "moments_theme_info" preferences and turns it into a skin package
 * Context and inflated layouts. replaceTheme writes the skin under a fixed current key and under a
 * per-user key from getUserThemeKey. After a change of user the two reads can differ until
 * replaceTheme runs again. getSkinLayoutByActivity maps a screen code to a layout name, gets the
 * installed skin's Context from getSkinContext and inflates that package's layout. Every miss
 * yields null, so the caller falls back to its own layout.
 */
package com.velbebex.moments.theme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.util.StringUtils;

/**
 * 皮肤工具类. A skin is an installed package named com.velbebex.moments.theme.&lt;name&gt; that
 * carries this app's resource names; "com.velbebex.moments.theme.default" is the bundled look.
 * The current skin's package name is kept in a private preference file, with each user's
 * choice beside it.
 */
public class ThemeUtil {

	private static final String TAG = "ThemeUtil";
	/**
	 * Also the fallback for every read of either key and what empty names become, so
	 * getSkinContext treats it as having no skin package.
	 */
	public static final String DEFAULT_THEME = "com.velbebex.moments.theme.default";
	private static final String THEME_INFO = "moments_theme_info";
	private static final String CURRENT_THEME = "current_theme";

	/**
	 * @return the current skin's package name, the bundled look's when none was chosen
	 */
	public static String getCurrentTheme(Context context) {
		// Reads the global key, not the per-user one, so the value survives a logout or a change
		// of user.
		return context.getSharedPreferences(THEME_INFO, Context.MODE_PRIVATE)
			.getString(CURRENT_THEME, DEFAULT_THEME);
	}

	/**
	 * @return the skin that the logged-in user chose, or the one chosen while nobody was logged
	 *         in; the bundled look when none
	 */
	public static String getCurrentUserThemeSettingInfo(Context context) {
		return context.getSharedPreferences(THEME_INFO, Context.MODE_PRIVATE)
			.getString(getUserThemeKey(context), DEFAULT_THEME);
	}

	/**
	 * Makes themeName the current skin and the current user's choice; screens pick it up on
	 * their next resume. An empty name stands for the bundled look.
	 */
	public static boolean replaceTheme(Context context, String themeName) {
		if (StringUtils.isEmpty(themeName)) {
			themeName = DEFAULT_THEME;
		}
		SharedPreferences sp = context.getSharedPreferences(THEME_INFO, Context.MODE_PRIVATE);
		// Both keys go in one edit and commit() writes synchronously, so they change together and
		// the boolean tells whether the write reached storage.
		return sp.edit().putString(CURRENT_THEME, themeName)
			.putString(getUserThemeKey(context), themeName).commit();
	}

	private static String getUserThemeKey(Context context) {
		// OauthUtil gives -1 once logged out; that shares the "default" entry.
		int userId = OauthUtil.getUserID(context);
		// User 42 gives "42_theme"; being logged out gives "default_theme".
		return (userId == -1 ? "default" : String.valueOf(userId)) + "_theme";
	}

	/**
	 * Compares two skin names ignoring case; a null or empty name is the bundled look.
	 */
	public static boolean isEqualsForThemeInfo(String themeA, String themeB) {
		String a = StringUtils.isEmpty(themeA) ? DEFAULT_THEME : themeA;
		String b = StringUtils.isEmpty(themeB) ? DEFAULT_THEME : themeB;
		// Example: null against "COM.VELBEBEX.MOMENTS.THEME.DEFAULT" is true, since null first
		// becomes DEFAULT_THEME.
		return a.equalsIgnoreCase(b);
	}

	/**
	 * @return the current skin package's Context, or null for the bundled look or when the skin
	 *         package is not installed
	 */
	public static Context getSkinContext(Context context) {
		String themeName = getCurrentTheme(context);
		if (isEqualsForThemeInfo(themeName, DEFAULT_THEME)) {
			return null;
		}
		try {
			// Without CONTEXT_INCLUDE_CODE, only the skin's resources are reachable through this
			// Context.
			return context.createPackageContext(themeName, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "skin not installed: " + themeName);
			return null;
		}
	}

	/**
	 * Inflates, from the skin's Context, the skin's version of the screen that code stands for.
	 *
	 * @return the skin's layout, or null for the bundled look, an unknown code or a skin without
	 *         that layout; the caller then sets its own bundled layout
	 */
	public static View getSkinLayoutByActivity(Activity activity, int code) {
		String layoutName = getLayoutName(code);
		// An unknown code short-circuits here, so no package lookup happens for screens that can't
		// be skinned.
		Context skinContext = layoutName == null ? null : getSkinContext(activity);
		if (skinContext == null) {
			return null;
		}
		// A skin carries this app's resource names and ids, as NewDiaryActivity reads them.
		int layoutId = skinContext.getResources().getIdentifier(layoutName, "layout",
				activity.getPackageName());
		if (layoutId == 0) {
			return null;
		}
		try {
			// A null root returns the view detached, for the caller to set as its content.
			return LayoutInflater.from(skinContext).inflate(layoutId, null);
		} catch (Exception e) {
			Log.w(TAG, "skin layout " + layoutName + " failed", e);
			return null;
		}
	}

	/**
	 * The bundled layout of each screen that can be skinned, by the code its screen passes.
	 */
	private static String getLayoutName(int code) {
		// Codes not listed return null, which getSkinLayoutByActivity reports as no skin layout.
		switch (code) {
		case 1000: return "moments_ad_aboutus";
		case 1006: return "moments_home_page";
		case 1009: return "moments_new_user_visit_rem";
		case 1010: return "moments_setting_about_moment";
		case 1015: return "moments_small_plus_pop_view";
		case 1016: return "moments_success_login";
		case 1017: return "setting_moments_help";
		case 1020: return "moments_new_diary_map";
		case 1022: return "setting_iap";
		case 1024: return "setting_remain_diary";
		case 1025: return "moments_ad_remind_app";
		case 1026: return "moments_setting_protect_question_set_page";
		case 1027: return "moments_setting_passcode_homepage";
		case 1028: return "moments_reset_passcode_page";
		default: return null;
		}
	}
}
