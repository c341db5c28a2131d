package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.message.Topic;

/**
 * One stored message of a RELI OK reply: the topic it was pushed to and the message id the server gave it.
 */
public class ResponsePushMessageImpl implements ResponsePushMessage {

	private Topic topic;
	private String messageId;

	public void addTopic(String topicType, String topicId) {
		this.topic = new Topic(topicType, topicId);
	}

	@Override
	public Topic getTopic() {
		return topic;
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
