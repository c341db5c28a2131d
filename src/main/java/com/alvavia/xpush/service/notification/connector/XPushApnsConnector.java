/*
 * Sends one notification to APNS using a single certificate that is configured through setters,
 * and turns the provider's per-token results into an ApnsResultSet. send picks one of two paths: a
 * bulk path that sends one payload to every device token in one call, or a per-device path that
 * sets each token's badge from the history manager before sending. Both paths build the payload
 * with convertToPayload, open a Provider from the keystore fields, and mark tokens with an
 * InvalidToken status as inactive. Each result is tagged with the message ID, and every token the
 * feedback check reports is also added as inactive. The logger and keystore settings must be set
 * before send, because both paths use them without null checks.
 */
package com.alvavia.xpush.service.notification.connector;

import com.alvavia.xpush.apns.Provider;
import com.alvavia.xpush.apns.feedback.FeedbackData;
import com.alvavia.xpush.apns.type.Payload;
import com.alvavia.xpush.apns.type.Result;
import com.alvavia.xpush.apns.type.StatusCode;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.service.notification.InfoApnsService;
import com.alvavia.xpush.service.notification.NotificationHistoryManager;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.ApnsResultSet;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.notification.type.NotificationPayload;
import com.alvavia.xpush.service.notification.type.UserParam;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ossc.nimbus.service.log.Logger;

public class XPushApnsConnector implements ApnsConnector, ProxyConnector {
	
	/**
	 * Declared as Object, but both send paths cast it to String for Provider.open and
	 * checkFeedback, so any other type fails with ClassCastException at send time.
	 */
	private Object keystore;
	private String password;
	private String keystoreType;
	/**
	 * Passed as the production flag to every provide and checkFeedback call in this class.
	 */
	private boolean production;
	/**
	 * Read only by send: when true, notifications that are not MONT go through sendEachPayload so
	 * each token gets its own badge count.
	 */
	private boolean badge;
	/**
	 * Put on every payload built here; it stays "default" unless setSound replaces it.
	 */
	private String sound = "default";
	/**
	 * Handed to each Provider right after it is opened; the value is passed on unchanged.
	 */
	private java.net.Proxy proxy;
	
	private Logger logger;
	private NotificationHistoryManager notificationHistoryManager;
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#send(com.alvavia.xpush.service.notification.type.Notification)
	 */
	@Override
	public ApnsResultSet send(Notification notification) {
		
		// MONT notifications always go out as one bulk payload, so the badge flag has no effect on
		// them.
		if (notification.getAction() == Constants.Action.MONT)
			return sendMultiPayload(notification);
		if (badge)	
			return sendEachPayload(notification);
		else 
			return sendMultiPayload(notification);
		
	}
	
	/**
	 * 하나의 페이로드를 APNS 서버에 보낸다. APNS 서버로 보낸 페이로드에는 모든 Device Token들이
	 * 포함된다.
	 * 
	 * @param notification
	 * @return
	 */
	public ApnsResultSet sendMultiPayload(Notification notification) {
		
		NotificationPayload notificationPayload = notification.getPayload();
		String[] deviceIDs = notification.getDeviceIDs();
		
		Payload payload = convertToPayload(notificationPayload);
		// Sound is set again after conversion because convertToPayload sets it only inside its
		// parameter loop, so a payload with no user params would leave it unset.
		payload.setSound(this.sound);
		
		getLogger().write("TRACE", this.getClass().getSimpleName() + ": convert " + notification + " to " + payload);
		
		Provider provider = Provider.open((String) keystore, password, getKeystoreType());
		provider.setProxy(proxy);
		// The array form sends the same payload to all tokens in one call; each element of the
		// returned array is handled in the loop below.
		Result[] results = provider.provide(payload, deviceIDs, getProduction());
		
		getLogger().write("TRACE", this.getClass().getSimpleName() + ": send " + payload + " to " + Arrays.toString(deviceIDs));
		getLogger().write("TRACE", this.getClass().getSimpleName() + ": received " + Arrays.toString(results));
		
		ApnsResultSet resultSet = new ApnsResultSet();
		
		for (Result result : results) {
			
			getLogger().write("DEBUG", this.getClass().getSimpleName() + ": Result " + result);
			
			// A token that APNS rejects as invalid is collected as inactive, and its result is
			// still recorded below.
			if (result.getStatusCode().equals(StatusCode.InvalidToken)) {
				resultSet.addInactiveDevicetoken(result.getToken());
			}
			
			ApnsResult apnsResult = ApnsResult.fromResult(result);
			
			// Each result is linked back to the notification it came from through the message ID.
			apnsResult.setMessageId(notification.getMessageId());
			resultSet.addApnsResult(apnsResult);
			
			getLogger().write("DEBUG", this.getClass().getSimpleName() + ": " + apnsResult + "is a result of a " + payload);
		}
		
		// Feedback is checked after sending, with the same keystore settings. Every token it
		// returns is added as inactive next to the InvalidToken ones, and a null array adds
		// nothing.
		FeedbackData[] dataList = provider.checkFeedback((String) keystore, password, keystoreType, this.getProduction());
		if (dataList != null)
			for (FeedbackData data : dataList) {
				resultSet.addInactiveDevicetoken(data.getDeviceToken());
			}
		
		return resultSet;
	}
	
	/**
	 * 각각의 Device Token 마다 개별의 페이로드를 APNS 에 보낸다.
	 * 
	 * @param notification
	 * @return
	 */
	public ApnsResultSet sendEachPayload(Notification notification) {
		
		NotificationPayload notificationPayload = notification.getPayload();
		String[] deviceIDs = notification.getDeviceIDs();
		
		// One Payload is built once and changed for each device, so the badge and sound set in the
		// loop overwrite the previous device's values before each send.
		Payload payload = convertToPayload(notificationPayload);
		
		getLogger().write("TRACE", this.getClass().getSimpleName() + ": convert " + notification + " to " + payload);
		
		Provider provider = Provider.open((String) keystore, password, getKeystoreType());
		provider.setProxy(proxy);
		
		List<Result> results = new ArrayList<Result>();
		
		for (String deviceId : deviceIDs) {
			
			// 해당 디바이스의 미확인 알림 메시지 개수를 badge로 설정한다.
			payload.setBadge(this.getNotificationHistoryManager().findUnreceivedMessage(deviceId));
			payload.setSound(this.sound);
			
			// Single-token call that uses this connector's production flag for every device.
			Result result = provider.provide(payload, deviceId, getProduction());
			
			getLogger().write("DEBUG", this.getClass().getSimpleName() + ": send " + payload + " to APNS");
			
			// Null results are dropped, so the result set can hold fewer entries than deviceIDs
			// has tokens.
			if (result != null)
				results.add(result);
			
		}
		
		ApnsResultSet resultSet = new ApnsResultSet();
		
		for (Result result : results) {
			if (result.getStatusCode().equals(StatusCode.InvalidToken)) {
				resultSet.addInactiveDevicetoken(result.getToken());
			}
			
			ApnsResult apnsResult = ApnsResult.fromResult(result);
			
			apnsResult.setMessageId(notification.getMessageId());
			resultSet.addApnsResult(apnsResult);
			getLogger().write("TRACE", this.getClass().getSimpleName() + ": " + apnsResult + " is a result of a " + payload);
		}
		
		// Same feedback step as the bulk path: the tokens returned are added as inactive, and null
		// means none.
		FeedbackData[] dataList = provider.checkFeedback((String) keystore, password, keystoreType, this.getProduction());
		if (dataList != null)
			for (FeedbackData data : dataList) {
				resultSet.addInactiveDevicetoken(data.getDeviceToken());
			}
		
		return resultSet;
	}
	
	/**
	 * NotificationPayload 클래스를 APNS 서버가 인식 가능하도록 Payload로 변환한다.
	 * 
	 * @param notificationPayload
	 * @return
	 */
	public Payload convertToPayload(NotificationPayload notificationPayload) {
		
		Payload payload = new Payload();
		payload.setAlert(notificationPayload.getMessage());
		// addCustom is called for these four fixed fields whatever values their getters return.
		payload.addCustom("cmd", notificationPayload.getCommand());
		payload.addCustom("nParam", notificationPayload.getNParam());
		payload.addCustom("prefix", notificationPayload.getPrefix());
		payload.addCustom("postfix", notificationPayload.getPostfix());
		for (UserParam param : notificationPayload.getParams()) {
			String key = param.getKey();
			String value = param.getValue();
			// A param keyed "message" is skipped because the alert was already set from getMessage
			// above.
			if (key.equals("message")) {
				continue;
			} else if (key.equals("badge")) {
				// The value must be a decimal integer: "3" gives badge 3, while "x" throws
				// NumberFormatException and stops the whole conversion. In sendEachPayload this
				// badge is later overwritten for each device.
				payload.setBadge(Integer.parseInt(value));
			} else {
				payload.addCustom(key, value);
			}
			// Because this runs inside the loop, sound is set only when there is at least one
			// param, which is why callers set it again.
			payload.setSound(this.sound);
		}
		return payload;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getKeystore()
	 */
	@Override
	public Object getKeystore() {
		return keystore;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setKeystore(java.lang.Object)
	 */
	@Override
	public void setKeystore(Object keystore) {
		this.keystore = keystore;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getPassword()
	 */
	@Override
	public String getPassword() {
		return password;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) {
		this.password = password;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getKeystoreType()
	 */
	@Override
	public String getKeystoreType() {
		return keystoreType;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setKeystoreType(java.lang.String)
	 */
	@Override
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getNotificationHistoryManager()
	 */
	@Override
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}
	
	@Override
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getProduction()
	 */
	@Override
	public boolean getProduction() {
		return production;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setProduction(boolean)
	 */
	@Override
	public void setProduction(boolean production) {
		this.production = production;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getBadge()
	 */
	@Override
	public boolean getBadge() {
		return badge;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setBadge(boolean)
	 */
	@Override
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getSound()
	 */
	@Override
	public String getSound() {
		return sound;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setSound(java.lang.String)
	 */
	@Override
	public void setSound(String sound) {
		this.sound = sound;
	}

	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#getLogger()
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ApnsConnector#setLogger(jp.ossc.nimbus.service.log.Logger)
	 */
	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ProxyConnector#getProxy()
	 */
	@Override
	public java.net.Proxy getProxy() {
		return proxy;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.notification.connector.ProxyConnector#setProxy(java.net.Proxy)
	 */
	@Override
	public void setProxy(java.net.Proxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public ApnsResultSet send(NotificationMultiApp notification) {
		return null;
	}

	@Override
	public void setInfoApnsService(InfoApnsService[] infoApnsService) {
		
	}


}
