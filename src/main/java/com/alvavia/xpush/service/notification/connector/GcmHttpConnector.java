/*
 * Sends a Notification to its device IDs through a Sender and turns the replies into a
 * GcmResultSet tagged with the notification's message ID. convertToGcmMessage copies the payload's
 * fixed fields, user params and priority into a Message. With badge on, each device gets its own
 * request carrying its unreceived-message count from the history manager. Otherwise one multicast
 * request covers all devices, and its results are paired with device IDs by position. The Sender
 * is built from the API key and proxy on the first getSender call, so both must be set before the
 * first send.
 */
package com.alvavia.xpush.service.notification.connector;

import com.alvavia.xpush.gcm.Sender;
import com.alvavia.xpush.gcm.server.Message;
import com.alvavia.xpush.gcm.server.MulticastResult;
import com.alvavia.xpush.gcm.server.Result;
import com.alvavia.xpush.service.notification.InfoFcmService;
import com.alvavia.xpush.service.notification.NotificationHistoryManager;
import com.alvavia.xpush.service.notification.constants.GcmErrorCode;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.GcmResultSet;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.notification.type.NotificationPayload;
import com.alvavia.xpush.service.notification.type.UserParam;

import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;

import jp.ossc.nimbus.service.log.Logger;

public class GcmHttpConnector implements GcmConnector, ProxyConnector {
	
	private Sender sender;
	private String apikey;
	/**
	 * getRetries turns a negative value into 3, but the send paths use sendNoRetry and never read
	 * it.
	 */
	private int retries;
	private boolean badge;
	private Proxy proxy;
	
	private Logger logger;
	private NotificationHistoryManager notificationHistoryManager;

	public GcmResultSet send(Notification notification) {
		Message message = convertToGcmMessage(notification);
        getLogger().write("TRACE", this.getClass().getSimpleName() + ": convert " + notification +" to " + message);

		String[] deviceIDs = notification.getDeviceIDs();
		GcmResultSet gcmResultSet;
		
		if (badge) {
			//badge가 true이면, 먼저 Message객체를 deviceID별로 만들어야 한다. 그러므로 루프가 필요.
			gcmResultSet = new GcmResultSet();
			gcmResultSet.setMessageID(notification.getMessageId());
			
			for (String deviceID : deviceIDs) {

				// The count is added to the caller's payload before the per-device Message is
				// rebuilt, so this loop changes the notification passed in.
				int count = getNotificationHistoryManager().findUnreceivedMessage(deviceID);
				notification.getPayload().addParam("badge", String.valueOf(count));
				Message message1 = convertToGcmMessage(notification);

				// An IllegalArgumentException for a bad API key is not caught in this branch and
				// propagates out of send.
				Result result = sendMessage(message1, deviceID);
				getLogger().write("DEBUG", this.getClass().getSimpleName() + ": send " + message1 + " to " + Arrays.toString(deviceIDs) +", Result:"+result);

				// Null means the request failed with an IOException, so that device gets no entry
				// in the result set.
				if (result == null) {
					continue;
				}
				//GCM 결과를 만들어 낸다.
				GcmResult gcmResult = toGcmResult(message1, deviceID, result);
				
				gcmResultSet.addGcmResult(gcmResult);
		        getLogger().write("DEBUG", this.getClass().getSimpleName() + ": " + gcmResult + " is a result of a " + message1);
			}
			//GcmResultSet 리턴
			return gcmResultSet;
		} else {
		//badge가 false이면, 하나의 Message를 모든 deviceID에 한 번에 보낸다.
		//MulticastResult를 받는다.
			MulticastResult multicastResult = null;

			try {
				multicastResult = sendMessage(message, deviceIDs);
				getLogger().write("TRACE", this.getClass().getSimpleName() + ": send " + message + " to "+ Arrays.toString(deviceIDs) +", received:"+multicastResult);
			} catch (IllegalArgumentException e) {
				gcmResultSet = new GcmResultSet();
				
				gcmResultSet.setMessageID(notification.getMessageId());
				
				//API키가 틀렸을때, 모든 deviceID에 BadApiKey 결과를 남기고 종료.
				for (String deviceID : deviceIDs) {
					// Each entry gets the BadApiKey code, the notification's message ID and no
					// canonical ID, so no updated registration ID is set.
					addGcmResult(message, gcmResultSet,
							GcmErrorCode.BadApiKey, notification.getMessageId(),
							null, deviceID);
				}
				return gcmResultSet;
			}
			
			gcmResultSet = new GcmResultSet();
			gcmResultSet.setMessageID(notification.getMessageId());
			int count=0;
			// Null here comes from an IOException in sendMessage, and the returned set holds only
			// the message ID.
			if (multicastResult == null) {
				return gcmResultSet;
			}
			// Results must come back in the same order as deviceIDs, since count pairs them by
			// position. For example, devices [A, B] with results [ok, NotRegistered] mark B
			// inactive.
			for (Result result : multicastResult.getResults()) {
				getLogger().write("DEBUG", this.getClass().getSimpleName() + ": Result " + result);
				
				String errorCodeName = result.getErrorCodeName();
				GcmErrorCode errorCode = null;
				if (errorCodeName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// GcmErrorCode constant.
					errorCode = GcmErrorCode.valueOf(errorCodeName);
				}
				String messageId = result.getMessageId();
				String canonicalRegistrationId = result.getCanonicalRegistrationId();
				
					String registrationId = deviceIDs[count];
					
				addGcmResult(message, gcmResultSet, errorCode, messageId, canonicalRegistrationId, registrationId);
				
				if (errorCodeName != null) {
					if (errorCode.equals(GcmErrorCode.NotRegistered)) {
						gcmResultSet.addInactiveRegistraionIds(deviceIDs[count]);
					}
				}
				// A canonical ID marks the sent ID inactive even when the send succeeded.
				if (canonicalRegistrationId != null) {
					gcmResultSet.addInactiveRegistraionIds(deviceIDs[count]);
				}
				
				count++;
			}
			return gcmResultSet;
		}
	}

	/**
	 * Builds the same GcmResult as addGcmResult but returns it instead of adding it to a set. The
	 * updated registration ID is set only when the reply has both a message ID and a canonical ID.
	 */
	private GcmResult toGcmResult(Message message, String registrationId,
			Result result) {
		GcmResult gcmResult = new GcmResult();
		
		String errorCodeName = result.getErrorCodeName();
		GcmErrorCode errorCode = null;
		if (errorCodeName != null) {
			errorCode = GcmErrorCode.valueOf(errorCodeName);
		}
		String messageId = result.getMessageId();
		String canonicalRegistrationId = result.getCanonicalRegistrationId();
		
		gcmResult.setErrorCode(errorCode);
		gcmResult.setRegistraionId(registrationId);
		
		if( messageId != null && canonicalRegistrationId != null ) {
			gcmResult.setUpdatedRegistraionId(canonicalRegistrationId);
		}
		
		gcmResult.setMessage(message.toString());
		gcmResult.setMessageId(messageId);
		
		return gcmResult;
	}

	private void addGcmResult(Message message,
			GcmResultSet gcmResultSet, GcmErrorCode errorCode, String messageId,
			String resultCanonicalRegistrationId, String registrationId) {
		GcmResult gcmResult = new GcmResult();
		gcmResult.setErrorCode(errorCode);
		gcmResult.setRegistraionId(registrationId);
		if( messageId != null && resultCanonicalRegistrationId != null ) {
			gcmResult.setUpdatedRegistraionId(resultCanonicalRegistrationId);
		}
		gcmResult.setMessage(message.toString());
		gcmResult.setMessageId(messageId);
		gcmResultSet.addGcmResult(gcmResult);
        getLogger().write("DEBUG", this.getClass().getSimpleName() + ": " + gcmResult + " is a result of a " + message);
	}

    /**
     * Returns null if the request fails with an IOException, which is only printed. A bad API key
     * is logged and rethrown as IllegalArgumentException.
     */
    public MulticastResult sendMessage(Message message, String[] registrationIds) {
        MulticastResult multicastResult_ = null;
        

		// Arrays.asList gives a fixed-size list view backed by the array.
		java.util.List<String> list = java.util.Arrays.asList(registrationIds);
		
		try {
			multicastResult_ = getSender().sendNoRetry(message, list);
		} catch (IllegalArgumentException e) {
            getLogger().write("ERROR", this.getClass().getSimpleName() + ": bad API Keys");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return multicastResult_;
    }

    /**
     * Sends to a single ID as a one-element multicast and returns that multicast's only result, or
     * null after an IOException.
     */
    public Result sendMessage(Message message, String registrationId) {
        Result multicastResult_ = null;
        MulticastResult multicastResult__ = null;
        

		try {
			String[] registrationIds= { registrationId };
			java.util.List<String> list = java.util.Arrays.asList(registrationIds);
			multicastResult__ = getSender().sendNoRetry(message, list);
			multicastResult_ = multicastResult__.getResults().get(0);
		} catch (IllegalArgumentException e) {
            getLogger().write("ERROR", this.getClass().getSimpleName() + ": bad API Keys");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return multicastResult_;
    }
    
	public Message convertToGcmMessage(Notification notification) {
		NotificationPayload payload = notification.getPayload();
		
		Message.Builder builder = new Message.Builder();
		// The five fixed keys go in first, and each user param is added after them under its own
		// key.
		builder.addData("cmd", payload.getCommand());
		builder.addData("nParam", payload.getNParam());
		builder.addData("prefix", payload.getPrefix());
		builder.addData("message", payload.getMessage());
		builder.addData("postfix", payload.getPostfix());
		builder.priority(choosePriority(payload));

		for (UserParam param : payload.getParams()) {
			builder.addData(param.getKey(), param.getValue());
		}
		return builder.build();
	}
	
	/**
	 * NORMAL maps to NORMAL, while HIGH and every other value map to HIGH. A null priority makes
	 * the enum switch throw NullPointerException.
	 */
	public Message.Priority choosePriority(NotificationPayload payload) {		
		switch (payload.getPriority()) {
			case NORMAL:
				return Message.Priority.NORMAL;
			case HIGH:
				return Message.Priority.HIGH;
			default:
				return Message.Priority.HIGH;
		}
	}
	
//Getter and Setter	
	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	/**
	 * The API key and proxy are read only here, so setting them after the first call leaves the
	 * cached Sender unchanged.
	 */
	public Sender getSender() {
		if( sender == null ) {
			sender = new Sender(getApikey());
			sender.setProxy(getProxy());
		}
		return sender;
	}

	public void setSender(Sender sender) {
		this.sender = sender;
	}

	public int getRetries() {
		if (this.retries < 0) {
			this.retries = 3;
		}
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public boolean getBadge() {
		return badge;
	}
	
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	public void setNotificationHistoryManager(
			NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}
	
	/**
	 * Ignores its argument.
	 */
	public void setInfoFcmService(InfoFcmService[] infoFcmService) {
	}

	/**
	 * Returns null, so multi-app notifications get no result set from this connector.
	 */
	@Override
	public GcmResultSet send(NotificationMultiApp msg) {
		return null;
	}
	
	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
}
