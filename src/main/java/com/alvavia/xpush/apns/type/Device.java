package com.alvavia.xpush.apns.type;

import com.alvavia.xpush.apns.util.ByteUtil;

/**
 * APNS 디바이스 (16진수 문자열 디바이스 토큰)
 *
 */
public class Device {

	private String token;

	public Device(String token) {
		this.token = token;
	}

	/**
	 * @return 디바이스 토큰의 byte 배열 (APNS 로 보내는 형식)
	 */
	public byte[] getTokenAsByteArray() {
		return ByteUtil.fromHexaString(token);
	}
}
