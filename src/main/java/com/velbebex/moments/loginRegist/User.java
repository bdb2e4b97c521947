package com.velbebex.moments.loginRegist;

/**
 * A user name and password, as LoginPostParms carries them.
 */
public class User {
	private String userName;
	private String password;

	public User() {
		super();
	}

	public User(String userName, String password) {
		super();
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		// The password is not written to logs.
		return "User [userName=" + userName + "]";
	}
}
