/*
 * Holds one parsed server reply: the raw 10-byte header and the body, the error code, success
 * flag, session id or error message, and any response messages. Setters are package-private, so
 * only code in this package, such as PushMessageProvider, fills it in.
 */
package com.alvavia.xpush.api;

import com.alvavia.xpush.fw.service.provider.ResponsePushMessage;

import java.util.ArrayList;

public class PushResponse {
	private byte[] header;
	private byte[] body;
	private String action;
	private String message;
	private String sessionId;
	private String errorCode;
	private boolean isSucceed;
	
	private ArrayList<ResponsePushMessage> messageList = null;
	
	@Override
	public String toString() {
		return "PushResponse [action=" + action + ", message=" + message
				+ ", sessionId=" + sessionId + ", errorCode=" + errorCode
				+ ", isSucceed=" + isSucceed + "]";
	}
	public byte[] getHeader() {
		return header;
	}
	void setHeader(byte[] header) {
		this.header = header;
	}
	public byte[] getBody() {
		return body;
	}
	void setBody(byte[] body) {
		this.body = body;
	}
	public int getBodysize() {
		// Throws NullPointerException until a body has been set.
		return body.length;
	}
	public String getAction() {
		return action;
	}
	void setAction(String action) {
		this.action = action;
	}
	public String getMessage() {
		return message;
	}
	void setMessage(String message) {
		this.message = message;
	}
	public boolean isSucceed() {
		return isSucceed;
	}
	void setSucceed(boolean isSucceed) {
		this.isSucceed = isSucceed;
	}
	public String getSessionId() {
		return sessionId;
	}
	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getErrorCode() {
		return errorCode;
	}
	void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	void addMessage(ResponsePushMessage responsePushMessage){
		this.getMessageList().add(responsePushMessage);
	}
	
	private ArrayList<ResponsePushMessage> getMessageList(){
		// Created on first use, so getMessages returns an empty array rather than null when
		// nothing was added.
		if (this.messageList == null) {
			this.messageList = new ArrayList<ResponsePushMessage>();
		}
		return this.messageList;
	}
	
	public ResponsePushMessage[] getMessages(){
		ArrayList<ResponsePushMessage> list = this.getMessageList();
		return list.toArray(new ResponsePushMessage[list.size()]);
	}
	
	// 첫 번째 응답 메시지를 반환
	public ResponsePushMessage getResponseMessage() {
		// Throws IndexOutOfBoundsException when the reply carried no topic, data and message-id
		// triple.
		return this.getMessageList().get(0);
	}
}
