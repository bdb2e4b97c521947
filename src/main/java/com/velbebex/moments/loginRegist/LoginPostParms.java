/*
 * Holds the fields of a login post: client id, client secret, a User, grant type and refresh
 * token, all settable after construction. The string constants give the form key names, the same
 * keys AccountServiceImpl uses when it signs a login. Neither constructor checks its arguments,
 * and the no-argument one leaves every field null.
 */
package com.velbebex.moments.loginRegist;

public class LoginPostParms {
	private String clientId;
	private String clientSercert;
	private User user;
	private String grantType;
	private String refreshToken;
	
	
	/**
	 * CLIENT_SERCERT maps to "client_secret", which is spelled differently from the field that
	 * holds it.
	 */
	public final static String CLIENT_ID = "client_id";
	public final static String CLIENT_SERCERT = "client_secret";
	public final static String USER_NAME = "username";
	public final static String USER_PWD = "password";
	public final static String GRANT_TYPE = "grant_type";
	public final static String REFRESH_TOKEN = "refresh_token";
	
	
	public LoginPostParms() {
		super();
	}
	public LoginPostParms(String clientId,String clientSercert,User user,String grantType,String refreshToken) {
		super();
		this.clientId = clientId;
		this.clientSercert = clientSercert;
		this.user = user;
		this.grantType = grantType;
		this.refreshToken = refreshToken;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientSercert() {
		return clientSercert;
	}
	public void setClientSercert(String clientSercert) {
		this.clientSercert = clientSercert;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getGrantType() {
		return grantType;
	}
	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	/**
	 * Fields are joined by string concatenation, so null ones print as "null" and user prints
	 * through its own toString.
	 */
	@Override
	public String toString() {
		return "LoginPostParms [clientId=" + clientId + ", clientSercert="
				+ clientSercert + ", user=" + user + ", grantType=" + grantType
				+ ", refreshToken=" + refreshToken + "]";
	}
}
