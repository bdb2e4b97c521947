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
	private long usage;
	private long total;

	public ResponseUpgradeInfo() {
		super();
	}

	public ResponseUpgradeInfo(int code, String message) {
		super(code, message);
	}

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

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}

	public long getVipExpire() {
		return vipExpire;
	}

	public void setVipExpire(long vipExpire) {
		this.vipExpire = vipExpire;
	}

	public long getUsage() {
		return usage;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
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
