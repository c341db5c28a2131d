package com.alvavia.xpush.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 시각(ms)과 yyyyMMddHHmmss 형식 문자열을 변환하는 유틸리티 클래스
 */
public class DateTimeUtil {

	private static final String FORMAT = "yyyyMMddHHmmss";

	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	private DateTimeUtil() {
	}

	/**
	 * 시각(ms)을 yyyyMMddHHmmss 형식 문자열로 변환한다.
	 */
	public static String formatString(long time) {
		return new SimpleDateFormat(FORMAT).format(new Date(time));
	}

	/**
	 * yyyyMMddHHmmss 형식 문자열을 시각(ms)으로 변환한다.
	 */
	public static long parseLong(String date) throws ParseException {
		if (date == null) {
			throw new ParseException("date is null", 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		format.setLenient(false);
		return format.parse(date.trim()).getTime();
	}

	/**
	 * 현재 시각에서 days일 뒤의 시각(ms)을 반환한다.
	 */
	public static long dayFromNow(int days) {
		return System.currentTimeMillis() + days * DAY_MILLIS;
	}
}
