/*
 * Builds the request signature from two fixed constants and a caller-supplied timestamp. No state
 * changes between calls, so instances may be created freely.
 */
package com.rd.grcf.common;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The request signature: every request sends appkey, ts and signa, where signa is the MD5 of
 * the app key, the app secret and ts, sorted and joined.
 */
public class APIModel {

	public static String appkey = "grcf_android";
	private static final String appsecret = "grcf_android_secret";

	public APIModel() {
	}

	public String sortStringArray(String ts) {
		String[] parts = { appkey, appsecret, ts };
		// Sorting in String natural order before joining makes the digest depend only on which
		// three values are present, not on the order they are listed in.
		Arrays.sort(parts);
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			joined.append(part);
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest(joined.toString().getBytes("UTF-8"))) {
				// Masking with 0xff and %02x gives two lowercase hex digits per byte, so a
				// successful result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure yields an empty string instead of an exception.
			return "";
		}
	}
}
