/*
 * Result of the buy call as gotoBuyIAP builds it; url is null when the answer's url is missing or
 * empty, so check it even when code is 0.
 */
package com.velbebex.moments.iap.bean;

/**
 * The pack server's answer to buying a pack: the bought pack's download address; code 0 means
 * done.
 */
public class ResponseIAPBuy {
	private int code;
	private String message;
	private String url;

	public ResponseIAPBuy(int code, String message, String url) {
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
