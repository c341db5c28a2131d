/*
 * Attributes exposed through JMX by XpushProviderService: servant count and per-servant data.
 */
package com.alvavia.xpush.service.provider;

import java.util.List;

public interface XpushProviderServiceMBean {
	
	public int getProviderCount();
	
	public List getProviderData();

}
