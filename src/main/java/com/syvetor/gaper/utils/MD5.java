package com.syvetor.gaper.utils;

import java.security.MessageDigest;

/**
 * Hex digests for the login password scheme: md5(md5(encryptToSHA(pw)) + nonce).
 */
public class MD5 {
	public static String getMD5(String s) {
		return digest("MD5", s);
	}

	/**
	 * SHA-1 of the text, in hex.
	 */
	public static String encryptToSHA(String s) {
		return digest("SHA-1", s);
	}

	private static String digest(String algorithm, String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
