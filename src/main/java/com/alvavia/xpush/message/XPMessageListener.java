/*
 * Callback taking an event and an XPMessage and returning an XPMessage; it may throw
 * XPMessageException.
 */
package com.alvavia.xpush.message;

import java.util.EventListener;

/**
 * {@link com.alvavia.xpush.message.XPMessageListener XPMessageListener} receives XPCore message.
 */
public interface XPMessageListener extends EventListener {

	public XPMessage message(XPMessageEvent xpMessageEvent, XPMessage xpMessage) throws XPMessageException;

}
