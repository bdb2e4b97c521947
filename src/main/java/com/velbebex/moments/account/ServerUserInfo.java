/*
 * Immutable value of a user's VIP flag, VIP expiry, and monthly upload usage and quota; OauthUtil
 * caches it and rebuilds it with zero defaults.
 */
package com.velbebex.moments.account;

/**
 * A user's account state as the server tells it: VIP or free, when the VIP time ends, and the
 * month's upload usage against the quota.
 */
public class ServerUserInfo {
	/** VIP.VIP_CHARGE (1) for a VIP, VIP.VIP_FREE (0) for a free user. */
	private int isVip;
	/** When the VIP time ends, in epoch seconds; 0 when never VIP. */
	private long vipExpire;
	/** Bytes uploaded this month. */
	private long usage;
	/** The month's upload quota in bytes. */
	private long total;

	/**
	 * Nothing is checked: usage may exceed total, and a total of 0 is what
	 * OauthUtil.isNoUploadDiary treats as never full.
	 */
	public ServerUserInfo(int isVip, long vipExpire, long usage, long total) {
		super();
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

	@Override
	public String toString() {
		// Prints the raw numbers: epoch seconds and bytes.
		return "ServerUserInfo [isVip=" + isVip + ", vipExpire=" + vipExpire + ", usage=" + usage
				+ ", total=" + total + "]";
	}
}
