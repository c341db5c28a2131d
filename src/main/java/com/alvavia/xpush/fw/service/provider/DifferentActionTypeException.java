/*
 * Checked exception raised when a PushMessage's action type does not match the action type of the
 * PushMessageSet that holds it.
 */
package com.alvavia.xpush.fw.service.provider;

public class DifferentActionTypeException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private String messageActionType;
	private String messageSetActionType;
	
	public DifferentActionTypeException(String messageActionType, String messageSetActionType) {
		// No message is passed to the superclass; getMessage builds the text from the two stored
		// types instead.
		super();
		this.messageActionType = messageActionType;
		this.messageSetActionType = messageSetActionType;
	}
	
	@Override
	public String getMessage() {
		// For example, types "A" and "B" give the fixed sentence, then a new line, then
		// "PushMessage.actionType=A, PushMessageSet.actionType=B".
		return String.format("%s \nPushMessage.actionType=%s, PushMessageSet.actionType=%s", "PushMessage has different action type with PushMessageSet", messageActionType, messageSetActionType);
	}

}
