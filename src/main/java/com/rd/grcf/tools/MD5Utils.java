/*
 * Characters outside '!' to '~' pass through unchanged. For example, 'a' becomes '2'.
 */
package com.rd.grcf.tools;

public class MD5Utils {

	/**
	 * 可见ASCII字符循环移47位（ROT47），结果仍可存入配置文件；再转一次即还原。
	 */
	public static String convertMD5(String inStr) {
		char[] a = inStr.toCharArray();
		for (int i = 0; i < a.length; i++) {
			if (a[i] >= '!' && a[i] <= '~') {
				a[i] = (char) ('!' + (a[i] - '!' + 47) % 94);
			}
		}
		return new String(a);
	}
}
