/*
 * Handles GCM send results by writing them to the DEBUG log and doing nothing else. Both methods
 * build one line from the toString of each argument, so none of result, topic or msg may be null.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class PushedGcmNotificationProcessorImpl implements
		PushedGcmNotificationProcessor {
	/**
	 * Taken from ServiceManagerFactory when the instance is created.
	 */
	private Logger logger = ServiceManagerFactory.getLogger();

	@Override
	public void process(GcmResult result, Topic topic, NotificationPayload msg) {
		logger.write("DEBUG", "Pushed Notification GCM Process: " + result.toString() + ", " + 
				topic.toString() + ", " + msg.toString());

		return;
	}

	@Override
	public void multiAppProcess(GcmResult result, Topic topic, NotificationPayload msg) {
		logger.write("DEBUG", "Pushed Notification MultiApp GCM Process: " + result.toString() + ", " + 
				topic.toString() + ", " + msg.toString());

		return;
	}

}
