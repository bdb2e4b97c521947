/*
 * Result of the download-address call; url is null when the answer's url is missing or empty, so
 * check it even when code is 0.
 */
package com.velbebex.moments.iap.bean;

/**
 * The pack server's answer to asking for a free pack's download address; code 0 means done.
 */
public class ResponseIAPUrlInfo {
	private int code;
	private String message;
	private String url;

	public ResponseIAPUrlInfo(int code, String message, String url) {
		this.code = code;
		this.message = message;
		this.url = url;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
