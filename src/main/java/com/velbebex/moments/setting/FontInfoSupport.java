/*
 * Keeps the user's font size, typeface and color in a private SharedPreferences file. Each value
 * is written on its own, and each getter returns a fixed default when nothing was saved.
 */
package com.velbebex.moments.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class FontInfoSupport {
	private static final String FONT_SETTING_INFO = "setting_font_set_info";
	private static final String FONT_SETTING_SIZE = "size";
	private static final String FONT_TYPEFACE = "typeface";
	private static final String FONT_COLOR = "color";
	private static final String DEFAULT_FONT_COLOR = "color_01";
	
	/**
	 * @param context
	 * @param savetype 保存类型，0 size   1 type   2 color
	 */
	public static void saveFontInfo(Context context, int savetype, 
			int size, String typeface, String color) {
		SharedPreferences sp = context.getSharedPreferences(FONT_SETTING_INFO, Context.MODE_PRIVATE);
		// savetype picks the single value that is stored: 0 for size, 1 for typeface, 2 for color.
		// The other arguments are ignored, and any other savetype writes nothing. commit writes
		// synchronously.
		switch (savetype) {
			case 0:
				sp.edit().putInt(FONT_SETTING_SIZE, size).commit();
				break;
			case 1:
				sp.edit().putString(FONT_TYPEFACE, typeface).commit();
				break;
			case 2:
				sp.edit().putString(FONT_COLOR, color).commit();
				break;
		}
	}
	
	public static int getFontSize(Context context) {
		return context.getSharedPreferences(FONT_SETTING_INFO, Context.MODE_PRIVATE)
			.getInt(FONT_SETTING_SIZE, 25);
	}
	
	public static String getFontTypeface(Context context) {
		return context.getSharedPreferences(FONT_SETTING_INFO, Context.MODE_PRIVATE)
			.getString(FONT_TYPEFACE, "0|fonts/snFontP2.TTF"); 
	}
	
	public static String getFontColor(Context context) {
		return context.getSharedPreferences(FONT_SETTING_INFO, Context.MODE_PRIVATE)
			.getString(FONT_COLOR, DEFAULT_FONT_COLOR); 
	}
}
