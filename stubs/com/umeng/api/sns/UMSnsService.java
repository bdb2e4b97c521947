package com.umeng.api.sns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.api.exp.UMSNSException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social posting service (Sina and Tencent Weibo), which can't be had here:
 * it posts nothing, logs the text (and the size of a picture posted with it), and calls the
 * listener back on the main thread with the outcome (REPEATED when the same text was just posted
 * to the same place, else UPDATED).
 */
public final class UMSnsService {
	private static final String TAG = "UMSnsService";
	private static final Map<SHARE_TO, String> lastPosted = new HashMap<SHARE_TO, String>();

	public enum RETURN_STATUS { UPDATED, REPEATED }

	public enum SHARE_TO { SINA, TENC }

	public interface DataSendCallbackListener {
		void onDataSendFinished(RETURN_STATUS returnStatus, SHARE_TO shareTo);

		void onDataSendFailedWithException(UMSNSException e, SHARE_TO shareTo);
	}

	private UMSnsService() {
	}

	public static void shareToSina(Context context, String content, DataSendCallbackListener listener) {
		post(SHARE_TO.SINA, content, listener);
	}

	public static void shareToTenc(Context context, String content, DataSendCallbackListener listener) {
		post(SHARE_TO.TENC, content, listener);
	}

	public static void shareToSina(Context context, byte[] picture, String content,
			DataSendCallbackListener listener) {
		Log.i(TAG, "picture of " + picture.length + " bytes");
		post(SHARE_TO.SINA, content, listener);
	}

	public static void shareToTenc(Context context, byte[] picture, String content,
			DataSendCallbackListener listener) {
		Log.i(TAG, "picture of " + picture.length + " bytes");
		post(SHARE_TO.TENC, content, listener);
	}

	private static void post(final SHARE_TO shareTo, String content, final DataSendCallbackListener listener) {
		Log.i(TAG, "post to " + shareTo + ": " + content);
		final RETURN_STATUS status;
		synchronized (lastPosted) {
			status = content.equals(lastPosted.put(shareTo, content))
					? RETURN_STATUS.REPEATED : RETURN_STATUS.UPDATED;
		}
		// Every post here ends in onDataSendFinished and onDataSendFailedWithException is never
		// called, whereas the real service reports failed sends through it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onDataSendFinished(status, shareTo);
			}
		});
	}
}
