/*
 * Base answer bean holding a result code and a message, both fixed at construction and read
 * through getters.
 */
package com.velbebex.moments.account;

/**
 * The account server's answer to a call that returns no data: a code, 0 when the call succeeded,
 * and the server's message. The other Response beans extend it.
 */
public class ResponseInfo {
	private int code;
	private String message;

	public ResponseInfo(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Both fields appear as they are, with null printed as "null".
		return "ResponseInfo [code=" + code + ", message=" + message + "]";
	}
}
