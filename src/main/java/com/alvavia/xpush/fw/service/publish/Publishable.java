/*
 * Marks a message as carrying a settable type and identifier.
 */
package com.alvavia.xpush.fw.service.publish;

public interface Publishable{
	void setMessageType(String messageType);

	String getMessageType();

	void setMessageId(String id);

	String getMessageId();
}
