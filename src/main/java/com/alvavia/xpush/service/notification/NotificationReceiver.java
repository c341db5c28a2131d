/*
 * Contract for accepting a NotificationMessage into a queue, returning whether it was accepted.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.notification.type.NotificationMessage;

public interface NotificationReceiver {
	boolean putMessageToQueue(NotificationMessage msg);
}
