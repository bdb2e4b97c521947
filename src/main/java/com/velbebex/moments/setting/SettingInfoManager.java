/*
 * Stores and reads one per-user boolean, under key "wifi", in a private SharedPreferences file
 * whose name is built from the user id.
 */
package com.velbebex.moments.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingInfoManager {

	/*
	 * save setting info in shared preferences for user
	 */
	private static final String SETTING_WIFI = "wifi";

	/**
	 * Returns commit()'s result, so false means the value was not written to storage.
	 */
	public static boolean saveCurrentUserInfo(Context context, long userId, boolean isSynOnlyWifi) {
		String key = getSettingHabbitInfoKeyForUser(context, userId);
		final SharedPreferences sp = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		return sp.edit().putBoolean(SETTING_WIFI, isSynOnlyWifi).commit();
	}

	public static boolean getCurrentUserSettingInfo(Context context, long userId) {
		String key = getSettingHabbitInfoKeyForUser(context, userId);
		SharedPreferences sp = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		// With nothing saved yet the answer is true.
		return sp.getBoolean(SETTING_WIFI, true);
	}

	private static String getSettingHabbitInfoKeyForUser(Context context,long userId) {
		// An id of -1 maps to the shared "default" file; for example userId 42 yields
		// "42_setting_habbit_info".
		String user = (userId == -1) ? "default" : String.valueOf(userId);
		return user + "_setting_habbit_info";
	}
}
