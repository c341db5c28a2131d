/*
 * Builds publish containers, optionally bound to a given PublishProtocol.
 */
package com.alvavia.xpush.fw.service.publish;

public interface PublishContainerFactory{
	PublishContainer createContainer() throws Exception;

	PublishContainer createContainer(PublishProtocol op) throws Exception;
}
