package com.velbebex.moments.setting;

/**
 * VIP state
 */
public class VIP {
	/**
	 * User type codes: 1 marks a paying user, 0 a free one.
	 */
	public static final int VIP_CHARGE = 1;//收费用户
	public static final int VIP_FREE = 0; //免费用户
}
