/*
 * Groups PublishableMessages that share one message type and id so they can be published as a
 * single Publishable. The first accepted message fixes the set's type and id, and later messages
 * with a different type or id are dropped silently. The setters change that filter directly.
 * Elapsed time is tracked the same way as for a single message, and a debug string listing each
 * message's values is cached.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.service.monitor.TimeCheckable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ossc.nimbus.service.log.Logger;

public class PublishableMessageSet implements Publishable, TimeCheckable {

	protected List<PublishableMessage> messages = new ArrayList<PublishableMessage>();
	protected String messageType;
	protected String messageId;

	private long startTime;
	private long endTime;

	private String debugString = new String();

	public PublishableMessageSet() {
	}

	/**
	 * 메시지를 추가한다.
	 * 
	 * @param messages
	 *            메시지
	 */
	public void addMessage(PublishableMessage[] messages) {
		// A null array is ignored, and null elements are skipped by the single-message overload.
		if (messages == null) {
			return;
		}

		for (int i = 0; i < messages.length; i++) {
			addMessage(messages[i]);
		}
	}

	/**
	 * 메시지를 추가한다.
	 * 
	 * @param message
	 *            메시지
	 */
	public void addMessage(PublishableMessage message) {
		if (message == null) {
			return;
		}
		// For example, after adding (type A, id 1), adding (A, 2) returns here with no change. A
		// null type or id on the set accepts any value, and the next accepted message then
		// overwrites it.
		if (messageType != null && !messageType.equals(message.getMessageType())) {
			return;
		}
		if (messageId != null && !messageId.equals(message.getMessageId())) {
			return;
		}

		messageType = message.getMessageType();
		messageId = message.getMessageId();
		messages.add(message);
	}

	/**
	 * 設定された全てのメッセージを取得する。
	 * 
	 * @return Publishable[] すべてのメッセージ
	 */
	public PublishableMessage[] getPublishableMessages() {
		// Each call returns a new array, but its elements are the stored messages, not copies.
		PublishableMessage[] msgs = new PublishableMessage[messages.size()];
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = (PublishableMessage) messages.get(i);
		}
		return msgs;
	}

	/**
	 * Each message is duplicated, and the type, id and timing are copied. The debug cache is not
	 * copied, so the copy rebuilds it on first request.
	 */
	public PublishableMessageSet duplicate() {
		PublishableMessageSet copyMessageSet = new PublishableMessageSet();
		copyMessageSet.messageType = messageType;
		copyMessageSet.messageId = messageId;
		for (Iterator<PublishableMessage> it = messages.iterator(); it.hasNext();) {
			copyMessageSet.messages.add(((PublishableMessage) it.next()).duplicate());
		}
		copyMessageSet.startTime = startTime;
		copyMessageSet.endTime = endTime;

		return copyMessageSet;
	}

	/**
	 * 格納して居るメッセージの大きさを返す。
	 * 
	 * @return int 格納して居るメッセージの數
	 */
	public int size() {
		return messages.size();
	}

	/**
	 * メッセージ識別用IDを設定する。
	 * 
	 * @param String
	 *            メッセージID
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * メッセージ識別用IDを獲得する。
	 * 
	 * @return String メッセージID
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * メッセージタイプを設定する。
	 * 
	 * @param String
	 *            メッセージタイプ
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * メッセージタイプを取得する。
	 * 
	 * @return String メッセージタイプ
	 */
	public String getMessageType() {
		return messageType;
	}

	private String newDebugString() {
	    StringBuffer buf = new StringBuffer();
	    // Produces text such as messageType=A, messageId=1, values = ['x', 'y'], ['z'], with one
	    // bracketed group per message.
	    buf.append("messageType=").append(messageType)
	            .append(", messageId=").append(messageId)
	            .append(", values = ");
	    for(int i=0; i<messages.size(); i++){
	        if(i != 0){
	            buf.append(", ");
	        }
	        List<String> mStringList = messages.get(i).getMessages();
	        buf.append("[");
	        for(int j = 0; j < mStringList.size(); j++){
	            if(j !=0) {
	                buf.append(", ");
	            }
	            buf.append("'").append(mStringList.get(j)).append("'");
	        }
	        buf.append("]");        
	    }
	    return buf.toString();
	}
	
	/**
	 * Built once; messages added or setters called afterwards do not change the returned text.
	 */
	public String getDebugString() {
		synchronized (debugString) {
			if (debugString.length() <= 0) {
				debugString = newDebugString();
			}
		}
		return debugString;
	}

	public String getDebugString(Logger logger) {
		if (logger.isWrite("DEBUG") == false && logger.isDebugWrite() == false) {
			return new String();
		}
		return getDebugString();
	}

	public void startTimeCheck() {
		startTime = System.currentTimeMillis();
	}

	public void finishTimeCheck() {
		endTime = System.currentTimeMillis();
	}

	/**
	 * Follows the same rule as a single message: an unfinished check ends at the current time, and
	 * a missing start leaves the start at 0.
	 */
	public long getCheckedTime() {
		if (endTime == 0) {
			finishTimeCheck();
		}
		return endTime - startTime;
	}
}
