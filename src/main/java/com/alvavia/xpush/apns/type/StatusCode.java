package com.alvavia.xpush.apns.type;

/**
 * APNs가 돌려주는 상태 코드 (error-response의 status 1 byte)
 *
 */
public enum StatusCode {
	NoErrorsEncountered(0), ProcessingError(1), MissingDeviceToken(2), MissingTopic(3), MissingPayload(4),
	InvalidTokenSize(5), InvalidTopicSize(6), InvalidPayloadSize(7), InvalidToken(8), Shutdown(10), Unknown(255);

	private int value;

	private StatusCode(int value) {
		this.value = value;
	}

	/**
	 * 상태 값에 해당하는 StatusCode를 돌려준다. byte로 받은 255(-1)도 처리하며, 모르는 값은 Unknown.
	 */
	public static StatusCode valueOf(int val) {
		int code = val & 0xFF;
		for (StatusCode statusCode : values()) {
			if (statusCode.value == code) {
				return statusCode;
			}
		}
		return Unknown;
	}

	public int intValue() {
		return value;
	}
}
