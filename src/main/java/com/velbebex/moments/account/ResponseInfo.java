package com.velbebex.moments.account;

/**
 * The account server's answer to a call that returns no data: a code, 0 when the call succeeded,
 * and the server's message. The other Response beans extend it.
 */
public class ResponseInfo {
	/** The code of a successful call. */
	public static final int CODE_OK = 0;

	private int code;
	private String message;

	public ResponseInfo() {
		super();
	}

	public ResponseInfo(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return true when the code is 0
	 */
	public boolean isSuccess() {
		return code == CODE_OK;
	}

	@Override
	public String toString() {
		return "ResponseInfo [code=" + code + ", message=" + message + "]";
	}
}
