/*
 * Declares the single hand-off point for queuing a PublishableMessage.
 */
package com.alvavia.xpush.fw.service.publish;

public interface IMessageReceiver{
	void putMessageToQueue(final PublishableMessage message);
}
