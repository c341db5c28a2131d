/*
 * PushMessageProvider.login throws it when the reply length is non-numeric or out of range, or
 * when the reply action is not AUTH; connect wraps it in LoginFailException.
 */
package com.alvavia.xpush.api;

/**
 * 접속시 프로토콜이 일치하지 않을때 발생하는 Exception
 */
public class ProtocolMismatchException extends Exception {
	private static final long serialVersionUID = -7577095990523331064L;
	
	public ProtocolMismatchException() {
		super();
	}
	
	public ProtocolMismatchException(String message) {
		super(message);
	}
	
	public ProtocolMismatchException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ProtocolMismatchException(Throwable cause) {
		super(cause);
	}
}
