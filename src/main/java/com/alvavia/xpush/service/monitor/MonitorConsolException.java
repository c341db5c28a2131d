package com.alvavia.xpush.service.monitor;

/**
 * 모니터 콘솔 명령 처리 중 오류.
 * 메시지는 그대로 콘솔에 출력된다.
 */
public class MonitorConsolException extends Exception {
	private static final long serialVersionUID = -3580466349125528447L;

	public MonitorConsolException(String message) {
		super(message);
	}
}
