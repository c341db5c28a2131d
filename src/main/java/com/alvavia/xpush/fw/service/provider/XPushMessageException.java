/*
 * Unchecked error for push messages that cannot be built or encoded, such as missing topics or
 * separator bytes in data.
 */
package com.alvavia.xpush.fw.service.provider;

public class XPushMessageException extends RuntimeException {

	public XPushMessageException() { }

	public XPushMessageException(String message) {
		super(message);
	}
	
	public XPushMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPushMessageException(Throwable cause) {
		super(cause);
	}

}
