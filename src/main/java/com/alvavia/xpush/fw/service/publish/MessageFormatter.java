/*
 * Declares the conversion of a byte-array message list for one user, app and service.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.service.auth.UserProfile;

import java.util.List;

public interface MessageFormatter {

	public List<byte[]> format(UserProfile user, String appId,String serviceId, List<byte[]> messages);
}
