/*
 * Builds each pack call's keys in a TreeMap, has AccountServiceDaoImpl add the client keys and
 * sign, posts them, and turns the JSON answer into a Response bean. The TreeMap matters: sign
 * hashes the map in its iteration order, and sorted keys give the by-name order. Fetching a pack's
 * file skips that path and goes out as a plain GET with the token appended.
 */
package com.velbebex.moments.iap.service;

import android.content.Context;
import android.util.Log;

import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.iap.ThemeHelper;
import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.IAP;
import com.velbebex.moments.iap.bean.ResponseIAPBuy;
import com.velbebex.moments.iap.bean.ResponseIAPGet;
import com.velbebex.moments.iap.bean.ResponseIAPListDownload;
import com.velbebex.moments.iap.bean.ResponseIAPUrlInfo;
import com.velbebex.moments.loginRegist.AccountServiceDaoImpl;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pack server's calls on the app's server (VelbeBexSupport.getServerUrl), signed as the
 * account calls are (AccountServiceImpl): client_id, timestamp and nonce join the call's keys,
 * and sign is the MD5 of them all sorted by name as "k=v&amp;", followed by the client secret.
 * The README's server section names the paths. A pack's file is asked for with the logged-in
 * user's access token, which a bought pack's zip needs.
 */
public class ThemeDownloadService implements ThemeDownloadSupport {
	private static final String TAG = "ThemeDownloadService";

	/**
	 * Paths handed to AccountServiceDaoImpl.post, which asks VelbeBexSupport.getServerUrl for the
	 * address.
	 */
	public static final String PATH_LIST = "iap/list";
	public static final String PATH_OWNED = "iap/owned";
	public static final String PATH_BUY = "iap/buy";
	public static final String PATH_FREE_URL = "iap/free_url";

	public ResponseIAPListDownload getIAPDownloadList(Context context, String accessToken,
			String deviceWidth, String language, int type) {
		// After sign, the digest covers access_token, client_id, device_width, lang, nonce,
		// timestamp, type in that order; sign itself is added last and is not hashed.
		Map<String, String> keys = new TreeMap<String, String>();
		keys.put("type", String.valueOf(type));
		// String.valueOf turns a null width or language into the text "null", which is signed and
		// sent as such.
		keys.put("device_width", String.valueOf(deviceWidth));
		keys.put("lang", String.valueOf(language));
		// Logged out: the token key is left out and is not part of the sign.
		if (accessToken != null) {
			keys.put("access_token", accessToken);
		}
		JSONObject json = post(context, PATH_LIST, keys);
		// Null only when the server cannot be reached or gave no JSON with a code; a non-zero code
		// still gives a bean.
		if (json == null) {
			return null;
		}
		List<IAP> list = new ArrayList<IAP>();
		JSONArray items = json.optJSONArray("iap_list");
		for (int i = 0; items != null && i < items.length(); i++) {
			list.add(toIAP(items.optJSONObject(i)));
		}
		// Code is -1 only when it is not a number, as post drops answers with no code.
		return new ResponseIAPListDownload(json.optInt("code", -1), json.optString("message"), list);
	}

	public ResponseIAPGet getIAPGetInfo(Context context, String accessToken, String language) {
		Map<String, String> keys = new TreeMap<String, String>();
		// Unlike the list call, a null token is sent as "null" rather than left out.
		keys.put("access_token", String.valueOf(accessToken));
		keys.put("lang", String.valueOf(language));
		JSONObject json = post(context, PATH_OWNED, keys);
		if (json == null) {
			return null;
		}
		Map<String, List<DownloadIAP>> map = new HashMap<String, List<DownloadIAP>>();
		JSONObject kinds = json.optJSONObject("iap_map");
		// A missing iap_map leaves the iterator null and the map empty.
		for (Iterator<String> it = kinds == null ? null : kinds.keys(); it != null && it.hasNext();) {
			String kind = it.next();
			List<DownloadIAP> list = new ArrayList<DownloadIAP>();
			JSONArray items = kinds.optJSONArray(kind);
			for (int i = 0; items != null && i < items.length(); i++) {
				IAP iap = toIAP(items.optJSONObject(i));
				// Each owned pack becomes a row at state 111 with progress 0 of 100; the name goes
				// to description and icon_url to icon.
				list.add(new DownloadIAP(iap.getId(), iap.getIapID(), iap.getIconUrl(), iap.getName(),
						111, iap.getPrice(), iap.getSize(), 0, 100, iap.getIsOwn(), iap.getVersion(),
						iap.getShowPageImgUrlList(), iap.getUrl()));
			}
			map.put(kind, list);
		}
		return new ResponseIAPGet(json.optInt("code", -1), json.optString("message"), map);
	}

	public ResponseIAPBuy gotoBuyIAP(Context context, String accessToken, int iapId) {
		Map<String, String> keys = new TreeMap<String, String>();
		keys.put("access_token", String.valueOf(accessToken));
		keys.put("iap_id", String.valueOf(iapId));
		JSONObject json = post(context, PATH_BUY, keys);
		// url(json) turns a missing or empty url into null.
		return json == null ? null
				: new ResponseIAPBuy(json.optInt("code", -1), json.optString("message"), url(json));
	}

	/** The logged-in user's access token goes along, for a pack the user bought. */
	public ResponseIAPUrlInfo getDownUrlForFreeIAP(Context context, String deviceWidth, String iapId) {
		Map<String, String> keys = new TreeMap<String, String>();
		keys.put("device_width", String.valueOf(deviceWidth));
		keys.put("iap_id", String.valueOf(iapId));
		// The caller passes no token; it comes from the stored login, if there is one.
		String accessToken = accessToken(context);
		if (accessToken != null) {
			keys.put("access_token", accessToken);
		}
		JSONObject json = post(context, PATH_FREE_URL, keys);
		return json == null ? null
				: new ResponseIAPUrlInfo(json.optInt("code", -1), json.optString("message"), url(json));
	}

	/**
	 * GETs the file at url with the logged-in user's access token; type and userId are not sent.
	 * The caller reads the body from the answer's entity.
	 */
	public HttpResponse retrieveIAPCharge(Context context, int type, String url, String userId) {
		try {
			String accessToken = accessToken(context);
			if (accessToken != null) {
				// Joined with & when the address already has a query, otherwise ?; the token is
				// URL-encoded. Example: a/b.zip?v=2 becomes a/b.zip?v=2&access_token=….
				url += (url.contains("?") ? "&" : "?") + "access_token="
						+ URLEncoder.encode(accessToken, "UTF-8");
			}
			// A new client per call; the answer comes back whatever its status, for the caller to
			// check.
			return new DefaultHttpClient().execute(new HttpGet(url));
		} catch (IOException e) {
			Log.w(TAG, "retrieveIAPCharge " + url + ": " + e);
			return null;
		}
	}

	private static String accessToken(Context context) {
		// Null when logged out, so callers leave the token off.
		return GetLoginInfoHelper.isLogin(context) ? ThemeHelper.getAccessToken(context) : null;
	}

	/** Signs the keys and posts them; null when the server cannot be reached. */
	private static JSONObject post(Context context, String path, Map<String, String> keys) {
		// sign adds its keys to this same map, so the map that is hashed is the one posted.
		AccountServiceDaoImpl.sign(context, keys);
		return AccountServiceDaoImpl.post(context, path, keys);
	}

	private static IAP toIAP(JSONObject item) {
		List<String> pages = new ArrayList<String>();
		// A missing list leaves pages empty.
		JSONArray urls = item.optJSONArray("show_page_img_url_list");
		for (int i = 0; urls != null && i < urls.length(); i++) {
			pages.add(urls.optString(i));
		}
		// Missing fields take the opt defaults: 0 for numbers, "" for strings, "0" for price.
		return new IAP(item.optInt("id"), item.optString("iap_id"), item.optString("icon_url"),
				item.optString("name"), item.optString("price", "0"), item.optLong("size"),
				item.optInt("is_own"), item.optString("version"), pages, item.optString("url"));
	}

	/** The answer's url, null when it has none. */
	private static String url(JSONObject json) {
		// Defaults to "", so a missing url and an empty one both come back as null.
		String url = json.optString("url", "");
		return url.length() == 0 ? null : url;
	}
}
