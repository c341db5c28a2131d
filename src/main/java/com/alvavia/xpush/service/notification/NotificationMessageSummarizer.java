/*
 * Shortens notification text. For a plain message, a duplicate keeps at most its first 90
 * characters. For a payload, the message is cut so that the whole JSON string fits in 250 bytes,
 * and the method returns null when the non-message part alone is over 250 bytes or when removing
 * the entire message would not be enough.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.notification.type.NotificationMessage;
import com.alvavia.xpush.service.notification.type.NotificationPayload;
import com.alvavia.xpush.service.notification.util.StringCutter;

public class NotificationMessageSummarizer {
	public NotificationMessage summarize(NotificationMessage msg) {
		NotificationMessage cloned = msg.duplicate();
		cloned.setMessage(cloned.getMessage().substring(0, Math.min(90, cloned.getMessage().length())));
		return cloned;
	}

	public NotificationPayload summarize(NotificationPayload payload) {
		int jsonLength = payload.toJsonString().getBytes().length;
		int messageLength = payload.getMessage().getBytes().length;

		if (jsonLength - messageLength > 250) {
			return null;
		}

		int summarizedLength = jsonLength - 250;

		if (messageLength < summarizedLength) {
			return null;
		}

		// The message's byte budget is 250 minus the non-message bytes, and dividing by 3 keeps
		// the prefix near that budget when characters take up to three bytes. For example, with
		// 400 bytes of JSON and a 300-byte message there are 150 bytes to cut, so the budget is
		// 150 and lastIndex is 51. The text is then cut back to its last space, or by two
		// characters if it has none, and ".." is appended.
		int lastIndex = (messageLength - summarizedLength) / 3 + 1;
		String message = payload.getMessage().substring(0, lastIndex);
		int index = message.lastIndexOf(" ");

		if (index < 0) {
			index = message.length() - 2;
			message = message.substring(0, index);
		} else {
			message = message.substring(0, index);
		}

		payload.setMessage(message+"..");
		return payload;
	}
	
	/**
	 * 요약시 바이트크기에 따라 문자열을 자를때 문자열 존재유무에 따라 순회하지 않고 바로 메세지 생성.
	 * */
	public NotificationPayload summarize2(NotificationPayload payload) {
		int jsonLength = payload.toJsonString().getBytes().length;
		int messageLength = payload.getMessage().getBytes().length;

		if (jsonLength - messageLength > 250) {
			return null;
		}

		int summarizedLength = jsonLength - 250;

		if (messageLength < summarizedLength) {
			return null;
		}
		
		// Makes the same checks as summarize, but leaves the cut to the byte budget to
		// StringCutter.simpleCut and adds no ".." here.
		StringCutter cutter = new StringCutter();
		payload.setMessage(cutter.simpleCut(payload.getMessage(), messageLength - summarizedLength));
		return payload;
	}
	
}
