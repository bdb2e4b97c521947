/*
 * A single static ConcurrentHashMap, so background loaders and main-thread adapters can use it at
 * once. ConcurrentHashMap refuses null keys and values.
 */
package com.velbebex.moments.iap.adapter;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The preview pages of the packs on sale, shared by every IAPImageAdapter: each page's bitmap by
 * its address. The pack screens recycle the bitmaps and empty the map when they close.
 */
public class EmojShowPageAdapter {

	public static Map<String, Bitmap> showMap = new ConcurrentHashMap<String, Bitmap>();
}
