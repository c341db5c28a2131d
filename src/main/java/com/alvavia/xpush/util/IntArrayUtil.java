package com.alvavia.xpush.util;

/**
 * int 배열 유틸리티 클래스
 */
public class IntArrayUtil {

	private IntArrayUtil() {
	}

	/**
	 * 두 배열을 순서대로 이어 붙인다.
	 */
	public static int[] attach(int[] first, int[] second) {
		int[] ret = new int[first.length + second.length];
		System.arraycopy(first, 0, ret, 0, first.length);
		System.arraycopy(second, 0, ret, first.length, second.length);
		return ret;
	}
}
