/*
 * Decodes image files in two passes, reading only their bounds first and then decoding with a
 * power-of-two sample size chosen from those bounds. It also scales and merges bitmaps.
 * getBitmapByPath and getPicThumbNail aim at an exact width and decodeFile at a longest side; each
 * returns null when the file can't be decoded or memory runs out.
 */
package com.velbebex.moments.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.velbebex.moments.R;

import java.io.File;

/**
 * 图片工具类: drawables by name, and bitmaps decoded from files no larger than they are shown.
 */
public class ImgUtil {
	private static final String TAG = "ImgUtil";
	/** Width of a photo's thumbnail in dp. */
	private static final int THUMB_WIDTH_DP = 100;

	/**
	 * @param name a drawable's resource name, such as "card_none"
	 * @return its R.drawable id
	 * @throws Resources.NotFoundException when no drawable has that name
	 */
	public static int getDrawableIdByName(String name) {
		try {
			// Reads R.drawable's static fields by reflection; any failure, chiefly an unknown
			// name, becomes NotFoundException.
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			throw new Resources.NotFoundException("drawable " + name);
		}
	}

	/**
	 * Decodes the file scaled to the given width, keeping its aspect ratio.
	 * @param width the width wanted in pixels; 0 or less keeps the picture's own size
	 * @return the bitmap, or null when the file can't be decoded
	 */
	public static Bitmap getBitmapByPath(String path, int width) {
		BitmapFactory.Options options = readBounds(path);
		// readBounds leaves outWidth not positive when the file is missing or is not an image.
		if (options.outWidth <= 0) {
			return null;
		}
		if (width <= 0) {
			return BitmapFactory.decodeFile(path);
		}
		// Example: a 1000×800 file asked for at width 300 decodes with sample 2 to 500×400, then
		// scales to 300×240.
		Bitmap bitmap = decode(path, sampleSize(options.outWidth, width));
		if (bitmap == null || bitmap.getWidth() == width) {
			return bitmap;
		}
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap can return the source itself, which must not be recycled, so only a
		// real intermediate is freed.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Decodes the file down-sampled by a power of two until its longer side is at most maxSize.
	 * @return the bitmap, or null when the file can't be decoded
	 */
	public static Bitmap decodeFile(File file, int maxSize) {
		String path = file.getAbsolutePath();
		BitmapFactory.Options options = readBounds(path);
		if (options.outWidth <= 0) {
			return null;
		}
		int size = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// Example: a 3000-pixel side with maxSize 1024 goes 1→2→4, ending at 750; a maxSize of 0
		// or less keeps sample 1.
		while (maxSize > 0 && size / sample > maxSize) {
			sample *= 2;
		}
		return decode(path, sample);
	}

	/**
	 * @return the photo at path as a thumbnail 100dp wide, or null when it can't be decoded
	 */
	public static Bitmap getPicThumbNail(Context context, String path) {
		float density = context.getResources().getDisplayMetrics().density;
		// At density 2.0 this asks for 200 pixels; the +0.5 rounds to the nearest pixel.
		return getBitmapByPath(path, (int) (THUMB_WIDTH_DP * density + 0.5f));
	}

	/**
	 * @return a new bitmap with top above bottom, as wide as the wider of the two
	 */
	public static Bitmap mergeBitmap(Bitmap top, Bitmap bottom) {
		Bitmap merged = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
				top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merged);
		canvas.drawBitmap(top, 0, 0, null);
		canvas.drawBitmap(bottom, 0, top.getHeight(), null);
		return merged;
	}

	/**
	 * Pack icons are drawn for a 160 dpi screen: this scales one by the screen's density.
	 * @return the scaled icon, the icon itself at density 1, or null for a null icon
	 */
	public static Bitmap getPaperIconForCurrentDpi(Activity activity, Bitmap icon) {
		if (icon == null) {
			return null;
		}
		float density = activity.getResources().getDisplayMetrics().density;
		if (density == 1f) {
			return icon;
		}
		// At density 1.5 a 40×40 icon becomes 60×60; sizes are truncated and kept at least 1.
		return Bitmap.createScaledBitmap(icon, Math.max(1, (int) (icon.getWidth() * density)),
				Math.max(1, (int) (icon.getHeight() * density)), true);
	}

	private static BitmapFactory.Options readBounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size fields are filled; no pixels are allocated and the decode returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	private static Bitmap decode(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decode " + path, e);
			return null;
		}
	}

	/**
	 * @return the largest power of two that keeps size at or above wanted
	 */
	private static int sampleSize(int size, int wanted) {
		int sample = 1;
		// Example: size 1000 and wanted 300: 1000/2 = 500 ≥ 300 gives 2, then 1000/4 = 250 < 300
		// stops, so the result is 2.
		while (wanted > 0 && size / (sample * 2) >= wanted) {
			sample *= 2;
		}
		return sample;
	}
}
