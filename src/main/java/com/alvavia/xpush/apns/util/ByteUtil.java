package com.alvavia.xpush.apns.util;

/**
 * byte 배열과 16진수 문자열 사이의 변환 (디바이스 토큰)
 *
 */
public final class ByteUtil {

	private static final char[] HEXA_DIGITS = "0123456789abcdef".toCharArray();

	private ByteUtil() {}

	/**
	 * byte 배열을 소문자 16진수 문자열로 바꾼다. (iOS 앱이 등록하는 디바이스 토큰과 같은 형식)
	 *
	 * @param bytes byte 배열
	 * @return 16진수 문자열
	 */
	public static String toHexaString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEXA_DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEXA_DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * 16진수 문자열(대소문자 구분 없음)을 byte 배열로 바꾼다.
	 *
	 * @param hexa 16진수 문자열
	 * @return byte 배열
	 * @throws IllegalArgumentException 길이가 홀수이거나 16진수가 아닌 문자가 있을 때
	 */
	public static byte[] fromHexaString(String hexa) {
		if (hexa.length() % 2 != 0) {
			throw new IllegalArgumentException("odd length hexa string: " + hexa);
		}
		byte[] bytes = new byte[hexa.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hexa.charAt(i * 2), 16);
			int low = Character.digit(hexa.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hexa string: " + hexa);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
