/*
 * Base class for pluggable payload formatters. Subclasses implement the two payload-level format
 * methods. The final package-private wrappers take a Notification, format its payload and store
 * the returned payload back, so a subclass may return either the same payload object or a new one.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

public abstract class NotificationFormatter {

	private NotificationMessageSummarizer summarizer;

	final Notification format(PushMessage pushMessage, Notification notification){
		NotificationPayload payload = notification.getPayload();
		payload = format(pushMessage, payload);
		notification.setPayload(payload);
		return notification;
	}

	final Notification format(MobileNotification mobileNotificationy, Notification notification){
		NotificationPayload payload = notification.getPayload();
		payload = format(mobileNotificationy, payload);
		notification.setPayload(payload);
		return notification;
	}

	abstract public NotificationPayload format(PushMessage pushMessage, NotificationPayload payload);

	abstract public NotificationPayload format(MobileNotification mobileNotificationy, NotificationPayload payload);

	public final NotificationPayload summarize(NotificationPayload payload){
		// The summarizer is created on the first summarize call and reused after that.
		if(summarizer == null){
			summarizer = new NotificationMessageSummarizer();
		}

		return summarizer. summarize2(payload);
	}

	public final boolean validate(NotificationPayload payload){
		// Returns the payload's isTooBig result unchanged, so true means the payload is over size.
		return payload.isTooBig();
	}
}
