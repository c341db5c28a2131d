/*
 * Contract for a connector that sends a Notification or a NotificationMultiApp and reports the
 * outcome as an ApnsResultSet. Every other member is a configuration property: the keystore with
 * its password and type, the production and badge flags, the sound, the logger, the notification
 * history manager and an array of InfoApnsService.
 */
package com.alvavia.xpush.service.notification.connector;

import com.alvavia.xpush.service.notification.InfoApnsService;
import com.alvavia.xpush.service.notification.NotificationHistoryManager;
import com.alvavia.xpush.service.notification.type.ApnsResultSet;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;

import jp.ossc.nimbus.service.log.Logger;

public interface ApnsConnector {

	public abstract ApnsResultSet send(Notification msg);

	public abstract ApnsResultSet send(NotificationMultiApp msg);

	/**
	 * The keystore is typed as Object, so the forms it accepts are up to the implementation.
	 */
	public abstract Object getKeystore();

	public abstract void setKeystore(Object keystore);

	public abstract String getPassword() ;

	public abstract void setPassword(String password) ;

	public abstract String getKeystoreType();

	public abstract void setKeystoreType(String keystoreType);

	public abstract NotificationHistoryManager getNotificationHistoryManager() ;

	public abstract void setNotificationHistoryManager(
			NotificationHistoryManager notificationHistoryManager) ;

	public abstract boolean getProduction();

	public abstract void setProduction(boolean production);

	public abstract boolean getBadge();

	public abstract void setBadge(boolean badge);

	public abstract String getSound();

	public abstract void setSound(String sound);

	public abstract Logger getLogger();

	public abstract void setLogger(Logger logger);

	public abstract void setInfoApnsService(InfoApnsService[] infoApnsServices);

}
