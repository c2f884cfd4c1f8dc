/*
 * Checks the shape of an email and of an ID card number. An 18-character number must also pass a
 * weighted checksum: its sum mod 11 picks the expected last character, where remainder 2 needs X,
 * and a lowercase x is accepted.
 */
package com.rd.grcf.tools;

public class Check {

	public static boolean checkEmail(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 身份证号：15位数字，或18位（末位为校验码，可为X）
	 */
	public static boolean chekCardid(String cardid) {
		if (cardid.matches("^\\d{15}$")) {
			return true;
		}
		if (!cardid.matches("^\\d{17}[\\dXx]$")) {
			return false;
		}
		int[] weight = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (cardid.charAt(i) - '0') * weight[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(cardid.charAt(17));
	}
}
