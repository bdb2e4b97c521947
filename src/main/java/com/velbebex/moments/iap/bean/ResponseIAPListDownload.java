/*
 * Result of the pack-list call; getIAPDownloadList always gives a list, empty when the answer has
 * no iap_list.
 */
package com.velbebex.moments.iap.bean;

import java.util.List;

/**
 * The pack server's list of packs to download; code 0 means done.
 */
public class ResponseIAPListDownload {
	private int code;
	private String message;
	/**
	 * One IAP per item in the answer's iap_list, in the server's order.
	 */
	private List<IAP> iapList;

	public ResponseIAPListDownload(int code, String message, List<IAP> iapList) {
		this.code = code;
		this.message = message;
		this.iapList = iapList;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public List<IAP> getIapList() {
		return iapList;
	}
}
