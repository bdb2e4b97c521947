package com.velbebex.moments.iap;

/**
 * What IAPDownloadService tells the screen that started a pack's download, through the screen's
 * Handler.
 */
public interface IAPDownloadListener {

	/** @return false to call the download off (no network) */
	boolean onIAPDownloadStart();

	/** @param progress 0 to 100 */
	void onIAPDownloadProgressChanged(int progress, int iapId);

	/** The pack's zip is saved and unzipped in IAPSupport.getIAPSaveDir. */
	void onIAPDownloadCompleted(int iapId);

	/** @param errorCode 404 for any failure */
	void onIAPDownloadFailed(int iapId, int errorCode);
}
