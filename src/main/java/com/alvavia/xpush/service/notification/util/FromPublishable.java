/*
 * Static accessors that read the topic, action and message id from a PublishableMessage's data,
 * building a new Topic from its type and id on each call.
 */
package com.alvavia.xpush.service.notification.util;

import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.message.XPMessageData;

public class FromPublishable {
	
  public static Topic getTopic(PublishableMessage payload) {
      XPMessageData data = payload.getData();
      Topic topic = new Topic(data.getTopicType(), data.getTopicId());

      return topic;
  }

  public static Constants.Action getAction(PublishableMessage payload) {
      XPMessageData data = payload.getData();
      return data.getAction();
  }

  public static String getMessageId(PublishableMessage payload) {
      XPMessageData data = payload.getData();
      return data.getMessageId();
  }
}
