/*
 * Result of the owned-packs call. getIAPGetInfo puts one list per kind key in the answer, each row
 * at state 111 and progress 0 of 100. A missing iap_map gives an empty map, never null.
 */
package com.velbebex.moments.iap.bean;

import java.util.List;
import java.util.Map;

/**
 * The pack server's list of the packs the user has bought, by kind ("face", "paper" ...); code 0
 * means done.
 */
public class ResponseIAPGet {
	private int code;
	private String message;
	/**
	 * Keyed by the answer's kind names as they come.
	 */
	private Map<String, List<DownloadIAP>> iapMap;

	public ResponseIAPGet(int code, String message, Map<String, List<DownloadIAP>> iapMap) {
		this.code = code;
		this.message = message;
		this.iapMap = iapMap;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Map<String, List<DownloadIAP>> getIapMap() {
		return iapMap;
	}
}
