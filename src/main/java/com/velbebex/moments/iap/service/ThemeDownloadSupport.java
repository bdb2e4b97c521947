package com.velbebex.moments.iap.service;

import android.content.Context;

import com.velbebex.moments.iap.bean.ResponseIAPBuy;
import com.velbebex.moments.iap.bean.ResponseIAPGet;
import com.velbebex.moments.iap.bean.ResponseIAPListDownload;
import com.velbebex.moments.iap.bean.ResponseIAPUrlInfo;

import org.apache.http.HttpResponse;

/**
 * The pack server's calls. Each answers null when the server cannot be reached.
 */
public interface ThemeDownloadSupport {

	/**
	 * @param accessToken null when logged out
	 * @param type 1 theme, 2 card (sticker), 3 face (emoji), 4 paper
	 */
	ResponseIAPListDownload getIAPDownloadList(Context context, String accessToken,
			String deviceWidth, String language, int type);

	/** The packs the user bought, by kind: "card", "face", "paper". */
	ResponseIAPGet getIAPGetInfo(Context context, String accessToken, String language);

	/** Buys a pack; its url is the pack's zip. */
	ResponseIAPBuy gotoBuyIAP(Context context, String accessToken, int iapId);

	/** The zip address of a free pack, or of one the user bought. */
	ResponseIAPUrlInfo getDownUrlForFreeIAP(Context context, String deviceWidth, String iapId);

	/** Asks for a pack's file; status 200 with the file, or the server's refusal. */
	HttpResponse retrieveIAPCharge(Context context, int type, String url, String userId);
}
