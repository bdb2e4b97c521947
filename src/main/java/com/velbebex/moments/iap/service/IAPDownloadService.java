/*
 * Binding always hands out the same IAPBinder, so every bound screen sets the one listener and
 * Handler, and the last ones set serve all running downloads. A download first asks the listener
 * whether to start, then works on its own thread and reports through tell. Progress is reported
 * only when the whole percent changes and is capped at 99, so 100 means saved and unzipped.
 */
package com.velbebex.moments.iap.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velbebex.moments.iap.IAPDownloadListener;
import com.velbebex.moments.iap.IAPSupport;
import com.velbebex.moments.util.ZIPCompress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

/**
 * Downloads packs for the pack screens, which bind to it. Each download runs on its own thread:
 * the pack's zip is saved in IAPSupport.getIAPSaveDir under the last segment of its address,
 * unzipped there with the @2x images dropped (for papers, in each paper's folder) and kept, so
 * that the screens know the pack is there. The listener set last hears of the start, the
 * progress, the end or a failure (404) through the Handler set with it.
 */
public class IAPDownloadService extends Service {
	private static final String TAG = "IAPDownloadService";

	/**
	 * One binder for the service's life; its listener and Handler are read at each report, not
	 * captured when a download starts.
	 */
	private final IAPBinder binder = new IAPBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class IAPBinder extends Binder {
		private Handler mHandler;
		private IAPDownloadListener iapDownloadListener;

		public void setmHandler(Handler handler) {
			mHandler = handler;
		}

		public void setIapDownloadListener(IAPDownloadListener listener) {
			iapDownloadListener = listener;
		}

		/**
		 * @param size the zip's bytes as the list gave them, for the progress when the server
		 *        sends no length
		 * @param type 2 card, 3 face, 4 paper
		 */
		public void startDownloadIAP(final int iapId, final String url, final long size, final int type) {
			// Read once into a local so the check and the call use the same listener; false from
			// onIAPDownloadStart stops the download before any thread starts.
			IAPDownloadListener listener = iapDownloadListener;
			if (listener != null && !listener.onIAPDownloadStart()) {
				return;
			}
			new Thread() {
				@Override
				public void run() {
					// download returns true only after the zip is saved, unzipped and thinned, so
					// the listener hears 100 only then; any failure reports -1.
					tell(iapId, download(iapId, url, size, type) ? 100 : -1);
				}
			}.start();
		}

		private boolean download(int iapId, String url, long size, int type) {
			String dir = IAPSupport.getIAPSaveDir(IAPDownloadService.this, type, null, iapId);
			// The zip is named after the address's last segment: an address ending in /a.zip saves
			// a.zip. With no slash, lastIndexOf gives -1 and the whole address is used; the token
			// retrieveIAPCharge appends goes on its own copy and never reaches this name.
			File zip = new File(dir, url.substring(url.lastIndexOf('/') + 1));
			// A new ThemeDownloadService for each download; it holds no state.
			HttpResponse response = new ThemeDownloadService().retrieveIAPCharge(
					IAPDownloadService.this, type, url, null);
			// No answer, or any status but 200, fails before any file is made.
			if (response == null || response.getStatusLine().getStatusCode() != 200) {
				Log.w(TAG, "pack " + iapId + " refused: " + (response == null ? "no answer" : response.getStatusLine()));
				return false;
			}
			try {
				// The server's Content-Length wins; when it is unknown (-1) or 0, the list's size
				// is used.
				long length = response.getEntity().getContentLength() > 0
						? response.getEntity().getContentLength() : size;
				// Made before the FileOutputStream, which cannot create missing parent folders.
				new File(dir).mkdirs();
				InputStream in = response.getEntity().getContent();
				OutputStream out = new FileOutputStream(zip);
				try {
					byte[] buffer = new byte[4096];
					long done = 0;
					// Starts at -1 so the first chunk always reports, even at 0%.
					int told = -1;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						// Example: 1,500,000 of 3,000,000 bytes gives 50; the cap holds 99 until
						// unzip ends, and a length of 0 reports 0 throughout.
						int progress = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
						// At most one report per whole percent, so no more than 100 posts per
						// download.
						if (progress != told) {
							tell(iapId, progress);
							told = progress;
						}
					}
				} finally {
					in.close();
					out.close();
				}
				// Unzips into the same folder as the zip, which stays there.
				ZIPCompress.unZipFile(zip, dir);
				// Only papers (type 4) search their subfolders as well.
				dropDoubleSizeImages(new File(dir), type == 4);
				return true;
			} catch (IOException e) {
				Log.e(TAG, "pack " + iapId, e);
				// Deletes the partial zip so no half download is left under the pack's name; files
				// already unzipped stay.
				zip.delete();
				return false;
			}
		}

		/** @param progress 0-99, 100 when done, -1 when failed */
		private void tell(final int iapId, final int progress) {
			// Runs on the Handler's thread when one is set, otherwise on the download thread
			// itself.
			Runnable call = new Runnable() {
				public void run() {
					IAPDownloadListener listener = iapDownloadListener;
					if (listener == null) {
						return;
					} else if (progress < 0) {
						// Every failure, network or file, reaches the listener as 404.
						listener.onIAPDownloadFailed(iapId, 404);
					} else if (progress < 100) {
						listener.onIAPDownloadProgressChanged(progress, iapId);
					} else {
						listener.onIAPDownloadCompleted(iapId);
					}
				}
			};
			Handler handler = mHandler;
			if (handler != null) {
				handler.post(call);
			} else {
				call.run();
			}
		}
	}

	private static void dropDoubleSizeImages(File dir, boolean inFolders) {
		File[] files = dir.listFiles();
		// listFiles gives null when the folder is missing or unreadable; the loop then does
		// nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			if (inFolders && files[i].isDirectory()) {
				dropDoubleSizeImages(files[i], false);
			} else if (files[i].getName().contains("@2x")) {
				files[i].delete();
			}
		}
	}
}
