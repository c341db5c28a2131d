package com.alvavia.xpush.apns.feedback;

import com.alvavia.xpush.apns.util.ByteUtil;

import java.nio.ByteBuffer;

/**
 * APNS Feedback 서버가 보내는 tuple 하나 (time 4 bytes, token length 2 bytes, device token)
 *
 */
public class FeedbackData {

	/**
	 * 디바이스 토큰 (16진수 문자열)
	 */
	private String deviceToken;

	/**
	 * tuple 을 읽어 값을 복사해 둔다. (호출하는 쪽이 같은 배열을 다시 쓰므로 배열은 보관하지 않는다)
	 *
	 * @param tuple feedback tuple (38 bytes)
	 */
	public FeedbackData(byte[] tuple) {
		ByteBuffer buffer = ByteBuffer.wrap(tuple);
		buffer.getInt();	// time
		byte[] token = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(token);
		this.deviceToken = ByteUtil.toHexaString(token);
	}

	public String getDeviceToken() {
		return deviceToken;
	}
}
