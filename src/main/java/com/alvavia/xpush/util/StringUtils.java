package com.alvavia.xpush.util;

/**
 * 문자열 유틸리티 클래스
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * 대소문자 구분 없이 str이 searchStr을 포함하는지 확인한다. 둘 중 하나가 null이면 false.
	 */
	public static boolean containsIgnoreCase(String str, String searchStr) {
		if (str == null || searchStr == null) {
			return false;
		}
		int length = searchStr.length();
		for (int i = 0; i <= str.length() - length; i++) {
			if (str.regionMatches(true, i, searchStr, 0, length)) {
				return true;
			}
		}
		return false;
	}
}
