/*
 * Contract for a connector that sends a Notification or a NotificationMultiApp and reports the
 * outcome as a GcmResultSet. It is configured with an API key, a badge flag, a logger, a
 * notification history manager and an array of InfoFcmService.
 */
package com.alvavia.xpush.service.notification.connector;

import com.alvavia.xpush.service.notification.InfoFcmService;
import com.alvavia.xpush.service.notification.NotificationHistoryManager;
import com.alvavia.xpush.service.notification.type.GcmResultSet;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;

import jp.ossc.nimbus.service.log.Logger;

public interface GcmConnector {
	public GcmResultSet send(Notification msg);
	public GcmResultSet send(NotificationMultiApp msg);
	
	public String getApikey();
	public void setApikey(String apikey);

	public boolean getBadge();
	public void setBadge(boolean badge);

	public Logger getLogger();
	public void setLogger(Logger logger);

	public NotificationHistoryManager getNotificationHistoryManager();
	public void setNotificationHistoryManager(
			NotificationHistoryManager notificationHistoryManager);

	public void setInfoFcmService(InfoFcmService[] infoFcmService);

}
