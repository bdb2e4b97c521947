/*
 * Wraps the account state from a user-info call around ResponseInfo's code and message; toString
 * relies on ServerUserInfo's own toString.
 */
package com.velbebex.moments.loginRegist;

import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ServerUserInfo;

/**
 * The answer to a user-info call: code, message and the user's account state.
 */
public class ResponseUserInfo extends ResponseInfo {
	/**
	 * Stored exactly as it was passed, so it may be null.
	 */
	private ServerUserInfo userInfo;

	public ResponseUserInfo(int code, String message, ServerUserInfo userInfo) {
		super(code, message);
		this.userInfo = userInfo;
	}

	/**
	 * @return the account state; null only when the server sent none with a failure code
	 */
	public ServerUserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "ResponseUserInfo [code=" + getCode() + ", message=" + getMessage() + ", userInfo="
				+ userInfo + "]";
	}
}
