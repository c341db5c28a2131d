/*
 * Sends one notification to iOS devices through the javapns library and collects one ApnsResult
 * per pushed notification. send converts the notification to a complex payload, pushes it with the
 * stored keystore, password and production flag, and tags each result with the notification's
 * message id. If any result reports InvalidToken, send then queries the APNS feedback service with
 * the same credentials and lists the returned tokens as inactive in the result set. Keystore and
 * password must be set before sending.
 */
package com.alvavia.xpush.service.notification.connector;

import com.alvavia.xpush.apns.type.StatusCode;
import com.alvavia.xpush.service.notification.InfoApnsService;
import com.alvavia.xpush.service.notification.NotificationHistoryManager;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.ApnsResultSet;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.notification.type.NotificationPayload;
import com.alvavia.xpush.service.notification.type.UserParam;

import java.util.Arrays;
import java.util.List;

import javapns.Push;
import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import javapns.devices.Device;
import javapns.notification.Payload;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;

import jp.ossc.nimbus.service.log.Logger;

import org.json.JSONException;

public class JavapnsConnector implements ApnsConnector {
	/**
	 * Passed unchanged to javapns on every push and feedback call, so it must be of a type javapns
	 * accepts as a keystore.
	 */
	private Object keystore;
	private String password;
	private boolean production;
	private boolean badge;
	private String sound = "default";
	private Logger logger;
	private NotificationHistoryManager notificationHistoryManager;

	@Override
	public ApnsResultSet send(Notification notification) {
		PushNotificationPayload payload = null;
		try {
			payload = convertToPayload(notification);
			getLogger().write("TRACE", getClass().getSimpleName() + ": convert " + notification + " to " + payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String[] deviceTokens = notification.getDeviceIDs();
		// sendPayload wraps connection and keystore failures in IllegalStateException, so those
		// propagate out of send and no result set is returned.
		PushedNotification[] results = sendPayload(payload, production, deviceTokens);
		getLogger().write("TRACE", getClass().getSimpleName() + ": send " + payload + " to APNS");
		ApnsResultSet apnsResultSet = new ApnsResultSet();
		// Feedback is fetched at most once per send, after all results are read, and only when at
		// least one token was rejected as invalid.
		boolean checkFeedback = false;
		for (PushedNotification r : results) {
			ApnsResult apnsResult = ApnsResult.fromPushedNotification(r);
			if (apnsResult.getStatusCode().equals(StatusCode.InvalidToken)) {
				checkFeedback = true;
			}
			apnsResult.setMessageId(notification.getMessageId());
			apnsResultSet.addApnsResult(apnsResult);
			getLogger().write("TRACE",
				getClass().getSimpleName() + ": " + apnsResult + "is a result of a " + payload);
		}
		if (checkFeedback) {
			// checkFeedback returns an empty array when the query fails, so the result set then
			// holds only the per-notification results.
			Device[] inactiveDevices = checkFeedback();
			getLogger().write("TRACE", getClass().getSimpleName() + ": " + Arrays.toString(inactiveDevices));
			for (Device inactiveDevice : inactiveDevices) {
				apnsResultSet.addInactiveDevicetoken(inactiveDevice.getToken());
			}
		}
		return apnsResultSet;
	}
	
    /**
     * @param p payload
     * @param production is production server
     * @param deviceTokenOrDevices device token list
     */
    public PushedNotification[] sendPayload(Payload p, boolean production, Object deviceTokenOrDevices) {
        List<PushedNotification> r = null;
        try {
            // deviceTokenOrDevices is handed to Push.payload as given; send passes a String array
            // of tokens.
            r = Push.payload(p, keystore, password, production, deviceTokenOrDevices);
        } catch (CommunicationException e) {
			throw new IllegalStateException(e);
		} catch (KeystoreException e) {
			throw new IllegalStateException(e);
		}
        // The list is copied into an array in the order javapns returned the results.
        return (PushedNotification[])r.toArray(new PushedNotification[0]);
    }

    /**
     * @return feedback devices
     */
    public Device[] checkFeedback() {
    	// ds stays null when a CommunicationException or KeystoreException is caught; the trace is
    	// printed and the return below turns null into an empty array.
    	List<Device> ds = null;
		try {
			ds = Push.feedback(keystore, password, production);
		} catch (CommunicationException e) {
			e.printStackTrace();
		} catch (KeystoreException e) {
			e.printStackTrace();
		}
        return ds == null ? new Device[0] : (Device[])ds.toArray(new Device[0]);
    }

    /**
     * XPush Notification to ApnsPayload
     * @param notification
     * @return ApnsPayload
     * @throws JSONException 
     */
	public PushNotificationPayload convertToPayload(Notification notification) throws JSONException {
		NotificationPayload p = notification.getPayload();
		PushNotificationPayload payload = PushNotificationPayload.complex();

		payload.addAlert(p.getMessage());
		// The badge is fixed at 1 and the alert is the message text, which is also copied into the
		// custom "message" key along with the four other fixed fields and every user param.
		payload.addBadge(1);
		payload.addCustomDictionary("cmd", p.getCommand());
		payload.addCustomDictionary("nParam", p.getNParam());
		payload.addCustomDictionary("prefix", p.getPrefix());
		payload.addCustomDictionary("message", p.getMessage());
		payload.addCustomDictionary("postfix", p.getPostfix());
		for (UserParam v : p.getParams()) {
			payload.addCustomDictionary(v.getKey(), v.getValue());
		}
		return payload;
	}

	@Override
	public Object getKeystore() {
		return keystore;
	}

	@Override
	public void setKeystore(Object keystore) {
		this.keystore = keystore;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getKeystoreType() {
		return null;
	}

	@Override
	public void setKeystoreType(String keystoreType) {
	}

	@Override
	public boolean getProduction() {
		return production;
	}

	@Override
	public void setProduction(boolean production) {
		this.production = production;
	}

	@Override
	public boolean getBadge() {
		return badge;
	}

	@Override
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	@Override
	public String getSound() {
		return sound;
	}

	@Override
	public void setSound(String sound) {
		this.sound = sound;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	@Override
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	@Override
	public void setInfoApnsService(InfoApnsService[] infoApnsService) {}

	@Override
	public ApnsResultSet send(NotificationMultiApp payload) {
		return null;
	}
}
