/*
 * Lets a publish container be given the MessageFormatter it uses.
 */
package com.alvavia.xpush.fw.service.publish;

public interface MessageFormatablePublishContainer {

	
	public void setMessageFormatter(MessageFormatter formatter);
}
