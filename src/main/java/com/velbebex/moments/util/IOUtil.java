/*
 * Builds the app's folders on external storage and writes streams and bitmaps into them. Each
 * folder getter goes through getAppDir and mkdirs, so the folder's creation has been tried before
 * its path is returned. The writers create their parent folders themselves, close every stream
 * they open and report failure as false rather than throwing.
 */
package com.velbebex.moments.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡工具类: the app's folders on external storage and the files saved into them.
 */
public class IOUtil {
	private static final String TAG = "IOUtil";
	private static final String APP_DIR = "moments";

	/**
	 * @return true when external storage is mounted and writable
	 */
	public static boolean existSDCard() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getPhotoSaveDir() {
		return getAppDir("photo");
	}

	public static String getRecordOrMusicSaveDir() {
		return getAppDir("record");
	}

	public static String getMapSaveDir() {
		return getAppDir("map");
	}

	/**
	 * The video chooser writes its copies to this folder itself, so its name is fixed.
	 */
	public static String getVideoSaveDir() {
		return mkdirs(Environment.getExternalStorageDirectory().getAbsolutePath() + "/momentsvideo");
	}

	public static String getPicThumbPath() {
		return getAppDir("thumb");
	}

	public static String getDiaryShareImgDir() {
		return getAppDir("share");
	}

	public static String getDiarySharePDFDir() {
		return getAppDir("pdf");
	}

	/**
	 * @return the background image that a diary's PDF pages are drawn on
	 */
	public static String getPDFBgImgPath() {
		// Only the path is built here; the image itself is not written.
		return getAppDir("pdf") + File.separator + "pdf_bg.png";
	}

	/**
	 * @return where UpgradeServerImpl keeps the old database while it moves the rows
	 */
	public static String getDBUpgradeDir() {
		return getAppDir("upgrade");
	}

	/**
	 * @param type 1 theme, 2 card (sticker), 3 face (emoji), 4 paper
	 */
	public static String getIAPSaveDir(int type) {
		// Type 2 gives <external>/moments/iap/2.
		return getAppDir("iap" + File.separator + type);
	}

	/**
	 * Writes the bitmap over the photo at path (PNG for ".png", else JPEG) and returns the same path.
	 */
	public static String getSavePathForReplace(Bitmap bitmap, String path) throws IOException {
		if (!writeBitmap(bitmap, new File(path))) {
			throw new IOException("can't write " + path);
		}
		return path;
	}

	/**
	 * @param fileName the thumbnail's name, with or without a leading separator
	 */
	public static boolean savePicToThumbDir(Bitmap bitmap, String fileName) {
		return writeBitmap(bitmap, new File(getPicThumbPath(), fileName));
	}

	public static boolean savePicToShareDir(Bitmap bitmap, String dir, String filePath) {
		// The bitmap is written to filePath whether or not that lies inside dir.
		mkdirs(dir);
		return writeBitmap(bitmap, new File(filePath));
	}

	/**
	 * Copies the stream into dir/fileName and closes it.
	 */
	public static boolean saveResourceToSpecialDir(InputStream in, String dir, String fileName) {
		File file = new File(mkdirs(dir), fileName);
		// fileName may hold subfolders, such as "a/b.png", which this creates below dir.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "saveResourceToSpecialDir", e);
			// Deletes the partial file so that no truncated copy is left; the input stream is
			// still closed below.
			file.delete();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			// The whole stream is held in memory before it is returned.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean writeBitmap(Bitmap bitmap, File file) {
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			// PNG ignores the quality of 90, and the result is compress's own success flag. The
			// extension test ignores case, so ".PNG" is written as PNG too.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "writeBitmap " + file, e);
			return false;
		} finally {
			close(out);
		}
	}

	private static String getAppDir(String name) {
		// "photo" gives <external>/moments/photo.
		return mkdirs(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ APP_DIR + File.separator + name);
	}

	private static String mkdirs(String dir) {
		// The mkdirs result is ignored, so the path is returned even when the folder couldn't be
		// made.
		new File(dir).mkdirs();
		return dir;
	}

	public static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// A failed close is logged and swallowed, so calls from finally blocks never
				// throw.
				Log.w(TAG, "close", e);
			}
		}
	}
}
