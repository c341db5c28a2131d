/*
 * Checked exception that carries a message, a cause or both, through four constructors that mirror
 * those of Exception.
 */
package com.alvavia.xpush.api;

public class MessageSendException extends Exception {
	private static final long serialVersionUID = -6443556379555428052L;
	
	public MessageSendException() {
		super();
	}
	
	public MessageSendException(String message) {
		super(message);
	}
	
	public MessageSendException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public MessageSendException(Throwable cause) {
		super(cause);
	}
}
