/*
 * Holds a request result: a status code, the device token, a message and a bundle id, each with a
 * getter and setter. equals, hashCode and toString cover only the status code, token and message,
 * so two results that differ only in bundle id are equal.
 */
package com.alvavia.xpush.apns.type;

/**
 * 요청결과
 */
public class Result {
	private StatusCode statusCode;
	private String token;
	private String message;
	private String bundle_id;

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each null field contributes 0, so the hash stays defined for a result with unset fields.
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result
				+ ((statusCode == null) ? 0 : statusCode.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Result other = (Result) obj;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		// The status codes are compared by reference, not with equals.
		if (statusCode != other.statusCode)
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Result [statusCode=" + statusCode + ", token=" + token
				+ ", message=" + message + "]";
	}
	
	public void setBundle_id( String bundle_id ) {
		this.bundle_id = bundle_id;
	}
	
	public String getBundle_id() {
		return this.bundle_id;
	}
}
