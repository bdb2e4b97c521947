/*
 * Builds the emoji lists of the diary's keyboard. The two bundled pages are generated as numbered
 * drawable names, while the favourites come from the user's saved packs through IAPSupport.
 */
package com.velbebex.moments.iap;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji of the diary's keyboard: the bundled ones, by drawable name (face_1 to face_24 on
 * the default page, emoj_1 to emoj_36 on the normal page), and the chosen emoji of the current
 * user's packs (type 3, HeartManageActivity's "iap_heart_my.xml"), by file path.
 */
public class EmojHelper {
	private static final int DEFAULT_COUNT = 24;
	private static final int NORMAL_COUNT = 36;

	public static List<String> getDefaultEmojList(Context context) {
		return names("face_", DEFAULT_COUNT);
	}

	public static List<String> getNormalEmojList(Context context) {
		return names("emoj_", NORMAL_COUNT);
	}

	/** @return the paths of the chosen emoji of the current user's packs */
	public static List<String> getFavEmojList(Context context, Handler handler) {
		return IAPSupport.getSelectedNames(context, 3, "iap_heart_my.xml", handler);
	}

	private static List<String> names(String prefix, int count) {
		List<String> names = new ArrayList<String>();
		// Numbering starts at 1 and includes count, so prefix emoj_ with count 3 gives emoj_1,
		// emoj_2, emoj_3, and count 0 gives an empty list.
		for (int i = 1; i <= count; i++) {
			names.add(prefix + i);
		}
		return names;
	}
}
