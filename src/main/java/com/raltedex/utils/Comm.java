package com.raltedex.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 公共方法
 */
public class Comm {

	/**
	 * The MD5 of s as 32 lower-case hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
