/*
 * Callback contract for handling a GCM send result together with its topic and payload, with a
 * separate hook for multi-app sends.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

public interface PushedGcmNotificationProcessor {

	void process(GcmResult result, Topic topic, NotificationPayload msg);

	void multiAppProcess(GcmResult result, Topic topic, NotificationPayload msg);
}
