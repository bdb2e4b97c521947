/*
 * Reports whether the app runs in English, comparing only the language part of the default locale,
 * so every Chinese region counts as Chinese.
 */
package com.velbebex.moments.util;

import java.util.Locale;

/**
 * 语言工具类: the app shows Chinese for any "zh" locale and English for every other one.
 */
public class LanguageUtil {

	/**
	 * @return false for a Chinese locale, true otherwise
	 */
	public static boolean isEnglish() {
		// The locale is read on every call, so a change of system language shows on the next call
		// without a restart.
		return !"zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
	}

	/**
	 * @return the language code the servers take: "zh-Hans" or "en"
	 */
	public static String getCurrentLanguage() {
		return isEnglish() ? "en" : "zh-Hans";
	}
}
