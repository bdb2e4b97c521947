/*
 * Finds a place from the last known location and builds the forecast URL for it on the caller's
 * thread. It then downloads and parses the forecast on a new worker thread. Failures are only
 * logged, so a handler that receives no message means the update failed.
 */
package com.velbebex.moments.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.velbebex.moments.account.VelbeBexSupport;

import java.io.InputStream;

/**
 * Fetches the weather forecast off the UI thread and hands it to YahooWeatherParser, which posts
 * the day's forecast to the handler as message 1.
 */
public class WeatherUtilYahoo {
	private static final String TAG = "WeatherUtilYahoo";

	public static void updateWeatherYahoo(final Context context, final Handler handler) {
		// The URL and location are built before the thread starts, so the Context is not used from
		// the worker thread.
		final String url = VelbeBexSupport.getForecastUrl(context, getLocation(context));
		new Thread(new Runnable() {
			public void run() {
				InputStream is = null;
				try {
					is = HttpUtil.getWeather(url);
					new YahooWeatherParser(handler).parse(is);
				} catch (Exception e) {
					Log.e(TAG, "updateWeatherYahoo", e);
				} finally {
					// The stream is closed whether or not parsing succeeded. An error while
					// closing is only logged.
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							Log.w(TAG, "close", e);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * @return the last known place as "latitude,longitude", or null when none is known
	 */
	private static String getLocation(Context context) {
		try {
			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are tried, in the order LocationManager returns them. The
			// first one that has a last known fix wins.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location.getLatitude() + "," + location.getLongitude();
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "getLocation", e);
		}
		return null;
	}
}
