/*
 * Two paths share one transport. The send methods take a sign already made and post it with the
 * call's own values, while the public static sign and post let the pack calls build and sign their
 * keys here. All posting goes through send, which writes the body and returns the open connection
 * to post, which reads, parses, checks for a code and disconnects. Forms are LinkedHashMaps, so
 * fields go out in the order they were put.
 */
package com.velbebex.moments.loginRegist;

import android.content.Context;
import android.util.Log;

import com.velbebex.moments.R;
import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.account.ServerUserInfo;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.Md5Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the account calls to the app's server (VelbeBexSupport.getServerUrl) as form-encoded
 * POSTs and reads the JSON answers into the Response beans.
 *
 * Each call posts client_id, timestamp, nonce and sign with exactly the parameters that
 * AccountServiceImpl signed, under the names it signed them: change-password sends its access
 * token as "username", the app-version call sends the language as "lang". A value is sent as
 * String.valueOf gives it, as the sign was made.
 *
 * Every send method answers null when the server cannot be reached or its answer is not the
 * expected JSON: the callers take null as a network error.
 */
public class AccountServiceDaoImpl implements AccountServiceDao {
	private static final String TAG = "AccountServiceDaoImpl";

	public static final String PATH_REGISTER = "user/register";
	public static final String PATH_VERIFY_EMAIL = "user/verify_email";
	public static final String PATH_RESET_PASSWORD = "user/reset_password";
	public static final String PATH_TOKEN = "oauth/token";
	public static final String PATH_CHANGE_PASSWORD = "user/change_password";
	public static final String PATH_USER_INFO = "user/info";
	public static final String PATH_UPGRADE_VIP = "user/upgrade_vip";
	public static final String PATH_APP_VERSION = "app/version";

	/**
	 * Connection must open within 15 s; each read may then wait up to 60 s.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 60000;

	@Override
	public ResponseInfo sendRegistNewUserRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String userName, String password, String language) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		// Names and values must match what was signed; a renamed key or a value changed after
		// signing no longer matches the sign.
		form.put("language", String.valueOf(language));
		form.put("password", String.valueOf(password));
		form.put("username", String.valueOf(userName));
		return toResponseInfo(post(context, PATH_REGISTER, form));
	}

	@Override
	public ResponseInfo sendVerifyEmailRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String userName, int type) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("type", String.valueOf(type));
		form.put("username", String.valueOf(userName));
		return toResponseInfo(post(context, PATH_VERIFY_EMAIL, form));
	}

	@Override
	public ResponseInfo sendResetPasswordRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String email, String language) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("language", String.valueOf(language));
		form.put("username", String.valueOf(email));
		return toResponseInfo(post(context, PATH_RESET_PASSWORD, form));
	}

	@Override
	public ResponseLoginInfo sendVerifyUserRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String grantType, String userName, String password,
			String refreshToken) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("grant_type", String.valueOf(grantType));
		// Grant type is matched ignoring case: password grants send the credentials, refresh
		// grants the refresh token, and any other grant sends only grant_type.
		if ("password".equalsIgnoreCase(grantType)) {
			form.put("password", String.valueOf(password));
			form.put("username", String.valueOf(userName));
		} else if ("refresh_token".equalsIgnoreCase(grantType)) {
			form.put("refresh_token", String.valueOf(refreshToken));
		}
		JSONObject json = post(context, PATH_TOKEN, form);
		if (json == null) {
			return null;
		}
		ResponseLoginInfo info = new ResponseLoginInfo(code(json), string(json, "message"));
		info.setAccessToken(string(json, "access_token"));
		info.setRefreshToken(string(json, "refresh_token"));
		// A missing expires_in gives 0 and a missing uid gives -1.
		info.setExpiresIn(json.optLong("expires_in", 0L));
		info.setUserId(json.optLong("uid", -1L));
		info.setEmail(string(json, "email"));
		return info;
	}

	@Override
	public ResponseInfo sendChangePasswordRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String accessToken, String oldPwd, String password) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("new_password", String.valueOf(password));
		form.put("old_password", String.valueOf(oldPwd));
		form.put("username", String.valueOf(accessToken));
		return toResponseInfo(post(context, PATH_CHANGE_PASSWORD, form));
	}

	@Override
	public ResponseUserInfo sendGetUserInfoRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String accessToken) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("access_token", String.valueOf(accessToken));
		JSONObject json = post(context, PATH_USER_INFO, form);
		if (json == null) {
			return null;
		}
		// A missing user_info gives a bean with null user info, not null; null means only that the
		// call failed.
		JSONObject user = json.optJSONObject("user_info");
		ServerUserInfo userInfo = null;
		if (user != null) {
			// VIP fields that are missing default to 0.
			userInfo = new ServerUserInfo(user.optInt("is_vip", 0), user.optLong("vip_expire", 0L),
					user.optLong("usage", 0L), user.optLong("total", 0L));
		}
		return new ResponseUserInfo(code(json), string(json, "message"), userInfo);
	}

	@Override
	public ResponseUpgradeInfo sendUpgradeVIPRequest(Context context, String clientId, String sign,
			String timeStamp, String nonce, String accessToken, String month) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("access_token", String.valueOf(accessToken));
		form.put("month", String.valueOf(month));
		JSONObject json = post(context, PATH_UPGRADE_VIP, form);
		if (json == null) {
			return null;
		}
		return new ResponseUpgradeInfo(code(json), string(json, "message"), json.optInt("is_vip", 0),
				json.optLong("vip_expire", 0L), json.optLong("usage", 0L), json.optLong("total", 0L));
	}

	@Override
	public ResponseAppVersion sendGetAPPVersionInfoRequest(Context context, String clientId,
			String sign, String timeStamp, String nonce, String language, String device) {
		Map<String, String> form = form(clientId, sign, timeStamp, nonce);
		form.put("device", String.valueOf(device));
		form.put("lang", String.valueOf(language));
		JSONObject json = post(context, PATH_APP_VERSION, form);
		if (json == null) {
			return null;
		}
		return new ResponseAppVersion(code(json), string(json, "message"), string(json, "version"),
				json.optInt("version_code", 0), string(json, "content"), string(json, "alert_title"),
				string(json, "alert_content"));
	}

	private static Map<String, String> form(String clientId, String sign, String timeStamp, String nonce) {
		// The four common fields come first, in this order, before the call's own.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("client_id", String.valueOf(clientId));
		form.put("timestamp", String.valueOf(timeStamp));
		form.put("nonce", String.valueOf(nonce));
		form.put("sign", String.valueOf(sign));
		return form;
	}

	private static ResponseInfo toResponseInfo(JSONObject json) {
		// Null passes through, so callers still see a network error as null.
		return json == null ? null : new ResponseInfo(code(json), string(json, "message"));
	}

	private static int code(JSONObject json) {
		// -1 when code is missing or not a number.
		return json.optInt("code", -1);
	}

	/** The string at key, null when it is missing or JSON null. */
	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	/**
	 * Adds client_id, timestamp and nonce to the keys, then sign: the MD5 of every key=value&amp;
	 * in the map's order followed by the client secret, as AccountServiceImpl signs its calls.
	 */
	public static void sign(Context context, Map<String, String> keys) {
		keys.put("client_id", context.getString(R.string.velbebex_client_id));
		// Seconds since the epoch, not milliseconds.
		keys.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// nextInt(455) gives 0 to 454, so the nonce runs from 100 to 554.
		keys.put("nonce", String.valueOf(new Random().nextInt(455) + 100));
		StringBuilder builder = new StringBuilder();
		// Follows the map's own order: a TreeMap gives sorted keys, a LinkedHashMap the order of
		// insertion. Example: {a=1, b=2} hashes "a=1&b=2&" followed by the secret.
		for (Map.Entry<String, String> entry : keys.entrySet()) {
			builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		builder.append(context.getString(R.string.velbebex_client_sercert));
		// Put after the loop, so sign is not part of its own digest; signing the same map twice
		// would hash the old sign too.
		keys.put("sign", Md5Util.getMd5ForString(builder.toString(), "MD5"));
	}

	/** Posts the form to the path on the server: post(context, path, form, null). */
	public static JSONObject post(Context context, String path, Map<String, String> form) {
		return post(context, path, form, null);
	}

	/**
	 * Posts to the path on the server, as send does.
	 *
	 * @return the answer's JSON object, whatever the HTTP status; null when the server cannot be
	 *         reached or the answer is not a JSON object with a code
	 */
	public static JSONObject post(Context context, String path, Map<String, String> form, byte[] content) {
		HttpURLConnection connection = null;
		try {
			// send has already written the whole body; getResponseCode then waits for the answer.
			connection = send(context, path, form, content);
			int status = connection.getResponseCode();
			// Status 400 and above reads the error stream, so a server error with a JSON body
			// still comes back as JSON.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				Log.w(TAG, path + ": HTTP " + status + " with no body");
				return null;
			}
			// Reads the whole answer into memory as UTF-8.
			String text = new String(IOUtil.readAll(in), "UTF-8");
			// A top-level array or plain text throws JSONException here and gives null.
			JSONObject json = new JSONObject(text);
			// A JSON object without code counts as a failed call.
			if (!json.has("code")) {
				Log.w(TAG, path + ": answer has no code: " + text);
				return null;
			}
			return json;
		} catch (IOException e) {
			Log.w(TAG, path + ": network error: " + e);
			return null;
		} catch (JSONException e) {
			Log.w(TAG, path + ": not JSON: " + e);
			return null;
		} finally {
			// Disconnects in every case, after the body has been read into text.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Posts the form, form-encoded, to the path on the server; with content, the form goes in the
	 * query and the content as the body (application/octet-stream). The caller reads the answer
	 * and disconnects.
	 */
	public static HttpURLConnection send(Context context, String path, Map<String, String> form,
			byte[] content) throws IOException {
		String url = VelbeBexSupport.getServerUrl(context, path);
		String type = "application/x-www-form-urlencoded; charset=UTF-8";
		// No content: the form is the body. With content, even an empty array, the form goes in
		// the query and the bytes are the body.
		if (content == null) {
			content = encode(form).getBytes("UTF-8");
		} else {
			url = url + "?" + encode(form);
			type = "application/octet-stream";
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", type);
		// Fixed length from the byte count, so the body is streamed and must be exactly
		// content.length bytes.
		connection.setFixedLengthStreamingMode(content.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(content);
		} finally {
			out.close();
		}
		// Returned open; post reads it and disconnects.
		return connection;
	}

	private static String encode(Map<String, String> form) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			// & only between pairs: {a=1, b=x y} gives a=1&b=x+y, since URLEncoder writes a space
			// as +.
			if (builder.length() > 0) {
				builder.append('&');
			}
			// Every value must be non-null; the send methods ensure this with String.valueOf,
			// which turns null into "null".
			builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return builder.toString();
	}

}
