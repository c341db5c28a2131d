/*
 * Static converters between the push framework's message types. Publishable messages become push
 * messages, XP messages or mobile notifications, and XPMessageData maps both ways to
 * NodePushMessage. Each method builds a fresh target, copies the type and id fields, and appends
 * the payload strings in their original order. The two node conversions mirror each other, but the
 * reverse direction decodes byte fields with the message's charset and ends by calling compile on
 * the result.
 */
package com.alvavia.xpush.service.provider;

import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.fw.service.provider.NodePushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;

import java.io.UnsupportedEncodingException;

public final class Convert {
	private Convert() {}
	
	/**
	 * The argument must be a PublishableMessage at runtime, otherwise the cast throws
	 * ClassCastException.
	 */
	public static PushMessage toPushMessage(Publishable pm) {
		return toPushMessage((PublishableMessage)pm);
	}
	
	public static PushMessage toPushMessage(PublishableMessage pm) {
		PushMessage pushMessage = new PushMessage();
		// The message type becomes the topic type and the message id becomes the topic id; each
		// message string becomes one data entry.
		pushMessage.setTopicType(pm.getMessageType());
		pushMessage.setTopicId(pm.getMessageId());
		for(String message : pm.getMessages()) {
			pushMessage.addData(message);
		}
		return pushMessage;
	}
	
	public static PublishableMessage toPublishableMessage(PushMessage pm) {
		return new PublishableMessage(pm);
	}
	
	public static XPMessage toXPMessage(PushMessage pm) {
		return toXPMessage(toPublishableMessage(pm));
	}
	
	/**
	 * Only the XPMessageData returned by getData is carried over; no other field of the
	 * publishable message is copied.
	 */
	public static XPMessage toXPMessage(PublishableMessage pm) {
		XPMessageData data = pm.getData();
		XPMessage xpm = new XPMessage();
		xpm.addData(data);
		
		return xpm;
	}
	
	public static NodePushMessage convertXPMessageDataToNodePushMessage(XPMessageData data) {
		NodePushMessage nodeMessage = new NodePushMessage();
		
		nodeMessage.setActionType(data.getAction().name());
		
		try {
			nodeMessage.setCharsetName(data.getCharsetName());
		} catch (UnsupportedEncodingException ignore) {	}
		
		// A null message id is skipped, so the id setter is not called with null.
		String msgId = data.getMessageId();
		if(msgId != null) {
			nodeMessage.setMessageId(msgId);
		}
		
		nodeMessage.setTopicId(data.getTopicId());
		nodeMessage.setTopicType(data.getTopicType());
		nodeMessage.setFromNodeID(data.getNodeID());
		
		for(String data_s : data.getFields()) {
			nodeMessage.addData(data_s);
		}
		
		return nodeMessage;
	}
	
	public static XPMessageData convertNodePushMessageToXPMessageData(NodePushMessage nodeMessage) {
		XPMessageData data = new XPMessageData();
		
		data.setAction(nodeMessage.getActionType());
		data.setCharsetName(nodeMessage.getCharsetName());
		
		String msgId = nodeMessage.getMessageId();
		if(msgId != null) {
			data.setMessageId(msgId);
		}
		
		data.setTopicId(nodeMessage.getTopicId());
		data.setTopicType(nodeMessage.getTopicType());
		data.setNodeID(nodeMessage.getFromNodeID());
		
		// Each byte array is decoded with the node message's charset. An array that raises
		// UnsupportedEncodingException adds no field, so the result can hold fewer fields than the
		// input.
		for(byte[] data_b : nodeMessage.getValueBytesList()) {
			try {
				data.addField(new String(data_b, nodeMessage.getCharsetName()));
			} catch (UnsupportedEncodingException ignore) {	}
		}
		
		data.compile();
		
		return data;
	}
	
	public static MobileNotification toMobileNotification(PublishableMessage pm) {
		MobileNotification mn = new MobileNotification();
		// The message type is used as the OS and the message id as the device token.
		mn.setOs(pm.getMessageType());
		mn.setDeviceToken(pm.getMessageId());
		
		for(String message : pm.getMessages()) {
			// Splits on the first '=' only: "title=a=b" gives key "title" and value "a=b", while
			// "badge" with no '=' gives key "badge" and an empty value.
			String[] messages = message.split("=", 2);
			mn.addData(messages[0], messages.length > 1 ? messages[1] : "");
		}
		
		return mn;
	}
}
