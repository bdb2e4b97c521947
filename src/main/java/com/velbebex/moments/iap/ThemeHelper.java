/*
 * Thin wrappers: the token comes from OauthUtil, and a list of packs is stored through
 * IAPSupport.write.
 */
package com.velbebex.moments.iap;

import android.content.Context;

import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.iap.bean.IAPBean;

/**
 * The pack screens' account token and their saved lists of packs.
 */
public class ThemeHelper {
	private static final String KEY_IAP_BEAN = "iap_bean";

	/** @return the logged-in user's access token, null when none */
	public static String getAccessToken(Context context) {
		return OauthUtil.getOauthAccessToken(context);
	}

	/** Saves the list of packs in the named XML file, as IAPSupport keeps its lists. */
	public static boolean saveThemeInfo(Context context, IAPBean bean, String fileName) {
		// Every save to a file uses the same fixed key, so it replaces the previous bean there and
		// keeps no copy per user.
		return IAPSupport.write(context, fileName, KEY_IAP_BEAN, bean);
	}
}
