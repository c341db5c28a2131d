/*
 * Checked base exception of the message package; each constructor passes its arguments straight to
 * Exception.
 */
package com.alvavia.xpush.message;

public class XPMessageException extends Exception {

	public XPMessageException() {
		super();
	}

	public XPMessageException(String message) {
		super(message);
	}

	public XPMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPMessageException(Throwable cause) {
		super(cause);
	}

}
