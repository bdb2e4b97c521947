/*
 * doInBackground fetches the bitmap over HTTP with loadBitmap, and onPostExecute caches it and
 * sets it on the view. The position tag guards against reused rows: if the view now shows another
 * position, the bitmap is cached but not shown.
 */
package com.velbebex.moments.iap.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.velbebex.moments.MomentsApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a pack's icon from the server into MomentsApplication.themeIconMapCache, by its address,
 * and shows it as the background of the row's ImageView when the row still shows that pack (its
 * tag is the position given).
 */
public class DownThemeIconAsynTask extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = "DownThemeIconAsynTask";

	private final ImageView imageView;
	private final int position;
	private final int iapId;
	private final String iconUrl;

	public DownThemeIconAsynTask(ImageView imageView, int position, int iapId, String iconUrl) {
		this.imageView = imageView;
		this.position = position;
		this.iapId = iapId;
		this.iconUrl = iconUrl;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first argument is fetched; the iconUrl field is the cache key.
		return loadBitmap(urls[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			Log.w(TAG, "no icon for pack " + iapId);
			return;
		}
		// The cache may be null, in which case the icon is only shown and not kept.
		if (MomentsApplication.themeIconMapCache != null) {
			MomentsApplication.themeIconMapCache.put(iconUrl, bitmap);
		}
		if (Integer.valueOf(position).equals(imageView.getTag())) {
			imageView.setBackgroundDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
		}
	}

	/** @return the image at the address, null when it cannot be had */
	public static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 15 seconds to connect and 30 seconds between reads; a timeout is an
			// IOException and gives null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			InputStream in = connection.getInputStream();
			try {
				// decodeStream itself returns null for data it cannot decode.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "loadBitmap " + url + ": " + e);
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
