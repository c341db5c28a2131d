/*
 * Contract exposing a response's topic and a readable, settable message id.
 */
package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.message.Topic;

public interface ResponsePushMessage {
	Topic getTopic();
	String getMessageId();
	void setMessageId(String messageId);
}
