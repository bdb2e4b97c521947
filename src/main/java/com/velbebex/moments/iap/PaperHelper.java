/*
 * Builds a paper pack's items from its subfolders and reads the user's saved paper packs, type 4,
 * through IAPSupport.
 */
package com.velbebex.moments.iap;

import android.content.Context;
import android.os.Handler;

import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.SingleEmoj;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The papers of a paper pack and the current user's paper packs ("iap_paper_my.xml"). A pack's
 * folder holds one folder per paper, with its icon.png, wallpaper-header-android.png and
 * wallpaper-footer.png; a paper is named by the path of its icon.
 */
public class PaperHelper {

	/**
	 * @return the pack's papers, by folder name, each chosen; null when the pack's folder is
	 *         missing
	 */
	public static List<SingleEmoj> getSingleIAPList(Context context, DownloadIAP iap, int type) {
		// null when the pack's folder cannot be listed; ThemeDetailActivity turns that into an
		// empty list.
		File[] dirs = new File(IAPSupport.getIAPSaveDir(context, type, null, iap.getId())).listFiles();
		if (dirs == null) {
			return null;
		}
		// Sorted by path, so papers keep the same order on every call.
		Arrays.sort(dirs);
		List<SingleEmoj> list = new ArrayList<SingleEmoj>();
		for (File dir : dirs) {
			File icon = new File(dir, "icon.png");
			// A subfolder without icon.png, or a plain file (whose child path is never a file), is
			// skipped. The header and footer images are not checked.
			if (icon.isFile()) {
				list.add(new SingleEmoj(icon.getAbsolutePath(), true));
			}
		}
		return list;
	}

	/** @return the current user's paper packs, null when none is saved */
	@SuppressWarnings("unchecked")
	public static List<MyEmoj> getEmojList(Context context, Handler handler) {
		// The cast is unchecked: whatever is stored under the user's key is returned as a list of
		// MyEmoj.
		return (List<MyEmoj>) IAPSupport.getIAPListFromCache(context, 4, "iap_paper_my.xml",
				IAPSupport.getUserId(context), handler);
	}
}
