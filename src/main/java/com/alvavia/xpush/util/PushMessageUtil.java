package com.alvavia.xpush.util;

import java.nio.charset.Charset;

/**
 * 푸시 메시지 byte 배열을 사람이 읽을 수 있는 문자열로 바꾸는 유틸리티 클래스 (디버깅용)
 */
public class PushMessageUtil {

	private static final int BYTES_PER_LINE = 16;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private PushMessageUtil() {
	}

	/**
	 * 16 byte씩 줄마다 offset, 16진수 값, 출력 가능한 ASCII 문자(그 외는 '.')를 보여준다.
	 */
	public static String hexAndRaw(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < data.length; line += BYTES_PER_LINE) {
			sb.append(String.format("%08X  ", line));
			StringBuilder raw = new StringBuilder();
			for (int i = line; i < line + BYTES_PER_LINE; i++) {
				if (i < data.length) {
					int b = data[i] & 0xFF;
					sb.append(String.format("%02X ", b));
					raw.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(raw).append('\n');
		}
		return sb.toString();
	}

	/**
	 * 구분자와 제어 문자는 [0x11]처럼 표시하고, 나머지는 UTF-8 문자열로 보여준다.
	 */
	public static String makeReadable(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int i = 0; i <= data.length; i++) {
			if (i == data.length || (data[i] & 0xFF) < 0x20 || (data[i] & 0xFF) == 0xFF) {
				sb.append(new String(data, start, i - start, UTF8));
				if (i < data.length) {
					sb.append(String.format("[0x%02X]", data[i] & 0xFF));
				}
				start = i + 1;
			}
		}
		return sb.toString();
	}
}
