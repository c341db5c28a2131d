/*
 * Holds the outcome of one APNs push for one device token: the status code, the token and the
 * message text. Three static factories build it from either a javapns PushedNotification or a
 * Result. Only fromResultMulti also copies the bundle id. None of the factories sets messageId, so
 * callers that need it must call setMessageId themselves.
 */
package com.alvavia.xpush.service.notification.type;

import com.alvavia.xpush.apns.type.Result;
import com.alvavia.xpush.apns.type.StatusCode;

import javapns.notification.PushedNotification;
import javapns.notification.ResponsePacket;

/**
 * A value object of apns status code, RegistrationId.
 *
 */
public class ApnsResult {
	private StatusCode statusCode;
	private String device;
	private String messageId;
	private String message;
	/**
	 * multiplayer상에서만 사용됨.
	 */
	private String bundle_id;

	/**
	 * Converts ApnsNotification result
	 *
	 * @param pushedNotification ApnsNotification object
	 * @return ApnsResult
	 */
	public static ApnsResult fromPushedNotification(PushedNotification pushedNotification) {
		// A null response means no error packet came back for this notification, so it counts as
		// NoErrorsEncountered; otherwise the raw status is converted through StatusCode.valueOf.
		ResponsePacket response = pushedNotification.getResponse();
		StatusCode result = (response == null) ? StatusCode.NoErrorsEncountered : StatusCode.valueOf(response.getStatus());

		ApnsResult apnsResult = new ApnsResult();
		apnsResult.setStatusCode(result);

		apnsResult.setDevice(pushedNotification.getDevice().getToken());
		// The payload is stored as its string form, not as the Payload object.
		apnsResult.setMessage(pushedNotification.getPayload().toString());
		return apnsResult;
	}

	/**
	 * Same as fromResultMulti except that bundle_id stays null.
	 */
	public static ApnsResult fromResult(Result envelope) {
		StatusCode errorCode = envelope.getStatusCode();
		String token = envelope.getToken();
		String message = envelope.getMessage();
		ApnsResult apnsResult = new ApnsResult();
		apnsResult.setStatusCode(errorCode);
		apnsResult.setDevice(token);
		apnsResult.setMessage(message);
		return apnsResult;
	}

	/**
	 * Converts Result, keeping its bundle id
	 *
	 * @param result Result
	 * @return ApnsResult
	 */
	public static ApnsResult fromResultMulti(Result result) {
		StatusCode errorCode = result.getStatusCode();
		String token = result.getToken();
		String message = result.getMessage();
		ApnsResult apnsResult = new ApnsResult();
		apnsResult.setStatusCode(errorCode);
		apnsResult.setDevice(token);
		apnsResult.setMessage(message);
		apnsResult.setBundle_id(result.getBundle_id());
		return apnsResult;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public String toString() {
		return "ApnsResult [statusCode=" + statusCode + ", device=" + device + ", " +  "messageId=" + messageId + ", message=" + message
				+ ", bundle_id=" + bundle_id + "]";
	}

	public void setBundle_id(String bundle_id) {
		this.bundle_id = bundle_id;
	}

	public String getBundle_id() {
		return bundle_id;
	}

}
