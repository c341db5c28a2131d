/*
 * Sends one push message over the GCM HTTP interface to devices that belong to several apps, each
 * app having its own API key and project number in the infoFcmService array. The send method for
 * NotificationMultiApp matches each device's map value to a service's project number, builds a
 * Message from the payload, sends it through a Sender made for that service's key, and turns each
 * reply into a GcmResult inside one GcmResultSet. With the badge flag on, each device gets its own
 * request carrying its unreceived count; with it off, devices sharing a project number go in one
 * multicast. The logger and the service array must be set before send is called.
 */
package com.alvavia.xpush.service.notification.connector;

import com.alvavia.xpush.gcm.Sender;
import com.alvavia.xpush.gcm.server.InvalidRequestException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ossc.nimbus.service.log.Logger;

public class GcmHttpConnectorMultiApp implements GcmConnector, ProxyConnector {
	/**
	 * Holds the most recent Sender; both getSender overloads overwrite it on every call, so a
	 * value given to setSender is replaced before a send uses it.
	 */
	private Sender sender;
	/**
	 * Read only by the getSender overload without arguments; the multi-app send path takes its
	 * keys from infoFcmService instead.
	 */
	private String apikey;
	private int retries;
	private boolean badge;
	private Proxy proxy;
	private Logger logger;
	private NotificationHistoryManager notificationHistoryManager;
	/**
	 * Each entry supplies one app's API key and project number; send reads its length with no null
	 * check, so it must be set first.
	 */
	InfoFcmService[] infoFcmService = null;
	
	@Override
	public GcmResultSet send(Notification payload) {
		return null;
	}


	@Override
	public GcmResultSet send(NotificationMultiApp payload) {

		// Badge path: one request per device, because the badge count and so the message body
		// differ per device.
		if(this.badge){
			Message gcmMessage = convertToGcmMessage(payload);
			getLogger().write("TRACE", getClass().getSimpleName() + ": convert " + payload + " to " + gcmMessage);
			// The values are compared with each service's project number, so a device whose value
			// matches no entry gets no result at all.
			Map<String, String> receiver = payload.getDeviceIDs(); // Map<deviceId, bundle_id>
			String projectNumber = null;
			String apiKey = null;
			GcmResultSet gcmResultSet = new GcmResultSet();
			gcmResultSet.setMessageID(payload.getMessageId());
			for(String deviceId : receiver.keySet()){ // deviceId 모든
				projectNumber = receiver.get(deviceId); // deviceId에 해당하는 projectnumber
				// Every service is scanned for each device and only the one whose project number
				// equals the device's value sends; e.g. device A mapped to "111" with services
				// "111" and "222" is sent once, with the first service's key.
				for(int serviceCount = 0; serviceCount < infoFcmService.length; serviceCount++){
					apiKey = infoFcmService[serviceCount].getApikey();
					String fcmServieProjectNUmber = infoFcmService[serviceCount].getProjectNumber();
					// The count is looked up and the message rebuilt on every service pass, before
					// the project number check, so the badge param is set again each time.
					int unreceivedCount = getNotificationHistoryManager().findUnreceivedMessageMultiApp(deviceId, projectNumber);  
					payload.getPayload().addParam("badge", String.valueOf(unreceivedCount));
					gcmMessage = convertToGcmMessage(payload);
					
					if(fcmServieProjectNUmber.equals(projectNumber)){ // 서비스 별로, deviceid와 해당 디바이스아이디의 프로젝트 넘버를 이용해서 다시 메세지를 보냄
						Result sendResult = null;
						try {
							sendResult = sendMessage(gcmMessage, deviceId, apiKey);
							if (sendResult == null) {
								getLogger().write("ERROR", getClass().getSimpleName() + ": failed to send " + gcmMessage + " to " + deviceId);
								// A null Result means sendMessage swallowed an IOException;
								// continue moves on to the next service for this device and no
								// entry is added to the result set.
								continue;
							}
							getLogger().write("DEBUG",
								getClass().getSimpleName() + ": send " + gcmMessage + " to " + deviceId + ", Result:" + sendResult);
							GcmResult r = toGcmResult(gcmMessage, deviceId, sendResult);
							r.setBundle_id(fcmServieProjectNUmber);
							gcmResultSet.addGcmResult(r);
							getLogger().write("DEBUG",
								getClass().getSimpleName() + ": " + r + " is a result of a " + gcmMessage);
						} catch (InvalidRequestException e) {
							getLogger().write("ERROR", getClass().getSimpleName() + ": bad API Keys");
							// The payload's own message id is stored as the GCM message id, and no
							// canonical id is recorded.
							addGcmResult(gcmMessage, gcmResultSet, GcmErrorCode.BadApiKey, payload.getMessageId(), null, deviceId, fcmServieProjectNUmber);
						}
					}
				}
			}
			return gcmResultSet;
		}
		else{
			Message gcmMessage = convertToGcmMessage(payload);
			getLogger().write("TRACE", getClass().getSimpleName() + ": convert " + payload + " to " + gcmMessage);
			GcmResultSet gcmResultSet = new GcmResultSet();
			gcmResultSet.setMessageID(payload.getMessageId());
			// Multicast path: one request per service, holding every device whose map value equals
			// that service's project number.
			for(int serviceCount = 0; serviceCount < infoFcmService.length; serviceCount++){
				ArrayList<String> deviceList = new ArrayList<String>();
				String apiKey = infoFcmService[serviceCount].getApikey();
				String projectNumber = infoFcmService[serviceCount].getProjectNumber();
				gcmMessage = convertToGcmMessage(payload);
				Map<String, String> receiver = payload.getDeviceIDs(); // Map<deviceId, bundle_id>
				for(String deviceId : receiver.keySet()){
					String fcmServieProjectNUmber = receiver.get(deviceId);
					if(projectNumber.equals(fcmServieProjectNUmber)){
						deviceList.add(deviceId);
					}
				}
				if(deviceList.size() != 0){
					String[] tokens = deviceList.toArray(new String[deviceList.size()]);
					MulticastResult sendResult = null;
					try {
						sendResult = sendMessage(gcmMessage, tokens, apiKey );
						if (sendResult == null) {
							getLogger().write("ERROR", getClass().getSimpleName() + ": failed to send " + gcmMessage + " to " + Arrays.toString(tokens));
							continue;
						}
						getLogger().write("TRACE",
							getClass().getSimpleName() + ": send " + gcmMessage + " to " + Arrays.toString(tokens) + ", received:" + sendResult);
						// Each Result is paired with tokens[index] by position, so the code relies
						// on results arriving in token order; e.g. the third Result is recorded
						// for tokens[2].
						int index = 0;
						for (Result result : sendResult.getResults()) {
							getLogger().write("DEBUG", getClass().getSimpleName() + ": Result " + result);
							GcmErrorCode errorCode = null;
							String errorCodeName = result.getErrorCodeName();
							if (errorCodeName != null) {
								// valueOf throws IllegalArgumentException for an error name with
								// no GcmErrorCode constant, and it is not caught here.
								errorCode = GcmErrorCode.valueOf(errorCodeName);
							}
							String gcmMessageId = result.getMessageId();
							String updatedRegistrationId = result.getCanonicalRegistrationId();
							String updatedProjectNumber = null;
							String registrationId = tokens[index];
							addGcmResult(gcmMessage, gcmResultSet, errorCode, gcmMessageId, updatedRegistrationId,
								registrationId, projectNumber);
							if (errorCodeName != null) {
								if (errorCode.equals(GcmErrorCode.NotRegistered)) {
									gcmResultSet.addInactiveRegistraionIds(registrationId);
								}
							}
							// A canonical id means GCM knows this device under a newer token, so
							// the old token is listed as inactive while the new one is kept in the
							// GcmResult by addGcmResult.
							if (updatedRegistrationId != null) {
								gcmResultSet.addInactiveRegistraionIds(registrationId);
							}
							index++;
						}

					} catch (InvalidRequestException e) {
						// A rejected key fails the whole batch, so every token of this service
						// gets a BadApiKey entry carrying the payload's message id.
						for (String t : tokens) {
							addGcmResult(gcmMessage, gcmResultSet, GcmErrorCode.BadApiKey, payload.getMessageId(),
								null, t, projectNumber);
						}
					}
				}
			}
			return gcmResultSet;
			
		}
		
	}

	/**
	 * Builds a GcmResult from a single-device Result; unlike addGcmResult it neither sets the
	 * bundle id nor adds the result to a set, leaving both to the caller.
	 */
	private GcmResult toGcmResult(Message msg, String regId, Result r) {
		GcmResult g = new GcmResult();
		GcmErrorCode errorCode = null;
		String errorCodeName = r.getErrorCodeName();
		if (errorCodeName != null) {
			errorCode = GcmErrorCode.valueOf(errorCodeName);
		}
		String gcmMessageId = r.getMessageId();
		String updatedRegistrationId = r.getCanonicalRegistrationId();
		String updatedProjectNumber = null;
		String registrationId = regId;
		g.setErrorCode(errorCode);
		g.setRegistraionId(registrationId);
		// The canonical id is kept only when a message id came back, so an error reply never
		// records a replacement token.
		if (gcmMessageId != null && updatedRegistrationId != null) {
			g.setUpdatedRegistraionId(updatedRegistrationId);
		}
		g.setMessage(msg.toString());
		g.setMessageId(gcmMessageId);
		return g;
	}

	private void addGcmResult(Message msg, GcmResultSet gcmResultSet, GcmErrorCode errorCode, String gcmMessageId,
		String updatedRegistrationId, String registrationId, String bundle_id) {
		GcmResult gcmResult = new GcmResult();
		gcmResult.setErrorCode(errorCode);
		gcmResult.setRegistraionId(registrationId);
		if (gcmMessageId != null && updatedRegistrationId != null) {
			gcmResult.setUpdatedRegistraionId(updatedRegistrationId);
		}
		gcmResult.setMessage(msg.toString());
		gcmResult.setMessageId(gcmMessageId);
		gcmResult.setBundle_id(bundle_id);
		gcmResultSet.addGcmResult(gcmResult);
		getLogger().write("DEBUG", getClass().getSimpleName() + ": " + gcmResult + " is a result of a " + msg);
	}

	/**
	 * Multicast with the instance apikey: an IOException is printed and null returned, while
	 * IllegalArgumentException is logged and rethrown.
	 */
	public MulticastResult sendMessage(Message m, String[] ds) {
		List<String> l = Arrays.asList(ds);
		MulticastResult res = null;
		try {
			res = (MulticastResult) getSender().sendNoRetry(m, l);
		} catch (IllegalArgumentException e) {
			getLogger().write("ERROR", getClass().getSimpleName() + ": bad API Keys");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * InvalidRequestException is also rethrown here so that send can record BadApiKey entries for
	 * the tokens.
	 */
	public MulticastResult sendMessage(Message m, String[] ds, String apiKey) throws InvalidRequestException {
		List<String> l = Arrays.asList(ds);
		MulticastResult res = null;
		try {
			res = (MulticastResult) getSender(apiKey).sendNoRetry(m, l);
		} catch (IllegalArgumentException e) {
			getLogger().write("ERROR", getClass().getSimpleName() + ": device List is empty " + l.toString());
			throw e;
		} catch (InvalidRequestException e) {
			getLogger().write("ERROR", getClass().getSimpleName() + ": bad API Keys");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Sends to one device as a one-element multicast and returns its only Result; an IOException
	 * yields null.
	 */
	public Result sendMessage(Message m, String d) {
		Result res = null;
		try {
			String[] ds = {d};
			res = (Result) ((MulticastResult) getSender().sendNoRetry(m, Arrays.asList(ds))).getResults().get(0);
		} catch (IllegalArgumentException e) {
			getLogger().write("ERROR", getClass().getSimpleName() + ": bad API Keys");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	public Result sendMessage(Message m, String d, String apikey) throws InvalidRequestException {
		Result res = null;
		try {
			String[] ds = {d};
			res = (Result) ((MulticastResult) getSender(apikey).sendNoRetry(m, Arrays.asList(ds))).getResults().get(0);
		} catch (IllegalArgumentException e) {
			getLogger().write("ERROR", getClass().getSimpleName() + ": device List is empty " + d);
			throw e;
		} catch (InvalidRequestException e) {
			getLogger().write("ERROR", getClass().getSimpleName() + ": bad API Keys");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}


	/**
	 * The five fixed payload fields are added first, then every user param, then the priority is
	 * set.
	 */
	public Message convertToGcmMessage(NotificationMultiApp notification) {
		NotificationPayload p = notification.getPayload();
		Message.Builder m = new Message.Builder();
		m.addData("cmd", p.getCommand());
		m.addData("nParam", p.getNParam());
		m.addData("prefix", p.getPrefix());
		m.addData("message", p.getMessage());
		m.addData("postfix", p.getPostfix());
		m.priority(choosePriority(p));		
		for (UserParam up : p.getParams()) {
			m.addData(up.getKey(), up.getValue());
		}
		return m.build();
	}

	/**
	 * Only NORMAL maps to NORMAL priority; HIGH and any other value give HIGH, and a null priority
	 * makes the switch throw NullPointerException.
	 */
	public Message.Priority choosePriority(NotificationPayload p) {
		switch (p.getPriority()) {
		case NORMAL:
			return Message.Priority.NORMAL;
		case HIGH:
			return Message.Priority.HIGH;
		default:
			return Message.Priority.HIGH;
		}
	}

	@Override
	public String getApikey() {
		return apikey;
	}

	@Override
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Sender getSender() {
		// Clearing the field first makes the null check always true, so each call builds a new
		// Sender with the current apikey and proxy.
		sender = null;
		if (sender == null) {
			sender = new Sender(getApikey());
			sender.setProxy(getProxy());
		}
		return sender;
	}
	
	public Sender getSender(String apiKey) {
		sender = null;
		if (sender == null) {
			sender = new Sender(apiKey);
			sender.setProxy(getProxy());
		}
		return sender;
	}

	public void setSender(Sender sender) {
		this.sender = sender;
	}

	/**
	 * A negative value is replaced with 3 and stored, while zero, the field default, is returned
	 * as is; e.g. setRetries(-1) then getRetries() gives 3.
	 */
	public int getRetries() {
		if (retries < 0) {
			retries = 3;
		}
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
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
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	@Override
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	@Override
	public Proxy getProxy() {
		return proxy;
	}

	@Override
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}


	@Override
	public void setInfoFcmService(InfoFcmService[] infoFcmService) {
		this.infoFcmService = infoFcmService;
	}
}
