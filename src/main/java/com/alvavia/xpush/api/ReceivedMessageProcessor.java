/*
 * Single-method callback that hands one PushMessage to an implementer for processing.
 */
package com.alvavia.xpush.api;

import com.alvavia.xpush.fw.service.provider.PushMessage;

public interface ReceivedMessageProcessor {
	public void receive(PushMessage message);
}
