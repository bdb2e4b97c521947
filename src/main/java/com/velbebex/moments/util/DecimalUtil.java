/*
 * Formats a number with a DecimalFormat built on each call, so the default locale's symbols apply.
 */
package com.velbebex.moments.util;

import java.text.DecimalFormat;

/**
 * 数字格式工具类
 */
public class DecimalUtil {

	/**
	 * @param pattern a DecimalFormat pattern, e.g. "###0.0" shows 2.5f as "2.5"
	 */
	public static String toShow(String pattern, double value) {
		return new DecimalFormat(pattern).format(value);
	}
}
