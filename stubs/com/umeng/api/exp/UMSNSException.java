package com.umeng.api.exp;

/**
 * Stand-in for the Umeng social posting service's error, which can't be had here.
 */
public class UMSNSException extends Exception {
	private static final long serialVersionUID = 1L;
}
