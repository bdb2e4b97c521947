/*
 * Extends ResponseInfo with the fields of a log-in answer, which callers may fill through the long
 * constructor or through the setters. The short constructor, used for failures, leaves the tokens
 * and e-mail null, expiresIn 0 and userId -1.
 */
package com.velbebex.moments.account;

/**
 * The answer to a log-in (password or refresh-token grant): the tokens, how long the access token
 * lives, the user's id and e-mail. OauthUtil saves it and serves it back.
 */
public class ResponseLoginInfo extends ResponseInfo {
	private String accessToken;
	private String refreshToken;
	/** Seconds the access token lives from the answer. */
	private long expiresIn;
	/**
	 * -1 is the no-user mark that OauthUtil also uses, so the two-argument constructor keeps it.
	 */
	private long userId = -1;
	private String email;

	public ResponseLoginInfo(int code, String message) {
		super(code, message);
	}

	public ResponseLoginInfo(int code, String message, String accessToken, String refreshToken,
			long expiresIn, long userId, String email) {
		super(code, message);
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		// Relative seconds: OauthUtil adds them to the current time when saving, and hands back
		// the remaining seconds when reading.
		this.expiresIn = expiresIn;
		this.userId = userId;
		this.email = email;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The setters let a parsed answer be filled after construction, while the code and message
	 * stay as constructed.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	/**
	 * @return the user's id, -1 when there is none
	 */
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String toString() {
		// The tokens are left out of logs.
		return "ResponseLoginInfo [code=" + getCode() + ", message=" + getMessage()
				+ ", expiresIn=" + expiresIn + ", userId=" + userId + ", email=" + email + "]";
	}
}
