/*
 * Raised by XPMessageHeader's parse methods when a size is unreadable or exceeds MESSAGE_MAX_SZ;
 * the constructors delegate to the superclass.
 */
package com.alvavia.xpush.message;

public class XPMessageFormatException extends XPMessageException {

	public XPMessageFormatException() {
		super();
	}

	public XPMessageFormatException(String message) {
		super(message);
	}

	public XPMessageFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPMessageFormatException(Throwable cause) {
		super(cause);
	}

}
