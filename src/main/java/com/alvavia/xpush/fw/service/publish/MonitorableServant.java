/*
 * Exposes a servant's address information and its user's profile for monitoring.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.service.auth.UserProfile;

public interface MonitorableServant{

	public String getIpInfo();
	public String getAllIpInfo();
	public UserProfile getUserProfile();
}
