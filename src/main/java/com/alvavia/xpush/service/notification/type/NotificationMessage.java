/*
 * Carries what is needed to turn GCM and APNs results into push logs: target devices, the platform
 * message object, the message text, topic, id and custom log params. Data accepts only a javapns
 * Payload or a GCM Message. duplicate copies just the text and data, while clone keeps every field
 * and rebuilds only the device lists. The device, device ID and param lists are created only by
 * their add or set methods, so their getters can fail or return null before that.
 */
package com.alvavia.xpush.service.notification.type;

import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.gcm.server.Message;
import com.alvavia.xpush.message.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javapns.notification.Payload;

import org.json.JSONObject;

/*
 * Gcm과 Apns의 결과를 분석해서 푸시 로그를 생성하는데 필요한 정보를 담은 객체.
 */
public class NotificationMessage implements Cloneable {
	private List<Device> devices;
	private List<String> deviceIDs;
	private Object data;
	private String message;
	private Topic topic;
	private String messageId;

	/**
	 * Custom parameter 정보들중 분석/로그 등의 용도로 사용.
	 *
	 */
	private String prefix;
	private String postfix;
	private List<String> paramList;
	/**
	 * Retry 등의 후처리를 위한 data. Payload에 넣는 실제 데이터에는 세팅하지 않음.
	 *
	 */
	private JSONObject jsonData;

	public NotificationMessage() {
	}

	/**
	 * Fills topic type and id through the Topic created on demand. The message parts are joined in
	 * order with no separator. Action is not copied.
	 */
	public NotificationMessage(PublishableMessage publishableMessage) {
		this.setTopicType(publishableMessage.getData().getTopicType());
		this.setTopicId(publishableMessage.getData().getTopicId());
		this.setMessageId(publishableMessage.getData().getMessageId());

		String separator = "";
		for(String str : publishableMessage.getMessages()) {
			separator = separator.concat(str);
		}
		this.setMessage(separator);
	}

	/**
	 * Carries over only message and data; the data object is shared, not copied. The null check is
	 * needed because setData throws on null.
	 */
	public static final NotificationMessage duplicate(NotificationMessage notiMessage) {
		NotificationMessage duplicatedNotiMessage = new NotificationMessage();
		duplicatedNotiMessage.setMessage(notiMessage.getMessage());
		if (notiMessage.getData() != null) {
			duplicatedNotiMessage.setData(notiMessage.getData());
		}
		return duplicatedNotiMessage;
	}

	/**
	 * Instance form of the static duplicate, with the same copy rules.
	 */
	public NotificationMessage duplicate() {
		NotificationMessage duplicatedNotiMessage = new NotificationMessage();
		duplicatedNotiMessage.setMessage(getMessage());
		if (getData() != null) {
			duplicatedNotiMessage.setData(getData());
		}
		return duplicatedNotiMessage;
	}

	/**
	 * super.clone is shallow, so topic, paramList and jsonData stay shared with the original.
	 * deviceIDs and devices are rebuilt as new lists, and data is set again with the same
	 * reference.
	 */
	@Override
	public NotificationMessage clone() {
		NotificationMessage message = null;
		try {
			message = (NotificationMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// The guards are needed because getDeviceIDs and getDevices throw on a null list.
		if (this.deviceIDs != null)
			message.setDeviceIDs(this.getDeviceIDs());
		if (this.devices != null)
			message.setDevices(this.getDevices());
		if (this.data != null)
			message.setData(this.getData());
		return message;
	}

	public boolean addDevice(Device device) {
		if (devices == null)
			devices = new ArrayList<Device>();
		return devices.add(device);
	}

	public boolean addDevices(Device[] devices) {
		if (this.devices == null)
			this.devices = new ArrayList<Device>();
		return this.devices.addAll(Arrays.asList(devices));
	}

	/**
	 * Throws NullPointerException if no device was ever added or set.
	 */
	public Device[] getDevices() {
		return devices.toArray(new Device[] {});
	}

	public void setDevices(Device[] devices) {
		this.devices = new ArrayList<Device>(Arrays.asList(devices));
	}

	public boolean addDeviceID(String deviceId) {
		if (deviceIDs == null)
			deviceIDs = new ArrayList<String>();
		return deviceIDs.add(deviceId);
	}

	/**
	 * Throws NullPointerException before any addDeviceID or setDeviceIDs call.
	 */
	public String[] getDeviceIDs() {
		return deviceIDs.toArray(new String[] {});
	}

	public void setDeviceIDs(String[] deviceIds) {
		this.deviceIDs = new ArrayList<String>(Arrays.asList(deviceIds));
	}

	public Object getData() {
		return data;
	}

	/**
	 * Android : Message, iOS : Payload
	 * 
	 * @param data
	 */
	public void setData(Object data) {
		// Only Payload or Message is accepted; anything else, null included, throws
		// IllegalArgumentException and leaves the current data unchanged.
		if (data instanceof Payload) {
		} else if (data instanceof Message) {
		} else {
			throw new IllegalArgumentException("");
		}

		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	/**
	 * This is the only method that creates paramList, so getParamList returns null and both
	 * removeParam forms throw until a param is added or a list is set.
	 */
	public boolean addParam(String param) {
		if (paramList == null) {
			paramList = new ArrayList<String>();
		}
		return paramList.add(param);
	}

	public List<String> getParamList() {
		return paramList;
	}

	public void setParamList(List<String> params) {
		this.paramList = params;
	}

	/**
	 * Removes by position; a String argument picks the removeParam(Object) overload, which removes
	 * by value.
	 */
	public String removeParam(int index) {
		return paramList.remove(index);
	}

	public boolean removeParam(Object o) {
		return paramList.remove(o);
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Two messages are equal when their data objects are equal or both null; message text,
	 * devices, topic and id are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NotificationMessage other = (NotificationMessage) obj;
		if (data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!data.equals(other.data)) {
			return false;
		}
		return true;
	}

	/**
	 * Creating the Topic on demand lets setTopicType and setTopicId work on a new instance, and
	 * after setTopic(null) as well.
	 */
	public Topic getTopic() {
		if (topic == null) topic = new Topic();
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public String getTopicType() {
		return getTopic().getType();
	}

	public void setTopicType(String topicType) {
		getTopic().setType(topicType);
	}

	public String getTopicId() {
		return getTopic().getId();
	}

	public void setTopicId(String topicId) {
		getTopic().setId(topicId);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
