/*
 * Default formatter. It sets the payload command from the message's action type and copies message
 * fields into payload parameters. It then summarizes the payload when the payload reports being
 * too big.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

import java.util.Iterator;
import java.util.Set;

/**
 * NotificationFormatter의 기본 구현<br>
 * NotificationPayLoad로 변환하는 기능을 구현<br>
 * 사용자가 해당 클래스를 오버라이딩하여 NotificationPayLoad로의 변환작업을 커스터마이징 할 수 있음<br>
 */
public class NotificationFormatterBasicImpl extends NotificationFormatter {
	@SuppressWarnings("unchecked")
	@Override
	public NotificationPayload format(PushMessage pushMessage,
			NotificationPayload payload) {
		payload.setCommand(pushMessage.getActionType());
		
		String topicType = pushMessage.getTopicType();
		String topicId = pushMessage.getTopicId();
		
		// Only the topic type and id become parameters; the value list below needs at least one
		// element, or get(0) throws before any summarizing.
		payload.addParam("topicType", topicType);
		payload.addParam("topicId", topicId);
		
		// The first value is read but not added to the payload
		String contentsId = new String((byte[])pushMessage.getValueBytesList().get(0));
		
		if(payload.isTooBig()){
			payload = summarize(payload);
		}
		
		return payload;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationPayload format(MobileNotification notificationy,
			NotificationPayload payload) {
		
		payload.setCommand(notificationy.getActionType());
		
		Iterable<String> keyset = java.util.Arrays.asList(notificationy.getDataKeyset());
		String key = "";
		Iterator<String> itr = keyset.iterator();
		// Parameters are added in the order that getDataKeyset returns the keys, and each value
		// comes from getData for that key.
		while(itr.hasNext()){
			key = itr.next();
			payload.addParam(key, notificationy.getData(key));
		}
		
		// Summarizing replaces the payload with the summarizer's result, and that result is what
		// the caller stores on the notification.
		if(payload.isTooBig()){
			payload = summarize(payload);
		}
		
		return payload;
	}

}
