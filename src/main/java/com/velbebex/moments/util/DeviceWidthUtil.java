/*
 * Reports the display's current width in pixels as text; the value follows the current
 * orientation.
 */
package com.velbebex.moments.util;

import android.content.Context;

/**
 * 屏幕宽度工具类: the pack server picks image sizes by the device's width.
 */
public class DeviceWidthUtil {

	/**
	 * @return the screen's width in pixels, e.g. "480"
	 */
	public static String getCurrentDeviceWidth(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
	}
}
