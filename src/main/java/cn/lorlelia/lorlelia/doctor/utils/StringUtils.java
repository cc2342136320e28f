/*
 * Builds random strings of a given length, from digits only or from letters and digits.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import java.util.Random;

/**
 * 字符串工具
 */
public class StringUtils {
	private static final String DIGITS = "0123456789";
	private static final String LETTERS_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + DIGITS;
	private static final Random random = new Random();

	/**
	 * 随机字符串：numberOnly为true时只有数字，否则字母和数字
	 */
	public static String getRandomStr(boolean numberOnly, int length) {
		String chars = numberOnly ? DIGITS : LETTERS_DIGITS;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each position is drawn independently and uniformly from 10 or 62 characters; a
			// length of 0 yields an empty string.
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
