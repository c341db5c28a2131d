/*
 * A PushMessage that also carries a message id and the id of the node it came from, both plain
 * settable fields.
 */
package com.alvavia.xpush.fw.service.provider;

import java.io.Serializable;

public class NodePushMessage extends PushMessage implements Serializable {
	private static final long serialVersionUID = 2143448674160701412L;

	private String messageId;
	private String fromNodeID;
	
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getFromNodeID() {
		return fromNodeID;
	}

	public void setFromNodeID(String fromNodeID) {
		this.fromNodeID = fromNodeID;
	}

	/**
	 * The text lists the two added fields together with the inherited action type, topic, value
	 * list, charset and send time.
	 */
	public String toString() {
		return "NodePushMessage [fromNodeID=" + fromNodeID + ", actionType=" + actionType + ", messageId=" + messageId + ", topicType ="
				+ topicType + ", topicId=" + topicId + ", valueBytesList=" + toStringValueList() + ", charsetName=" + charsetName + ", sendMilisec="
				+ sendMilisec + "]";
	}
}
