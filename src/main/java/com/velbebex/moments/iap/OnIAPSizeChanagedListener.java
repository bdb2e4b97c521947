/*
 * Callbacks from a pack list to its screen. The start callback's return value lets the screen stop
 * an update before it begins.
 */
package com.velbebex.moments.iap;

/**
 * What a pack screen is told about its list of packs to download: the list emptied or filled,
 * and its update from the server starting, done or failed.
 */
public interface OnIAPSizeChanagedListener {

	/** @param isEmpty true when the list has no pack */
	void onIAPSizeChange(boolean isEmpty);

	/**
	 * @param isShowRemLayout true to show the "updating" hint in place of the list
	 * @return false when the update cannot start (no network)
	 */
	boolean onIAPUpdateListStart(boolean isShowRemLayout);

	void onIAPUPdateSucceed();

	void onIAPUpdateFailed();
}
