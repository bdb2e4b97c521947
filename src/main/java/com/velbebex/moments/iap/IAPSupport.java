/*
 * Stores each pack list as a Java-serialized object, Base64-encoded into a string entry of a
 * private SharedPreferences file and keyed by user id. write and read are the only paths to
 * storage. getIAPListFromCache and saveIAPInfo pick the key, and getSelectedNames walks a user's
 * packs to collect the chosen image paths. The user id is read from the login state at each call,
 * so logging in or out switches which list is seen.
 */
package com.velbebex.moments.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.SingleEmoj;
import com.velbebex.moments.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The packs a user has and where their files are. Each pack screen keeps its list of MyEmoj in
 * a named XML file ("iap_emoj_my.xml" stickers, "iap_heart_my.xml" emoji, "iap_paper_my.xml"
 * papers): a private preference file of that name, with one entry per user id ("default" while
 * logged out) holding the serialized list.
 */
public class IAPSupport {
	private static final String TAG = "IAPSupport";
	/**
	 * Used whenever no user is logged in; a real key is the decimal text of an int, so it can
	 * never equal this.
	 */
	private static final String KEY_LOGGED_OUT = "default";

	/**
	 * @param userId the logged-in user's id, null when logged out
	 * @return the saved list, null when none is saved
	 */
	public static Object getIAPListFromCache(Context context, int type, String fileName,
			String userId, Handler handler) {
		return read(context, fileName, userId == null ? KEY_LOGGED_OUT : userId);
	}

	/**
	 * Saves the list (of MyEmoj, or an empty list) as the user's.
	 *
	 * @param userId the logged-in user's id, null when logged out
	 */
	public static boolean saveIAPInfo(Context context, List<?> list, int type, String fileName,
			String userId) {
		// Copying into an ArrayList means the stored list type is always serializable; if an
		// element is not, write catches the IOException and returns false.
		return write(context, fileName, userId == null ? KEY_LOGGED_OUT : userId,
				new ArrayList<Object>(list));
	}

	/**
	 * @param name not used; null at every call
	 * @return the folder of a pack's files: IOUtil.getIAPSaveDir(type)/iapId
	 */
	public static String getIAPSaveDir(Context context, int type, String name, int iapId) {
		// With IOUtil.getIAPSaveDir(type) giving d and iapId 12, the result is d, the separator,
		// then 12.
		return IOUtil.getIAPSaveDir(type) + File.separator + iapId;
	}

	/** The id the screens key their lists by: the logged-in user's, null when logged out. */
	static String getUserId(Context context) {
		// A logged-in user whose id reads as -1 is treated the same as no login.
		int id = GetLoginInfoHelper.isLogin(context) ? OauthUtil.getUserID(context) : -1;
		return id == -1 ? null : String.valueOf(id);
	}

	/**
	 * @return the paths of the chosen images of every pack in the current user's list, in order;
	 *         the diary shows them as its favourites
	 */
	@SuppressWarnings("unchecked")
	static List<String> getSelectedNames(Context context, int type, String fileName, Handler handler) {
		List<String> names = new ArrayList<String>();
		List<MyEmoj> packs = (List<MyEmoj>) getIAPListFromCache(context, type, fileName,
				getUserId(context), handler);
		// No saved list gives an empty result, not null.
		if (packs != null) {
			for (MyEmoj pack : packs) {
				for (SingleEmoj image : pack.getEmojList()) {
					if (image.isSelect()) {
						names.add(image.getName());
					}
				}
			}
		}
		return names;
	}

	/** Serializes the value into the preference file's key. */
	static boolean write(Context context, String fileName, String key, Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			// commit writes synchronously and its result is returned, so false also covers a
			// failed preference write. NO_WRAP keeps the text on one line and matches the decode
			// in read.
			return prefs(context, fileName).edit()
					.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (IOException e) {
			Log.e(TAG, "write " + fileName, e);
			return false;
		}
	}

	/**
	 * Any failure, such as bad Base64 or a class that no longer matches, is logged and gives null.
	 * Callers cannot tell this from a missing entry.
	 */
	private static Object read(Context context, String fileName, String key) {
		String value = prefs(context, fileName).getString(key, null);
		if (value == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "read " + fileName, e);
			return null;
		}
	}

	/** The preference file that is saved as fileName. */
	private static SharedPreferences prefs(Context context, String fileName) {
		// Strips a trailing .xml, because Android saves a preference name as name.xml; a name
		// without .xml is used unchanged.
		return context.getSharedPreferences(fileName.replaceFirst("\\.xml$", ""), Context.MODE_PRIVATE);
	}
}
