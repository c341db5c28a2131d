package v26x;

/**
 * SockJS 프레임에 실려 가는 메시지 하나
 */
class SockJsMessage {
	private final String message;

	SockJsMessage(String message) {
		this.message = message;
	}

	String getMessage() {
		return message;
	}
}
