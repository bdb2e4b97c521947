/*
 * Sends an HTTP GET with fixed timeouts and hands back the response body only for status 200.
 */
package com.velbebex.moments.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP工具类
 */
public class HttpUtil {
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * GETs the url; the caller reads and closes the returned body.
	 * @throws IOException when the server can't be reached or answers other than 200
	 */
	@SuppressWarnings("deprecation")
	public static InputStream getWeather(String url) throws ClientProtocolException, IOException {
		HttpParams params = new BasicHttpParams();
		// Allows 15 s to connect and 15 s of silence while reading; past either, execute throws an
		// IOException.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
		// A new client is made on every call, so no connection or cookie is shared between calls.
		HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		// A 200 without a body counts as a failure too.
		if (status != 200 || response.getEntity() == null) {
			throw new IOException("GET " + url + " answered " + status);
		}
		return response.getEntity().getContent();
	}
}
