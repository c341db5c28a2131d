/*
 * Subtype of XPMessageException with the four standard constructors; the no-argument one leaves
 * message and cause null.
 */
package com.alvavia.xpush.message;

public class XPMessageEOFException extends XPMessageException {

	public XPMessageEOFException() {
	}

	public XPMessageEOFException(String message) {
		super(message);
	}

	public XPMessageEOFException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPMessageEOFException(Throwable cause) {
		super(cause);
	}

}
