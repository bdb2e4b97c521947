/*
 * Small string helpers: a null-or-empty test, and a builder for runs of number labels.
 */
package com.velbebex.moments.util;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * @return true when the string is null or has no characters
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * The numbers from start to end, both included, as strings: getStrArr(0, 59) gives "0".."59".
	 */
	public static String[] getStrArr(int start, int end) {
		// The array has end - start + 1 slots, so end must be at least start - 1. When end equals
		// start - 1 the result is an empty array.
		String[] arr = new String[end - start + 1];
		for (int i = start; i <= end; i++) {
			arr[i - start] = String.valueOf(i);
		}
		return arr;
	}
}
