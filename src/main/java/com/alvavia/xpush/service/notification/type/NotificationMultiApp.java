/*
 * Holds one push notification aimed at several apps: message id, action, topic, device ids kept
 * both as a list and as an id-to-value map, and a NotificationPayload that carries the wire data.
 * Setting the action, message text or topic also writes into the payload, and getTopic reads back
 * from the payload params. The payload is created lazily on first access. clone gives each copy
 * its own device map while the list and payload stay shared.
 */
package com.alvavia.xpush.service.notification.type;

import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMultiApp implements Notifiable, Cloneable {
	private String messageId;
	
	private Topic topic;
	
	private Constants.Action action;
	
	private List<String> deviceIdList;
	
	private HashMap<String,String> deviceIdMap;
	
	private NotificationPayload payload;
	
	public NotificationMultiApp() {
		
	}
	
	/**
	 * Copies message id and action from the message data, then joins every part from getMessages
	 * with no separator into the payload message, e.g. parts "ab" and "cd" give "abcd" and no
	 * parts give an empty string; topic and device ids are left unset.
	 */
	public NotificationMultiApp(PublishableMessage pm) {
		this.setMessageId(pm.getData().getMessageId());
		this.setAction(pm.getData().getAction());
		
		String message = "";
		for(String m : pm.getMessages()) {
			message = message.concat(m);
		}
		this.setMessage(message);
	}
	

	/**
	 * Shallow copy from Object.clone, except the device map, which becomes a fresh HashMap copy
	 * (empty if this one had none); the device list and payload remain shared with the original,
	 * so editing the clone's payload changes both.
	 */
	@Override
	public NotificationMultiApp clone() {
		NotificationMultiApp obj = null;
		try {
			obj = (NotificationMultiApp)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		obj.deviceIdMap=new HashMap();
		if(this.deviceIdMap != null)
			obj.deviceIdMap = (HashMap)this.deviceIdMap.clone();
		return obj;
	}
	
	public NotificationMultiApp duplicate() {
		return this.clone();
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Constants.Action getAction() {
		return action;
	}

	public void setAction(Constants.Action action) {
		// Mirrors the action into the payload command as its toString form, so action must be
		// non-null.
		getPayload().setCommand(action.toString());
		this.action = action;
	}

	public boolean addDeviceID(String deviceID) {
		return getDeviceIdList().add(deviceID);
	}

	public boolean addDeviceIDs(String[] deviceIDs) {
		return getDeviceIdList().addAll(Arrays.asList(deviceIDs));
	}

	/**
	 * Merges rather than replaces: existing entries are kept and same-key entries are overwritten.
	 */
	public void addDeviceIDsMultiApp(Map deviceIDs) {
		if(this.deviceIdMap == null)
			this.deviceIdMap = new HashMap();
		
		this.deviceIdMap.putAll(deviceIDs);
	}	
	
	/**
	 * Returns the live map, or null on a new instance that never had ids merged.
	 */
	public Map getDeviceIDs() {
		return this.getDeviceIdMap();
	}
	
	/**
	 * Merges into the current map through addDeviceIDsMultiApp instead of replacing it.
	 */
	public void setDeviceIDs(Map deviceIDs) {
		this.addDeviceIDsMultiApp(deviceIDs);
	}
	
	public String getMessage() {
		return getPayload().getMessage();
	}

	public void setMessage(String message) {
		getPayload().setMessage(message);
	}

	public NotificationPayload getPayload() {
		if(this.payload==null)
			this.payload=new NotificationPayload();
		
		return payload;
	}

	public void setPayload(NotificationPayload payload) {
		this.payload = payload;
	}

	public List<String> getDeviceIdList() {
		if(this.deviceIdList == null) {
			deviceIdList = new ArrayList<>();
		}
		return deviceIdList;
	}

	public void setDeviceIdList(List<String> deviceIdList) {
		this.deviceIdList = deviceIdList;
	}
	
	
	/**
	 * Rebuilt on every call from the two payload params, so setTopic shows up here only through
	 * the payload; the topic field itself is read only by equals, hashCode and toString.
	 */
	public Topic getTopic() {
		String topicType = (String)getPayload().getParam(NotificationPayload.TOPIC_TYPE);
		String topicId = (String)getPayload().getParam(NotificationPayload.TOPIC_ID);
		
		Topic topic = new Topic(topicType, topicId);

		return topic;
	}

	/**
	 * Adds both topic keys as payload params: on a fresh payload nParam goes from 0 to 2, while
	 * setting a topic again keeps it at 2 because the keys already exist.
	 */
	public void setTopic(Topic topic) {
		this.topic = topic;
		getPayload().addParam(NotificationPayload.TOPIC_TYPE, topic.getType());
		getPayload().addParam(NotificationPayload.TOPIC_ID, topic.getId());
	}

	/**
	 * Covers action, device list, message id, payload and topic; the device map is left out,
	 * matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((deviceIdList == null) ? 0 : deviceIdList.hashCode());
		result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
		result = prime * result + ((payload == null) ? 0 : payload.hashCode());
		result = prime * result + ((topic == null) ? 0 : topic.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificationMultiApp other = (NotificationMultiApp) obj;
		if (action != other.action)
			return false;
		if (deviceIdList == null) {
			if (other.deviceIdList != null)
				return false;
		} else if (!deviceIdList.equals(other.deviceIdList))
			return false;
		if (messageId == null) {
			if (other.messageId != null)
				return false;
		} else if (!messageId.equals(other.messageId))
			return false;
		if (payload == null) {
			if (other.payload != null)
				return false;
		} else if (!payload.equals(other.payload))
			return false;
		if (topic == null) {
			if (other.topic != null)
				return false;
		} else if (!topic.equals(other.topic))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Notification [messageId=" + messageId + ", topic=" + topic + ", action=" + action + ", payload="
				+ payload + "]";
	}

	public Map getDeviceIdMap() {
		return this.deviceIdMap;
	}
}
