/*
 * Turns a string or byte array into the hex digest of a named algorithm. The string form encodes
 * to UTF-8 bytes first and then goes through the byte form, so both give the same result for the
 * same text.
 */
package com.velbebex.moments.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类: the digest of a text as lower-case hex (32 characters for MD5).
 */
public class Md5Util {

	public static String getMd5ForString(String text, String algorithm) {
		try {
			return getMd5ForBytes(text.getBytes("UTF-8"), algorithm);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run; it exists
			// to satisfy the checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the digest of the bytes as lower-case hex
	 */
	public static String getMd5ForBytes(byte[] data, String algorithm) {
		try {
			StringBuilder builder = new StringBuilder();
			// Any algorithm name that MessageDigest knows works here, so "SHA-1" gives 40 hex
			// characters instead of 32.
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				// Masking with 0xff makes the byte unsigned, so -1 prints as "ff" and not
				// "ffffffff". %02x pads small values, so 10 prints as "0a".
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name becomes an unchecked exception whose message is the name.
			throw new IllegalArgumentException(algorithm, e);
		}
	}
}
