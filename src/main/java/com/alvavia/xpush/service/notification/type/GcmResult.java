/*
 * Mutable holder for the outcome of a GCM send to one registration id: the error code, the id, the
 * canonical id GCM returned, the message id and text, and a bundle id. It is filled through
 * setters, and several fields can be read back only through toString.
 */
package com.alvavia.xpush.service.notification.type;

import com.alvavia.xpush.service.notification.constants.GcmErrorCode;

/**
 * A value object of gcm error code, RegistrationId.
 *
 */
public class GcmResult {
	/**
	 * 성공이면 null
	 */
	private GcmErrorCode errorCode;
	/**
	 * The registration id this result belongs to, kept apart from updatedRegistraionId so a caller
	 * can tell whether GCM gave a new one.
	 */
	private String registraionId;
	/**
	 * GCM이 돌려준 canonical registration id
	 */
	private String updatedRegistraionId;
	/**
	 * messageId and message have setters only, so their values leave this object only through
	 * toString.
	 */
	private String messageId;
	private String message;
	/**
	 * multiplayer상에서만 사용됨.
	 */
	private String bundle_id;

	public GcmErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(GcmErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public String getRegistraionId() {
		return registraionId;
	}

	public void setRegistraionId(String registraionId) {
		this.registraionId = registraionId;
	}

	public String getUpdatedRegistraionId() {
		return updatedRegistraionId;
	}

	public void setUpdatedRegistraionId(String updatedRegistraionId) {
		this.updatedRegistraionId = updatedRegistraionId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setBundle_id(String bundle_id) {
		this.bundle_id = bundle_id;
	}

	/**
	 * Lists every field, null ones included, so a failed send still shows which ids it concerned.
	 */
	@Override
	public String toString() {
		return "GcmResult [errorCode=" + errorCode + ", registraionId=" + registraionId + ", updatedRegistraionId="
				+ updatedRegistraionId + ", messageId=" + messageId + ", message=" + message + ", bundle_id=" + bundle_id + "]";
	}
}
