/*
 * Holds the server's answer to a VIP upgrade in fields set once by the constructor. getUserInfo
 * builds a new ServerUserInfo from them on every call, so changing the returned object leaves this
 * answer as it was.
 */
package com.velbebex.moments.loginRegist;

import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ServerUserInfo;

/**
 * The answer to a VIP upgrade: code, message and the account state after it.
 */
public class ResponseUpgradeInfo extends ResponseInfo {
	private int isVip;
	/** Epoch seconds. */
	private long vipExpire;
	/**
	 * usage and total are passed on to ServerUserInfo unchanged and in the constructor's order; no
	 * unit is set here.
	 */
	private long usage;
	private long total;

	public ResponseUpgradeInfo(int code, String message, int isVip, long vipExpire, long usage,
			long total) {
		super(code, message);
		this.isVip = isVip;
		this.vipExpire = vipExpire;
		this.usage = usage;
		this.total = total;
	}

	public int getIsVip() {
		return isVip;
	}

	public long getVipExpire() {
		return vipExpire;
	}

	public long getUsage() {
		return usage;
	}

	public long getTotal() {
		return total;
	}

	/**
	 * @return the account state after the upgrade, as OauthUtil.saveUserVipInfo keeps it
	 */
	public ServerUserInfo getUserInfo() {
		return new ServerUserInfo(isVip, vipExpire, usage, total);
	}

	@Override
	public String toString() {
		return "ResponseUpgradeInfo [code=" + getCode() + ", message=" + getMessage() + ", isVip="
				+ isVip + ", vipExpire=" + vipExpire + ", usage=" + usage + ", total=" + total + "]";
	}
}
