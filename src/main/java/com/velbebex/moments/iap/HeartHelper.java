/*
 * Lists a downloaded pack's image files from its folder and reads the chosen stickers of the
 * user's packs. ThemeDetailActivity uses the first to build a new pack's items.
 */
package com.velbebex.moments.iap;

import android.content.Context;
import android.os.Handler;

import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.SingleEmoj;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The images of a sticker or emoji pack, and the chosen stickers (type 2, EmojManageActivity's
 * "iap_emoj_my.xml") that the diary's sticker panel shows.
 */
public class HeartHelper {

	/**
	 * @return the pack's images in its folder, by name, each chosen; @2x images are left out.
	 *         null when the folder is missing
	 */
	public static List<SingleEmoj> getSingleIAPList(Context context, DownloadIAP iap, int type) {
		// listFiles gives null when the path is not a readable folder, and that null is passed on
		// rather than an empty list.
		File[] files = new File(IAPSupport.getIAPSaveDir(context, type, null, iap.getId())).listFiles();
		if (files == null) {
			return null;
		}
		// Sorting by path gives a stable order, since listFiles promises none.
		Arrays.sort(files);
		List<SingleEmoj> list = new ArrayList<SingleEmoj>();
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isFile() && !name.contains("@2x")
					&& (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif"))) {
				list.add(new SingleEmoj(file.getAbsolutePath(), true));
			}
		}
		return list;
	}

	/** @return the paths of the chosen stickers of the current user's packs */
	public static List<String> getFavHeartList(Context context, Handler handler) {
		return IAPSupport.getSelectedNames(context, 2, "iap_emoj_my.xml", handler);
	}
}
