/*
 * Reads the active network from ConnectivityManager to tell whether any network is connected and
 * whether it is Wi-Fi; both checks share the lookup helper.
 */
package com.velbebex.moments.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetworkUtil {

	/**
	 * @return true when a network is connected
	 */
	public static boolean existNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// isConnected is false while a network is still connecting, so that state counts as no
		// network.
		return info != null && info.isConnected();
	}

	/**
	 * @return true when the connected network is Wi-Fi
	 */
	public static boolean isWifiForNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service is treated the same as having no active network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
