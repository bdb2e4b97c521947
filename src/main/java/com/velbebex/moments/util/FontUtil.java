/*
 * Loads typefaces named by "mode|path" strings and lists the fonts that can be chosen.
 * getTypfaceByPath checks the cache first, then loads from the assets or from a file according to
 * the prefix, caching only successful loads. getFontList builds the names and prefixed paths that
 * getTypfaceByPath accepts, and getFontMapForList indexes them by path.
 */
package com.velbebex.moments.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import com.velbebex.moments.home.FontInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字体工具类. A font is named by a path with a mode prefix: "0|fonts/x.TTF" is in the app's
 * assets, "1|/sdcard/fonts/x.ttf" is a file. Loaded typefaces are kept in a cache.
 */
public class FontUtil {
	private static final String TAG = "FontUtil";
	private static final String FONTS_DIR = "fonts";
	/**
	 * Shared by all callers and locked on itself around each get and put; entries are never
	 * removed.
	 */
	private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	/**
	 * @param path "0|assets path" or "1|file path"
	 * @return the typeface, or null for another prefix or a font that can't be loaded
	 */
	public static Typeface getTypfaceByPath(Context context, String path) {
		Typeface typeface = getTypefaceFromCache(path);
		if (typeface != null || path == null || path.indexOf('|') < 0) {
			return typeface;
		}
		// "0|fonts/a.TTF" gives "fonts/a.TTF".
		String dir = path.substring(path.indexOf('|') + 1);
		try {
			if (path.startsWith("0|")) {
				typeface = Typeface.createFromAsset(context.getAssets(), dir);
			} else if (path.startsWith("1|")) {
				// Any other prefix leaves typeface null, which is returned without caching, so
				// such paths are tried again on every call.
				typeface = Typeface.createFromFile(dir);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "can't load " + path, e);
			return null;
		}
		if (typeface != null) {
			// Two threads may both load the same path; the later put replaces the earlier
			// typeface.
			synchronized (typefaceCache) {
				typefaceCache.put(path, typeface);
			}
		}
		return typeface;
	}

	/**
	 * Only checks the cache, so it is false until getTypfaceByPath has loaded the path once.
	 */
	public static boolean existTypeface(String path) {
		return getTypefaceFromCache(path) != null;
	}

	/**
	 * @return the typeface that getTypfaceByPath loaded for this path, or null
	 */
	public static Typeface getTypefaceFromCache(String path) {
		synchronized (typefaceCache) {
			return typefaceCache.get(path);
		}
	}

	/**
	 * The fonts in the assets' fonts folder, then those in the fonts folder on external storage.
	 * A font's name is its file name up to the first dot.
	 */
	public static List<FontInfo> getFontList(Context context) {
		List<FontInfo> fonts = new ArrayList<FontInfo>();
		try {
			String[] names = context.getAssets().list(FONTS_DIR);
			if (names != null) {
				for (String name : names) {
					// "a.b.ttf" is named "a"; the path stays relative to the assets.
					fonts.add(new FontInfo(name.split("\\.")[0], "0|" + FONTS_DIR + "/" + name));
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "no fonts in the assets", e);
		}
		if (IOUtil.existSDCard()) {
			File dir = new File(Environment.getExternalStorageDirectory(), FONTS_DIR);
			String[] names = dir.list();
			if (names != null) {
				for (String name : names) {
					fonts.add(new FontInfo(name.split("\\.")[0], "1|" + dir.getAbsolutePath()
							+ File.separator + name));
				}
			}
		}
		return fonts;
	}

	/**
	 * @return each font's path mapped to its position in the list
	 */
	public static Map<String, Integer> getFontMapForList(List<FontInfo> fonts) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < fonts.size(); i++) {
			// A duplicated path keeps the later index.
			map.put(fonts.get(i).getPath(), i);
		}
		return map;
	}
}
