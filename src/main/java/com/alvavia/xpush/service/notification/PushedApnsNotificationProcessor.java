/*
 * Callback contract for handling an APNs send result together with its topic and payload, with a
 * separate hook for multi-app sends.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

public interface PushedApnsNotificationProcessor {

	void process(ApnsResult result, Topic topic, NotificationPayload msg);

	void multiAppProcess(ApnsResult result, Topic topic, NotificationPayload msg);
}
