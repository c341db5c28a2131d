package com.alvavia.xpush.service.notification.constants;

/**
 * Compile-time constants are inlined into the classes that use them, so changing either value
 * means recompiling those classes.
 */
public class Constants {
    /**
	 * 여러개의 device들을 한번의 connection으로 message를 보내도록 하는 Multicast에서 가질수 있는 최대 device 갯수
	 */
    public static final int MAX_MULTICAST = 1000;
	
	/**
	 * 전송 실패시 재시도 횟수
	 */
	public static final int DEFAULT_RETRIES = 3;
}
