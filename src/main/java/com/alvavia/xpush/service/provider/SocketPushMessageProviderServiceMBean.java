/*
 * Read-only attributes the platform MBean server exposes for the provider service under
 * X-PUSH:name=provider.
 */
package com.alvavia.xpush.service.provider;

import java.util.ArrayList;

public interface SocketPushMessageProviderServiceMBean{
	public String getProviderAddress();
	public int getPort();
	public int getProviderNumber();
	public ArrayList<String> getConnectProviderList();
}
