package com.alvavia.xpush.util;

import java.util.ArrayList;
import java.util.List;

/**
 * byte 배열을 자르고 붙이는 유틸리티 클래스
 */
public class ByteArrayUtil {

	private ByteArrayUtil() {
	}

	/**
	 * 배열의 from(포함)부터 to(제외)까지를 복사한다.
	 */
	public static byte[] copyOfRange(byte[] data, int from, int to) {
		byte[] ret = new byte[to - from];
		System.arraycopy(data, from, ret, 0, ret.length);
		return ret;
	}

	/**
	 * 배열들을 순서대로 이어 붙인다.
	 */
	public static byte[] attach(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] ret = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, ret, offset, array.length);
			offset += array.length;
		}
		return ret;
	}

	/**
	 * 첫 번째 구분자에서 배열을 앞뒤 두 부분으로 나눈다(구분자 제외).
	 * 구분자가 없으면 두 번째 부분은 빈 배열이다.
	 */
	public static byte[][] split(byte[] data, byte separator) {
		int index = indexOf(data, separator);
		if (index < 0) {
			return new byte[][] { copyOfRange(data, 0, data.length), new byte[0] };
		}
		return new byte[][] { copyOfRange(data, 0, index), copyOfRange(data, index + 1, data.length) };
	}

	/**
	 * 구분자가 나올 때마다 배열을 나눈다(구분자 제외).
	 */
	public static List<byte[]> tokenize(byte[] data, byte separator) {
		List<byte[]> ret = new ArrayList<byte[]>();
		int offset = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == separator) {
				ret.add(copyOfRange(data, offset, i));
				offset = i + 1;
			}
		}
		ret.add(copyOfRange(data, offset, data.length));
		return ret;
	}

	/**
	 * 배열에서 지정한 byte 값을 모두 제거한다.
	 */
	public static byte[] remove(byte[] data, byte value) {
		byte[] buffer = new byte[data.length];
		int length = 0;
		for (byte b : data) {
			if (b != value) {
				buffer[length++] = b;
			}
		}
		return copyOfRange(buffer, 0, length);
	}

	/**
	 * 배열에 지정한 byte 값이 있는지 확인한다.
	 */
	public static boolean contains(byte[] data, byte value) {
		return indexOf(data, value) >= 0;
	}

	private static int indexOf(byte[] data, byte value) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
