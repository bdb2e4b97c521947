/*
 * Holds one app-version answer in fields that only the constructor sets; the code and message are
 * kept by ResponseInfo. toString leaves out the release notes and the reminder texts, so a logged
 * answer shows only the version fields.
 */
package com.velbebex.moments.loginRegist;

import com.velbebex.moments.account.ResponseInfo;

/**
 * The answer to the app-version call: the newest version's name and code, its release notes, and
 * the title and text of the upgrade reminder. VelbeBexSupport saves it.
 */
public class ResponseAppVersion extends ResponseInfo {
	/** The version name, such as "1.2.0". */
	private String version;
	/** The version code, compared with the installed app's. */
	private int versionCode;
	/** Release notes. */
	private String content;
	private String alertTitle;
	private String alertContent;

	/**
	 * There are no setters, so an answer keeps the values it was built with.
	 */
	public ResponseAppVersion(int code, String message, String version, int versionCode,
			String content, String alertTitle, String alertContent) {
		super(code, message);
		this.version = version;
		this.versionCode = versionCode;
		this.content = content;
		this.alertTitle = alertTitle;
		this.alertContent = alertContent;
	}

	public String getVersion() {
		return version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getContent() {
		return content;
	}

	public String getAlertTitle() {
		return alertTitle;
	}

	public String getAlertContent() {
		return alertContent;
	}

	@Override
	public String toString() {
		return "ResponseAppVersion [code=" + getCode() + ", message=" + getMessage() + ", version="
				+ version + ", versionCode=" + versionCode + "]";
	}
}
