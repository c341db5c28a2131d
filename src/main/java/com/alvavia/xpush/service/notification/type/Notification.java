/*
 * Describes one push to send: message id, action, target device IDs and a payload that holds the
 * message text, command and topic parameters. The constructor from a PublishableMessage copies the
 * id and action and joins its message parts into the payload. The payload is created on first
 * access and is written to by setAction, setMessage and setTopic. clone gives a copy with its own
 * device list but the same payload object.
 */
package com.alvavia.xpush.service.notification.type;

import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Notification implements Notifiable, Cloneable {
    private String messageId;
    /**
     * Kept for equals, hashCode and toString; getTopic does not read this field.
     */
    private Topic topic;
    private Constants.Action action;
    private List<String> deviceIdList;
    private NotificationPayload payload;

    public Notification() {
    }

    /**
     * Message parts are joined in order with nothing between them, so ["ab", "cd"] becomes "abcd".
     */
    public Notification(PublishableMessage publishableMessage) {
        this.setMessageId(publishableMessage.getData().getMessageId());
        // setAction also writes the command into the payload, creating the payload if needed.
        this.setAction(publishableMessage.getData().getAction());

        String separator = "";
        for (String str : publishableMessage.getMessages()) {
            separator = separator.concat(str);
        }

        this.setMessage(separator);
    }

    /**
     * super.clone is shallow, so the clone shares payload and topic with the original. Only the
     * device list is rebuilt as a new list, so adding IDs to the clone leaves the original
     * untouched.
     */
    @Override
    public Notification clone() {
        Notification notification = null;
        try {
            notification = (Notification) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        notification.setDeviceIDs(this.getDeviceIDs());
        return notification;
    }

    public Notification duplicate() {
        return clone();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Constants.Action getAction() {
        return this.action;
    }

    public void setAction(Constants.Action action) {
        // A null action throws NullPointerException here, before the field is set.
        this.getPayload().setCommand(action.toString());
        this.action = action;
    }

    public boolean addDeviceID(String deviceId) {
        return getDeviceIdList().add(deviceId);
    }

    public boolean addDeviceIDs(String[] deviceIds) {
        return getDeviceIdList().addAll(Arrays.asList(deviceIds));
    }

    public String[] getDeviceIDs() {
        return getDeviceIdList().toArray(new String[getDeviceIdList().size()]);
    }

    /**
     * Copies into a new ArrayList because Arrays.asList gives a fixed-size list that would reject
     * later addDeviceID calls.
     */
    public void setDeviceIDs(String[] deviceIds) {
        setDeviceIdList(new ArrayList<String>(Arrays.asList(deviceIds)));
    }

    public String getMessage() {
        return getPayload().getMessage();
    }

    public void setMessage(String messages) {
        getPayload().setMessage(messages);
    }


    public NotificationPayload getPayload() {
        if(payload == null) payload = new NotificationPayload();
        return payload;
    }

    public void setPayload(NotificationPayload payload) {
        this.payload = payload;
    }

    /**
     * Created on demand, so addDeviceID works on a new Notification.
     */
    public List<String> getDeviceIdList() {
        if(deviceIdList == null) deviceIdList = new ArrayList<String>();
        return deviceIdList;
    }

    public void setDeviceIdList(List<String> deviceIds) {
        this.deviceIdList = deviceIds;
    }

    /**
     * Builds a new Topic from the payload's topicType and topicId params on every call; if
     * setTopic was never called, both come from getParam with keys never set.
     */
    public Topic getTopic() {
        String topicType = this.getPayload().getParam("topicType");
        String topicId = this.getPayload().getParam("topicId");
        return new Topic(topicType, topicId);
    }

    /**
     * Writes the topic both to the field and to the payload params, so it reaches devices through
     * the payload.
     */
    public void setTopic(Topic topic) {
        this.topic = topic;
        this.getPayload().addParam("topicType", topic.getType());
        this.getPayload().addParam("topicId", topic.getId());
    }

    /**
     * Uses the raw fields, so a payload never touched (null) hashes differently from an empty one
     * made by getPayload.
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

    /**
     * Compares the raw fields as hashCode does, so a null payload and an empty created payload are
     * not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Notification other = (Notification) obj;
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

    /**
     * The device ID list is left out of the string.
     */
    @Override
    public String toString() {
        return "Notification [messageId=" + messageId + ", topic=" + topic + ", action=" + action + ", payload=" + payload
                + "]";
    }

}
