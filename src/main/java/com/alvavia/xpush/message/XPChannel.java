/*
 * Contract for reading into and writing an XPMessage; readMessage fills the message passed in.
 */
package com.alvavia.xpush.message;

import java.io.IOException;

public interface XPChannel {

	public void readMessage(XPMessage message) throws IOException, XPMessageException;

	public void writeMessage(XPMessage message) throws IOException, XPMessageException;
	
}
