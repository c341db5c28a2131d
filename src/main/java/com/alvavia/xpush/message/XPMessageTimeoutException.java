/*
 * Subtype of XPMessageException with the four standard constructors, each delegating directly to
 * the superclass constructor of the same shape.
 */
package com.alvavia.xpush.message;

public class XPMessageTimeoutException extends XPMessageException {

	public XPMessageTimeoutException() {
		super();
	}

	public XPMessageTimeoutException(String message) {
		super(message);
	}

	public XPMessageTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPMessageTimeoutException(Throwable cause) {
		super(cause);
	}

}
