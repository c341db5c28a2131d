package com.alvavia.xpush.sockjs.message;

/**
 * SockJS 메시지 프레임('a')에 실려 가는 메시지 하나
 */
public class SockJsMessage {
	private final String message;

	public SockJsMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
